/*
 * Drives smart config through the screens: MainActivity_'s add button, the password box and
 * confirm, ending with the console recording the router and the screen finishing. Further cases
 * cover a back press, a run that no console answers, an unknown Wi-Fi and the password toggle.
 * Each test opens a ConsoleStub on loopback in @Before and closes it in @After. AsyncTasks run on
 * a real thread pool, so results reach the main looper only while Support.until idles it. The last
 * test decodes EsptouchGenerator's datagram lengths by hand and checks the packed bytes and their
 * CRC-8.
 */
package com.ixdania.weatherconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdania.weatherconnect.stubs.ConsoleStub;
import com.ixdania.weatherconnect.task.DatumCode;
import com.ixdania.weatherconnect.task.EsptouchGenerator;
import com.ixdania.weatherconnect.ui.AddFailedActivity_;
import com.ixdania.weatherconnect.ui.MainActivity_;
import com.ixdania.weatherconnect.ui.SmartConfigActivity;
import com.ixdania.weatherconnect.ui.SmartConfigActivity_;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Smart config through SmartConfigActivity_, against the console's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
    /**
     * A new console is made for each test, so its recorded SSID and password start out null.
     */
    private ConsoleStub console;

    @Before
    public void startConsole() throws Exception {
        System.setProperty("weatherconnect.broadcast", "127.0.0.1");
        console = new ConsoleStub("EasyWeather-WIFI9F00", new byte[]{0x18, (byte) 0xFE, 0x34, 0x0A, 0x0B, 0x0C});
        // the run goes on until its wait is out, so it gets threads of its own
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    @After
    public void stopConsole() throws Exception {
        // Closing the console's sockets also ends its serving threads, and the next test's console
        // can then bind the same ports again.
        console.close();
    }

    @Test
    public void confirmPutsTheConsoleOnThePhonesWifi() throws Exception {
        // The SSID given here is what the screen must later show in tv_router.
        Support.onWifi("HomeNet", "11:22:33:44:55:66");
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.btn_add_device).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SmartConfigActivity_.class.getName(), intent.getComponent().getClassName());
        SmartConfigActivity activity = Robolectric.buildActivity(SmartConfigActivity_.class, intent).setup().get();
        assertEquals("HomeNet", ((TextView) activity.findViewById(R.id.tv_router)).getText().toString());
        ((EditText) activity.findViewById(R.id.et_password)).setText("router-pass");
        activity.findViewById(R.id.btn_confirm).performClick();
        // macHex() is the lowercase hex of the console's six bytes, so the toast must carry the
        // MAC that the console sent back in its answer.
        String expected = console.macHex() + " is connected to the Wi-Fi";
        Support.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        // The console records these only after every datum byte arrives with a matching CRC, so
        // they show that the whole encoding reached it intact.
        assertEquals("HomeNet", console.routerSsid);
        assertEquals("router-pass", console.routerPassword);
    }

    /**
     * The screen is built without an intent and confirmed at once; a visible progress bar shows
     * that a run has started.
     */
    private static SmartConfigActivity confirm() {
        SmartConfigActivity activity = Robolectric.buildActivity(SmartConfigActivity_.class).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        return activity;
    }

    @Test
    public void backStopsTheRunAndARunNoConsoleAnswersOpensTheFailureScreen() throws Exception {
        // The console is closed before anything is sent, so no run in this test can get an answer.
        console.close();
        Support.onWifi("HomeNet", "11:22:33:44:55:66");
        SmartConfigActivity left = confirm();
        left.onBackPressed();
        // The back press must end the run, which shows as the progress bar going away, without
        // starting any screen, not even the failure screen.
        Support.until(() -> left.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNull(shadowOf(left).getNextStartedActivity());

        // no console answers before the run's wait is out
        SmartConfigActivity unanswered = confirm();
        // The run works on a pool thread against real time, so the wait has to be a real sleep;
        // with up to 15 s more in until, the run's limit must fall below about 73 s.
        Thread.sleep(58000);
        // peek leaves the intent in place for the getNextStartedActivity below.
        Support.until(() -> shadowOf(unanswered).peekNextStartedActivity() != null);
        assertEquals(AddFailedActivity_.class.getName(), shadowOf(unanswered).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * onWifi is not called here, so the phone has no known network and confirming must stop before
     * anything is sent.
     */
    @Test
    public void unknownWifiSendsNothingAndTheBoxShowsThePassword() throws Exception {
        SmartConfigActivity activity = Robolectric.buildActivity(SmartConfigActivity_.class).setup().get();
        EditText password = activity.findViewById(R.id.et_password);
        // Each click switches between the shown and the hidden password transformation.
        activity.findViewById(R.id.check_show_pwd).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.check_show_pwd).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Wi-fi is Unknown", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Half a second of real time gives any stray datagrams time to reach the console before
        // the check that it recorded nothing.
        Thread.sleep(500);
        assertEquals(null, console.routerSsid);
    }

    @Test
    public void datumLengthsDecodeBackToTheirBytes() {
        byte[] ssid = "HomeNet".getBytes(StandardCharsets.UTF_8);
        byte[] password = "pw12345".getBytes(StandardCharsets.UTF_8);
        byte[] bssid = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        byte[] ip = {(byte) 192, (byte) 168, 1, 20};
        EsptouchGenerator generator = new EsptouchGenerator(ssid, bssid, password, ip);
        // The guide code is four datagrams whose lengths count down from 515 to 512.
        assertArrayEquals(new int[]{515, 514, 513, 512},
                Arrays.stream(generator.getGCBytes2()).mapToInt(b -> b.length).toArray());

        byte[][] datum = generator.getDCBytes2();
        byte[] decoded = new byte[datum.length / 3];
        for (int i = 0; i < decoded.length; i++) {
            // Each decoded byte takes three datagrams, and each length less 40 is a value. The
            // outer two hold the CRC's nibbles on top and the data nibbles below, and the middle
            // one is 0x100 | i. For b = 0x4A and crc = 0x3C, the values are 0x34, 0x100 | i and
            // 0xCA.
            int high = datum[i * 3].length - 40;
            int index = datum[i * 3 + 1].length - 40;
            int low = datum[i * 3 + 2].length - 40;
            assertEquals(0x100 | i, index);
            byte b = (byte) ((high & 0x0F) << 4 | (low & 0x0F));
            // The CRC covers both the byte and its index, so a byte placed at the wrong position
            // fails this check.
            assertEquals((high & 0xF0) | (low >> 4), DatumCode.crc8(new byte[]{b, (byte) i}) & 0xFF);
            decoded[i] = b;
        }
        // The first total bytes are a 9-byte head, then the password, then the SSID; the BSSID
        // follows outside total. With 7 + 7 + 9 = 23, that makes 29 bytes and 87 datagrams.
        int total = ssid.length + password.length + 9;
        assertEquals(total + 6, decoded.length);
        assertEquals(total, decoded[0]);
        assertEquals(password.length, decoded[1]);
        assertEquals(DatumCode.crc8(ssid), decoded[2]);
        assertEquals(DatumCode.crc8(bssid), decoded[3]);
        byte xor = 0;
        for (int i = 0; i < total; i++) {
            xor ^= decoded[i];
        }
        // XOR over the first total bytes comes to zero, so one byte of the head must balance all
        // the others.
        assertEquals(0, xor);
        assertArrayEquals(ip, Arrays.copyOfRange(decoded, 5, 9));
        assertArrayEquals(password, Arrays.copyOfRange(decoded, 9, 9 + password.length));
        assertArrayEquals(ssid, Arrays.copyOfRange(decoded, 9 + password.length, total));
        assertArrayEquals(bssid, Arrays.copyOfRange(decoded, total, total + 6));
        // CRC-8/Maxim check value
        assertEquals((byte) 0xA1, DatumCode.crc8("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
