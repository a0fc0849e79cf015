/*
 * Splash screen that opens InstructionActivity after a 3-second delayed message and then closes
 * itself. onDestroy removes the pending message, so leaving the screen early means the next screen
 * is never launched.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixdania.weatherconnect.R;

public class WelcomeActivity extends Activity {

	private static final int MSG_WHAT_LOGIN = 100;
	private static final int MSG_DELAYED_LOGIN = 3000;
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(MSG_WHAT_LOGIN == msg.what){
				startInstructionAct();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_LOGIN, MSG_DELAYED_LOGIN);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeMessages(MSG_WHAT_LOGIN);
		super.onDestroy();
	}

	private void startInstructionAct(){
		Intent intent = new Intent(WelcomeActivity.this, InstructionActivity.class);
		startActivity(intent);
		finish();
	}
}
