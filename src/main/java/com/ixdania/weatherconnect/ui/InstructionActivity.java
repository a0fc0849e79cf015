/*
 * Shows instructions rendered from an HTML string resource with clickable links. It also offers
 * two view handlers that open either the main screen or a login screen and then close this one.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;

public class InstructionActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        TextView htmlTextContainer = findViewById(R.id.noteloc);

        htmlTextContainer.setText(Html.fromHtml(getString(R.string.instructions)));
        // 使文本中的超链接可以点击
        htmlTextContainer.setMovementMethod(LinkMovementMethod.getInstance());

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Both handlers finish this activity after starting the next one, so it does not stay on the
     * back stack.
     */
    public void changelayout(View view){
        Intent intent = new Intent(InstructionActivity.this, MainActivity_.class);
        startActivity(intent);
        finish();
    }
    public void changelayout2(View view){
        Intent intent = new Intent(InstructionActivity.this, WUlogin.class);
        startActivity(intent);
        finish();
    }




}
