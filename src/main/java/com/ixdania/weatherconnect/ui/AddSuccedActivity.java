package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixdania.weatherconnect.R;

import org.androidannotations.annotations.EActivity;

/**
 * The console has been sent the router's SSID and password.
 */
@EActivity(R.layout.activity_add_succed)
public class AddSuccedActivity extends Activity {

    /**
     * Opens MainActivity_ and finishes, so Back does not return here.
     */
    public void changelayout(View view) {
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
        finish();
    }
}
