/*
 * Checks the launch path: the launcher intent opens WelcomeActivity, which about three seconds
 * later starts InstructionActivity and finishes itself, and the instruction screen's two buttons
 * start MainActivity_ and WUlogin. launch() runs that chain on Robolectric's paused main looper
 * and returns a newly built instruction screen. The test calls launch() once for each button, so
 * each click's started intent is read from its own screen. The last part checks that leaving the
 * welcome screen early starts nothing.
 */
package com.ixdania.weatherconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;


import com.ixdania.weatherconnect.ui.InstructionActivity;
import com.ixdania.weatherconnect.ui.MainActivity_;
import com.ixdania.weatherconnect.ui.WUlogin;
import com.ixdania.weatherconnect.ui.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixdania.weatherconnect");
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Idling 2900 ms and then 200 more brackets the welcome delay: nothing may have started by
        // 2.9 s, and the instruction screen must have started by 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The instruction screen is built from the same intent the welcome screen sent, so
        // whatever that intent carries reaches it.
        return Robolectric.buildActivity(InstructionActivity.class, next).setup().get();
    }

    @Test
    public void launcherShowsInstructionsThenItsButtonsOpenTheJobs() {
        Activity instructions = launch();
        TextView text = instructions.findViewById(R.id.noteloc);
        // The cast needs the note's text to be Spanned, and at least one URLSpan must lie in it,
        // so plain text without a link fails here.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);

        instructions.findViewById(R.id.changelayout).performClick();
        assertEquals(MainActivity_.class.getName(),
                shadowOf(instructions).getNextStartedActivity().getComponent().getClassName());

        // A second launch gives a screen whose only recorded start comes from the second button.
        instructions = launch();
        instructions.findViewById(R.id.changelayout2).performClick();
        assertEquals(WUlogin.class.getName(),
                shadowOf(instructions).getNextStartedActivity().getComponent().getClassName());

        // left before its three seconds are up, the welcome screen opens nothing
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        left.pause().stop().destroy();
        // 3100 ms is past the window bracketed in launch(), so a start still pending after the
        // destroy would have been recorded by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }
}
