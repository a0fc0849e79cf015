/*
 * Shows the station id and station password that PwsRegActivity stored in Globals after a
 * successful signup, and leads on to the main screen.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.utils.Globals;

public class PwsRegSuccess extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pws_reg_success);
        Globals g = Globals.getInstance();
        TextView sidtext = findViewById(R.id.txtsidcont);
        TextView spasstext = findViewById(R.id.txtspwcont);
        sidtext.setText(g.getSid());
        spasstext.setText(g.getPwd());
    }

    /**
     * Finishing keeps Back from showing the credentials again.
     */
    public void changelayout(View view) {
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
        finish();
    }

}
