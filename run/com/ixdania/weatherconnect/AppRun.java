/*
 * Drives the app end to end inside Robolectric. It resolves the package's launch intent, builds
 * that activity, then builds each next activity from the intent the previous one started, printing
 * each screen's class name. System properties point the broadcast, access-point, wunderground and
 * geocode addresses at the local ConsoleStub and WeatherServiceStub before any activity is
 * created. Both are closed by the try-with-resources when the walk ends.
 */
package com.ixdania.weatherconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdania.weatherconnect.stubs.ConsoleStub;
import com.ixdania.weatherconnect.stubs.WeatherServiceStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: the manifest's launcher activity on Robolectric, with the addresses pointed
 * at the stand-ins on 127.0.0.1. It follows the launch into the console list and prints what each
 * screen shows. Run it with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so the app reads the local addresses from the start.
        System.setProperty("weatherconnect.broadcast", "127.0.0.1");
        System.setProperty("weatherconnect.ap", "127.0.0.1");
        try (ConsoleStub console = new ConsoleStub("EasyWeather-WIFI1A2B", new byte[]{(byte) 0xA0, 0x20, (byte) 0xA6, 1, 2, 3});
             WeatherServiceStub service = new WeatherServiceStub()) {
            System.setProperty("weatherconnect.wunderground", service.base());
            System.setProperty("weatherconnect.geocode", service.base());
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();
            show(activity);
            // Advances the main looper three seconds so delayed work runs; the launcher is
            // expected to have started InstructionActivity by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            activity = Robolectric.buildActivity(com.ixdania.weatherconnect.ui.InstructionActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            show(activity);
            activity.findViewById(R.id.changelayout).performClick();
            activity = Robolectric.buildActivity(com.ixdania.weatherconnect.ui.MainActivity_.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ListView consoles = activity.findViewById(R.id.lv_device);
            // Waits up to 50 × 100 ms, five seconds in all, for the console's answer, idling the
            // main looper each time so posted list updates run.
            for (int i = 0; i < 50 && consoles.getAdapter().getCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(activity);
            for (int i = 0; i < consoles.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter inflate a fresh row to read the name from.
                TextView name = consoles.getAdapter().getView(i, null, consoles).findViewById(R.id.tv_ssid);
                System.out.println("  console: " + name.getText());
            }
        }
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
    }
}
