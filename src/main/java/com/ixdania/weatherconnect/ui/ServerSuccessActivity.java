/*
 * Confirms that the server settings were saved by showing an HTML note, then returns to the main
 * screen when its button is tapped.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;

public class ServerSuccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_success);
        TextView htmlNoteContainer = findViewById(R.id.servertext2);
        htmlNoteContainer.setText(Html.fromHtml(this.getString(R.string.serversuccesstext2)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void changelayout(View view) {
        startMain();
    }

    /**
     * Sets the note again from the same string resource, then starts the main screen and finishes,
     * so Back does not return here.
     */
    private void startMain() {
        TextView htmlTextContainer = findViewById(R.id.servertext2);
        String noteHtml = this.getString(R.string.serversuccesstext2);
        htmlTextContainer.setText(Html.fromHtml(noteHtml));
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
        finish();
    }

}
