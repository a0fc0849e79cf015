/*
 * Tests the account sign-in and station registration screens against a WeatherServiceStub. The
 * stub's base address is set in system properties before each test, and the stub is closed after.
 * Each test builds WUlogin, PwsRegActivity or PwsRegSuccess directly, fills their fields, presses
 * the submit action and waits for the started activity or the error text, since replies arrive on
 * other threads. Registration leaves the station id and password in the process-wide Globals
 * singleton, so every test resets them afterwards.
 */
package com.ixdania.weatherconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdania.weatherconnect.business.Device;
import com.ixdania.weatherconnect.stubs.WeatherServiceStub;
import com.ixdania.weatherconnect.ui.MainActivity_;
import com.ixdania.weatherconnect.ui.PwsRegActivity;
import com.ixdania.weatherconnect.ui.PwsRegSuccess;
import com.ixdania.weatherconnect.ui.ServerActivity_;
import com.ixdania.weatherconnect.ui.WUlogin;
import com.ixdania.weatherconnect.utils.Globals;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The station account and the station's registration, against the weather service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private WeatherServiceStub service;

    @Before
    public void startService() throws Exception {
        service = new WeatherServiceStub();
        System.setProperty("weatherconnect.wunderground", service.base());
        System.setProperty("weatherconnect.geocode", service.base());
        // Seeds the one existing account that the login and duplicate-email checks rely on.
        service.accounts.put("known@example.com", "rightpass");
    }

    @After
    public void stopService() {
        service.close();
        // Globals outlives the test; a station left here would prefill ServerActivity in other
        // tests.
        Globals.getInstance().setSid(null);
        Globals.getInstance().setPwd(null);
    }

    /**
     * Sign-in is the default mode and create switches to account creation; the confirmation field
     * is filled either way, and an empty one does not stop a login.
     */
    private static WUlogin submit(boolean create, String email, String password, String confirmation) {
        WUlogin login = Robolectric.buildActivity(WUlogin.class).setup().get();
        if (create) {
            login.findViewById(R.id.radio_create_acc).performClick();
        }
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.acc_password)).setText(password);
        ((EditText) login.findViewById(R.id.acc_confpassword)).setText(confirmation);
        login.findViewById(R.id.wulog_sub).performClick();
        return login;
    }

    private static String error(Activity login) {
        return ((TextView) login.findViewById(R.id.wuErrorTxt)).getText().toString();
    }

    @Test
    public void creatingAnAccountWithANewEmailGoesOnToRegistration() throws Exception {
        WUlogin login = submit(true, "new@example.com", "secret1", "secret1");
        // The reply comes over HTTP on another thread, so the test waits for the start rather than
        // asserting at once.
        Support.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PwsRegActivity.class.getName(), next.getComponent().getClassName());
        // The email and password travel on to registration as intent extras named email and pwd.
        assertEquals("new@example.com", next.getStringExtra("email"));
        assertEquals("secret1", next.getStringExtra("pwd"));

        // Creating an account with the seeded address is refused with the service's error text.
        WUlogin again = submit(true, "known@example.com", "secret1", "secret1");
        Support.until(() -> error(again).equals("Email Already Exists"));
    }

    @Test
    public void loggingInTakesTheRightPasswordOnly() throws Exception {
        WUlogin login = submit(false, "known@example.com", "rightpass", "");
        Support.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PwsRegActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        WUlogin wrong = submit(false, "known@example.com", "wrongpass", "");
        Support.until(() -> error(wrong).equals("Incorrect Password"));
        WUlogin unknown = submit(false, "nobody@example.com", "rightpass", "");
        Support.until(() -> error(unknown).equals("Email Not Found"));

        // With the service closed the call fails, the error shows and no screen is started.
        service.close();
        WUlogin offline = submit(false, "known@example.com", "rightpass", "");
        Support.until(() -> error(offline).equals("Connection Failed"));
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void credentialsAreCheckedBeforeAnyCall() {
        Context context = RuntimeEnvironment.getApplication();
        // Asserted without waiting, because these errors are set synchronously, before any request
        // is made.
        assertEquals(context.getString(R.string.not_email), error(submit(false, "not-an-email", "secret1", "")));
        WUlogin shortPassword = submit(false, "a@example.com", "abcd", "");
        assertEquals(context.getString(R.string.badpw), error(shortPassword));
        // Both the four-character and the 31-character password fail, while the seven-character
        // ones used elsewhere pass.
        assertEquals(context.getString(R.string.badpw), error(submit(false, "a@example.com", "a".repeat(31), "")));
        WUlogin mismatch = submit(true, "a@example.com", "secret1", "secret2");
        assertEquals(context.getString(R.string.pw_mismatch), error(mismatch));
        assertNull(shadowOf(mismatch).getNextStartedActivity());
        // the email and the mode stay open to correction
        for (WUlogin login : new WUlogin[]{shortPassword, mismatch}) {
            assertTrue(login.findViewById(R.id.email).isEnabled());
            assertTrue(login.findViewById(R.id.radio_login_acc).isEnabled());
            assertTrue(login.findViewById(R.id.radio_create_acc).isEnabled());
        }
    }

    private static PwsRegActivity registration(String neighbourhood, boolean terms) {
        // The same extras WUlogin passes on, so registration can create the account.
        Intent intent = new Intent().putExtra("email", "new@example.com").putExtra("pwd", "secret1");
        PwsRegActivity reg = Robolectric.buildActivity(PwsRegActivity.class, intent).setup().get();
        ((EditText) reg.findViewById(R.id.neighborhood)).setText(neighbourhood);
        ((CheckBox) reg.findViewById(R.id.tos)).setChecked(terms);
        return reg;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registeringWithAnAddressSignsTheStationUp() throws Exception {
        PwsRegActivity reg = registration("Mitte North", true);
        ((EditText) reg.findViewById(R.id.edit_address)).setText("Berlin");
        // httpfunction is the submit handler and does not need its View here, so null is passed.
        reg.httpfunction(null);
        Support.until(() -> shadowOf(reg).peekNextStartedActivity() != null);
        // The geocoded coordinates for the typed address are written into the boxes.
        assertEquals("52.52", text(reg, R.id.latbox));
        assertEquals("13.405", text(reg, R.id.longbox));
        assertEquals(PwsRegSuccess.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        // The service stores the station under the id it assigned, with the form's neighbourhood
        // and the account's email, and the account itself is created too.
        Map<String, String> station = service.stations.get("KSTUB1");
        assertEquals("Mitte North", station.get("neighborhood"));
        assertEquals("new@example.com", station.get("email"));
        assertEquals("secret1", service.accounts.get("new@example.com"));

        // Built with no intent, the success screen still shows the new id, so it reads state left
        // by registration.
        PwsRegSuccess success = Robolectric.buildActivity(PwsRegSuccess.class).setup().get();
        assertEquals("KSTUB1", text(success, R.id.txtsidcont));
        String stationPassword = text(success, R.id.txtspwcont);
        assertTrue(stationPassword.length() > 0);
        success.changelayout(null);
        assertEquals(MainActivity_.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());

        // ServerActivity_ opened for any console starts with the registered station id and
        // password.
        Device device = new Device();
        device.deviceName = "EasyWeather-WIFI1A2B";
        device.IP = "127.0.0.1";
        Activity server = Robolectric.buildActivity(ServerActivity_.class, new Intent().putExtra("Device", device)).setup().get();
        assertEquals("KSTUB1", text(server, R.id.et_id));
        assertEquals(stationPassword, text(server, R.id.et_password));
    }

    @Test
    public void theGpsButtonFillsTheCoordinates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<PwsRegActivity> controller = Robolectric.buildActivity(PwsRegActivity.class).setup();
        PwsRegActivity reg = controller.get();
        // Requested twice in a row before any location arrives; one simulated location then fills
        // both boxes.
        reg.getloc(null);
        reg.getloc(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48.1", text(reg, R.id.latbox));
        assertEquals("11.5", text(reg, R.id.longbox));

        // leaving the screen ends the updates
        controller.pause().stop().destroy();
        // Time is advanced and the location restamped with the current elapsed time so it would
        // count as new; the box still holds 48.1, so updates stopped on destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        fix.setLatitude(50.2);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48.1", text(reg, R.id.latbox));
    }

    @Test
    public void neighbourhoodTermsAndLocationAreChecked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-letter neighbourhood fails while five letters pass; the checks run neighbourhood,
        // then terms, then location, each reported in test_note.
        PwsRegActivity reg = registration("M", true);
        reg.httpfunction(null);
        assertEquals(context.getString(R.string.dev_name_err), text(reg, R.id.test_note));
        reg = registration("Mitte", false);
        reg.httpfunction(null);
        assertEquals(context.getString(R.string.tos_Err), text(reg, R.id.test_note));
        reg = registration("Mitte", true);
        reg.httpfunction(null);
        assertEquals(context.getString(R.string.location_required), text(reg, R.id.test_note));

        // An address the service cannot geocode shows the no-results text and registers nothing.
        PwsRegActivity unknown = registration("Mitte", true);
        ((EditText) unknown.findViewById(R.id.edit_address)).setText("Atlantis");
        unknown.httpfunction(null);
        String noResults = context.getString(R.string.add_to_coord_fail_no_results);
        Support.until(() -> text(unknown, R.id.test_note).equals(noResults));
        assertTrue(service.stations.isEmpty());
    }
}
