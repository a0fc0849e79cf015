package com.ixdania.weatherconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdania.weatherconnect.business.Device;
import com.ixdania.weatherconnect.business.WifiSSIDInfo;
import com.ixdania.weatherconnect.stubs.ConsoleStub;
import com.ixdania.weatherconnect.ui.AddFailedActivity_;
import com.ixdania.weatherconnect.ui.AddSuccedActivity;
import com.ixdania.weatherconnect.ui.AddSuccedActivity_;
import com.ixdania.weatherconnect.ui.AddWifiActivity;
import com.ixdania.weatherconnect.ui.AddWifiActivity_;
import com.ixdania.weatherconnect.ui.MainActivity;
import com.ixdania.weatherconnect.ui.MainActivity_;
import com.ixdania.weatherconnect.ui.ServerActivity;
import com.ixdania.weatherconnect.ui.ServerActivity_;
import com.ixdania.weatherconnect.ui.ServerSuccessActivity;
import com.ixdania.weatherconnect.ui.WifiListActivity_;
import com.ixdania.weatherconnect.utils.Globals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Discovery, the upload account and the access-point setup, against the console's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleJobsTest {
    private static final String CONSOLE = "EasyWeather-WIFI1A2B";
    private ConsoleStub console;

    @Before
    public void startConsole() throws Exception {
        System.setProperty("weatherconnect.broadcast", "127.0.0.1");
        System.setProperty("weatherconnect.ap", "127.0.0.1");
        // The name is what the list must show, and the six bytes come back as the Device's mac,
        // A0-20-A6-01-02-03.
        console = new ConsoleStub(CONSOLE, new byte[]{(byte) 0xA0, 0x20, (byte) 0xA6, 0x01, 0x02, 0x03});
    }

    @After
    public void stopConsole() throws Exception {
        console.close();
    }

    /**
     * Takes, and so removes, the next started intent; a second call sees the one after it.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void discoveryListsTheConsoleOnceAndATapOpensItsAccount() throws Exception {
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.lv_device);
        // After the first entry appears, a further second of answers must not add a duplicate row.
        Support.until(() -> list.getAdapter().getCount() > 0);
        Thread.sleep(1000);
        Support.until(() -> true);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.steps).getVisibility());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_ssid);
        assertEquals(CONSOLE, name.getText().toString());

        // Tapping the row passes its Device to ServerActivity_ under the Device extra, with the
        // mac as dash-joined upper-case hex and the address the console was reached at.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerActivity_.class.getName(), next.getComponent().getClassName());
        Device device = (Device) next.getSerializableExtra("Device");
        assertEquals("A0-20-A6-01-02-03", device.mac);
        assertEquals("127.0.0.1", device.IP);

        // a console that stays silent through a sweep is dropped, and the steps show again
        console.close();
        Support.until(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.steps).getVisibility());

        // once the screen is closed, discovery no longer finds the console
        controller.pause().stop().destroy();
        console = new ConsoleStub(CONSOLE, new byte[]{(byte) 0xA0, 0x20, (byte) 0xA6, 0x01, 0x02, 0x03});
        // The reopened console has a second to answer; the closed screen's list must stay empty.
        Thread.sleep(1000);
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * A Device as discovery would pass it; the screen talks to the console at its IP.
     */
    private ServerActivity serverActivity() {
        Device device = new Device();
        device.deviceName = CONSOLE;
        device.IP = "127.0.0.1";
        device.mac = "A0-20-A6-01-02-03";
        Intent intent = new Intent().putExtra("Device", device);
        return Robolectric.buildActivity(ServerActivity_.class, intent).setup().get();
    }

    @Test
    public void uploadAccountIsReadFromTheConsoleAndSavedToIt() throws Exception {
        console.uploadId = "IBERLIN12";
        console.uploadPassword = "secret9";
        ServerActivity server = serverActivity();
        EditText id = server.findViewById(R.id.et_id);
        EditText password = server.findViewById(R.id.et_password);
        // The id and password are requested from the console when the screen opens and arrive
        // later, so the test waits for them.
        Support.until(() -> id.getText().toString().equals("IBERLIN12"));
        Support.until(() -> password.getText().toString().equals("secret9"));

        id.setText("IPARIS7");
        password.setText("newpass");
        server.findViewById(R.id.btn_save).performClick();
        // Saving starts the success screen and finishes at once; the console receives the new
        // values, with upload switched on, only afterwards, hence the wait.
        assertEquals(ServerSuccessActivity.class.getName(), started(server));
        assertTrue(server.isFinishing());
        Support.until(() -> "IPARIS7".equals(console.uploadId));
        assertEquals("newpass", console.uploadPassword);
        assertEquals(1, console.autoUpload);

        ServerSuccessActivity success = Robolectric.buildActivity(ServerSuccessActivity.class).setup().get();
        success.changelayout(null);
        assertEquals(MainActivity_.class.getName(), started(success));
    }

    @Test
    public void uploadAccountFieldsStartFromTheRegisteredStation() throws Exception {
        // A registered station in Globals prefills the fields at once; the finally clears it even
        // if an assertion fails.
        Globals.getInstance().setSid("KSTUB1");
        Globals.getInstance().setPwd("stationpw");
        try {
            ServerActivity server = serverActivity();
            assertEquals("KSTUB1", ((EditText) server.findViewById(R.id.et_id)).getText().toString());
            assertEquals("stationpw", ((EditText) server.findViewById(R.id.et_password)).getText().toString());
            server.findViewById(R.id.btn_cancel).performClick();
            assertTrue(server.isFinishing());
        } finally {
            Globals.getInstance().setSid(null);
            Globals.getInstance().setPwd(null);
        }
    }

    @Test
    public void accessPointSetupSendsTheChosenRouterToTheConsole() throws Exception {
        // On a network that is not a console's, get_conn offers a dialog whose positive button
        // opens Wi-Fi settings.
        Support.onWifi("Garage", "11:22:33:44:55:66");
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.get_conn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // 11 networks besides the console's own: the answer's size (172) has a low byte past 0x7F
        String[] names = {"Kitchen-AP", "Vodafone-7C21", "FRITZ!Box 7590 QX", "TP-Link_5A3E", "eduroam", "Garage",
                "HUAWEI-B525-1F2A", "Telekom_FON", "Linksys00412", "NETGEAR88", "Orange-3C2A"};
        // The expected order below is by strength, strongest first: -40, -48, -52, -55, -60, -67,
        // -71, -77, -82, -85, -90.
        int[] strengths = {-40, -82, -55, -67, -90, -48, -71, -77, -60, -85, -52};
        for (int i = 0; i < names.length; i++) {
            console.networks.put(names[i], strengths[i]);
        }
        // On the console's own network, get_conn shows the progress bar and asks the console for
        // its networks.
        Support.onWifi(CONSOLE, "a0:20:a6:01:02:03");
        main.findViewById(R.id.get_conn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        Support.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent addIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddWifiActivity_.class.getName(), addIntent.getComponent().getClassName());
        // The networks reach AddWifiActivity as a serialized list under KEY_SSID_LIST; all eleven
        // come back, sorted.
        List<WifiSSIDInfo> networks = (List<WifiSSIDInfo>) addIntent.getSerializableExtra(MainActivity.KEY_SSID_LIST);
        String[] strongestFirst = {"Kitchen-AP", "Garage", "Orange-3C2A", "FRITZ!Box 7590 QX", "Linksys00412",
                "TP-Link_5A3E", "HUAWEI-B525-1F2A", "Telekom_FON", "Vodafone-7C21", "NETGEAR88", "eduroam"};
        assertEquals(strongestFirst.length, networks.size());
        for (int i = 0; i < strongestFirst.length; i++) {
            assertEquals(strongestFirst[i], networks.get(i).getSsid());
        }

        AddWifiActivity add = Robolectric.buildActivity(AddWifiActivity_.class, addIntent).setup().get();
        TextView router = add.findViewById(R.id.tv_router);
        assertEquals("Garage", router.getText().toString());
        router.performClick();
        Intent listIntent = shadowOf(add).getNextStartedActivity();
        Activity wifiList = Robolectric.buildActivity(WifiListActivity_.class, listIntent).setup().get();
        ListView lv = wifiList.findViewById(R.id.lv_wifi);
        assertEquals("Kitchen-AP", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        assertTrue(wifiList.isFinishing());
        // Robolectric does not deliver results between separately built activities, so
        // WifiListActivity's result is handed to AddWifiActivity by hand.
        shadowOf(add).receiveResult(listIntent, shadowOf(wifiList).getResultCode(), shadowOf(wifiList).getResultIntent());
        assertEquals("Kitchen-AP", router.getText().toString());

        ((EditText) add.findViewById(R.id.et_password)).setText("router-pass");
        add.findViewById(R.id.check_show_pwd).performClick();
        // Sending succeeds: AddSuccedActivity_ starts, the form finishes, and the console holds
        // the chosen SSID and the typed password.
        add.findViewById(R.id.btn_add).performClick();
        Support.until(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent succeeded = shadowOf(add).getNextStartedActivity();
        assertEquals(AddSuccedActivity_.class.getName(), succeeded.getComponent().getClassName());
        assertTrue(add.isFinishing());
        assertEquals("Kitchen-AP", console.routerSsid);
        assertEquals("router-pass", console.routerPassword);
        AddSuccedActivity done = Robolectric.buildActivity(AddSuccedActivity_.class, succeeded).setup().get();
        done.changelayout(null);
        assertEquals(MainActivity_.class.getName(), started(done));
    }

    @Test
    public void aSilentConsoleIsAskedOnceMoreThenGivenUp() throws Exception {
        console.close();
        Support.onWifi(CONSOLE, "a0:20:a6:01:02:03");
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.get_conn).performClick();
        // With no answer, the first timeout retries once; the second leaves retryWifiListTimes at
        // 1 and opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.MSG_DELAY_WIFILIST_TIMEOUT));
        assertEquals(1, main.retryWifiListTimes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.MSG_DELAY_WIFILIST_TIMEOUT));
        assertEquals(1, main.retryWifiListTimes);
        assertNull(shadowOf(main).getNextStartedActivity());

        // the router can't be sent to a console that doesn't answer, nor to one that refuses it
        Intent addIntent = new Intent().putExtra(MainActivity.KEY_SSID_LIST, new ArrayList<>(List.of(new WifiSSIDInfo("Garage", -48))));
        AddWifiActivity add = Robolectric.buildActivity(AddWifiActivity_.class, addIntent).setup().get();
        add.findViewById(R.id.btn_add).performClick();
        Support.until(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals(AddFailedActivity_.class.getName(), started(add));
        assertFalse(add.isFinishing());
        // A refusing reply handed straight to onReceiveData leads to the failure screen as well.
        add.onReceiveData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x11, 7, 0, 1, 0x19});
        assertEquals(AddFailedActivity_.class.getName(), started(add));
    }

    @Test
    public void shortOrInconsistentFramesAreDropped() throws Exception {
        console.close();
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView list = main.findViewById(R.id.lv_device);
        // Null, a 17-byte frame and a 22-byte frame whose byte 17 is 4 all leave the console list
        // empty.
        main.onReceiveBroadcast(null);
        main.onReceiveBroadcast(new byte[17]);
        byte[] ssidPastEnd = new byte[22];
        ssidPastEnd[17] = 4;
        main.onReceiveBroadcast(ssidPastEnd);
        Support.until(() -> true);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.steps).getVisibility());

        // the size field (read low byte first) claims more than the frame holds: the entries that
        // fit are read, and one whose SSID runs past the end ends the list
        byte[] networks = {(byte) 0xFF, (byte) 0xFF, 0x10, 0x00, 0x40, 4, 'H', 'o', 'm', 'e', -60, 9, 'X', 0};
        main.onReceiveData(networks);
        assertEquals(1, main.getSsidList().size());
        assertEquals("Home", main.getSsidList().get(0).getSsid());
        assertEquals(-60, main.getSsidList().get(0).getStrength());
        // A five-byte frame is ignored, and the earlier list stays.
        main.onReceiveData(new byte[5]);
        assertEquals(1, main.getSsidList().size());

        // back while waiting cancels: a late answer opens nothing
        Support.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
        // Marks the screen as waiting, as a request would, before Back is pressed.
        main.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        main.onReceiveData(networks);
        Support.until(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());

        ServerActivity server = serverActivity();
        EditText id = server.findViewById(R.id.et_id);
        // A 0x20 frame with 9 at index 3 but only seven bytes, and a three-byte one, both leave
        // the id field empty.
        server.onReceiveData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x20, 9, 40, 'A', 'B'});
        server.onReceiveData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x20});
        Support.until(() -> true);
        assertEquals("", id.getText().toString());
        // A 0x21 reply handed in directly shows the Set failed! toast and keeps the screen open.
        server.onReceiveData(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x21, 4, 1, 0});
        Support.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Set failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.isFinishing());
    }
}
