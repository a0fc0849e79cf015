package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.view.View;

import com.ixdania.weatherconnect.R;

import org.androidannotations.annotations.EActivity;

/**
 * The console could not be set up; the button goes back to the form.
 */
@EActivity(R.layout.activity_add_failed)
public class AddFailedActivity extends Activity {

    public void changelayout(View view) {
        finish();
    }
}
