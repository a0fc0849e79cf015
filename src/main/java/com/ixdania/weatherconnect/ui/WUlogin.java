/*
 * Log-in and account-creation screen: it checks the email and password on the device, then asks a
 * web service whether to continue, and on the expected response code opens PwsRegActivity with the
 * email and password. The radio group chooses log-in mode ("1") or create mode ("0") and shows or
 * hides the confirm-password field. submitCreds disables the inputs and shows a spinner. httpCall
 * then builds a GET request for the chosen mode and returns the raw body, and onPostExecute
 * re-enables the inputs, parses the JSON and either moves on or shows an error. onPostExecute
 * reads the mode from the radio group again, so keeping the group disabled during the request
 * keeps that mode the same.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WUlogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wulogin);
	}
	public void goBack(View v) {
		// Starts InstructionActivity and closes this screen, instead of returning to whatever was
		// below it.
		Intent intent = new Intent(WUlogin.this, InstructionActivity.class);
		startActivity(intent);
		finish();
	}

	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();
		Button btn = findViewById(R.id.wulog_sub);
		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_login_acc:
			if (checked) {
				findViewById(R.id.pwdconftext).setVisibility(View.GONE);
				findViewById(R.id.acc_confpassword).setVisibility(View.GONE);
				btn.setText(R.string.login);
			}
			break;
		case R.id.radio_create_acc:
			if (checked) {
				findViewById(R.id.pwdconftext).setVisibility(View.VISIBLE);
				findViewById(R.id.acc_confpassword).setVisibility(View.VISIBLE);
				btn.setText(R.string.createAcc);
			}
			break;
		}
	}
	public void changeLayout(String email,String pwd) {

		RelativeLayout prog = WUlogin.this.findViewById(R.id.progressBarLogin);
		prog.setVisibility(View.GONE);
		Intent intent = new Intent(WUlogin.this, PwsRegActivity.class);
		intent.putExtra("email",email);
		intent.putExtra("pwd",pwd);
		startActivity(intent);
		finish();

	}

	public void submitCreds(View view) {
		String login = "1";
		TextView errView = findViewById(R.id.wuErrorTxt);
		EditText etEmail = findViewById(R.id.email);
		// The email field is disabled before any check. Each failing branch below turns it, and
		// the radio buttons, back on.
		etEmail.setEnabled(false);
		if (Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) { //valid email
			String email = etEmail.getText().toString();
			RadioGroup rg1 = findViewById(R.id.rg1);
			for (int i = 0; i < rg1.getChildCount(); i++) {
				rg1.getChildAt(i).setEnabled(false);
			}
			int radioButtonID = rg1.getCheckedRadioButtonId();
			View radioButton = rg1.findViewById(radioButtonID);
			if (radioButton.getId() == R.id.radio_create_acc) {
				login = "0";
			}
			EditText etPwd = findViewById(R.id.acc_password);
			EditText etConfPwd = findViewById(R.id.acc_confpassword);
			// Only lengths 5 to 30 are accepted, so "abcd" (4) and a 31-character password both
			// show badpw.
			if (etPwd.getText().length() > 4 && etPwd.getText().length() < 31) {
				String pwd = etPwd.getText().toString();
				// The confirmation must match only in create mode. In log-in mode the hidden
				// confirm field is ignored.
				if (login.equals("0") && !etPwd.getText().toString().equals(etConfPwd.getText().toString())) {
					errView.setText(R.string.pw_mismatch);
					etEmail.setEnabled(true);
					for (int i = 0; i < rg1.getChildCount(); i++) {
						rg1.getChildAt(i).setEnabled(true);
					}
				} else {

					RelativeLayout prog = WUlogin.this.findViewById(R.id.progressBarLogin);
					prog.setVisibility(View.VISIBLE);
					// The order login, email, pwd matches params[0], params[1] and params[2] in
					// doInBackground.
					new httpCall().execute(login, email, pwd);
				}
			} else {
				errView.setText(R.string.badpw);
				etEmail.setEnabled(true);
				for (int i = 0; i < rg1.getChildCount(); i++) {
					rg1.getChildAt(i).setEnabled(true);
				}
			}
		} else {
			etEmail.setEnabled(true);
			errView.setText(R.string.not_email);
		}

	}

	private class httpCall extends AsyncTask<String, Void, String> {

		/**
		 * Lets onPostExecute tell a failed connection from a reply it can't read.
		 */
		Exception mException = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mException = null;
		}
		@Override
		protected String doInBackground(String... params) {

			HttpURLConnection urlConnection = null;
			String wsIn = Constants.address("wunderground", Constants.WUNDERGROUND_API) + "/api/YOUR_API_KEY/";
			if (params[0].equals("1")) {
				wsIn += "validateuser/view.json?email=" + Uri.encode(params[1]) + "&password=" + Uri.encode(params[2]);
			} else {
				wsIn += "checkuser/view.json?email=" + Uri.encode(params[1]);
			}
			InputStream in = null;
			String result = "";
			try {

				URL url = new URL(wsIn);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				in = urlConnection.getInputStream();
				BufferedReader bReader = new BufferedReader(new InputStreamReader(in));

				String temp;
				// readLine drops line breaks, so a body split over several lines is joined into
				// one string.
				while ((temp = bReader.readLine()) != null) {
					result += temp;
				}

			} catch (Exception e) {
				// the partial (or empty) response is returned, and onPostExecute reports the failure
				mException = e;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore close failure
					}
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			boolean changelayout = false;
			String email = "";
			String pwd = "";
			try {
				boolean login = true;
				String checkloc = "Validate_User";
				// The mode is taken from the radio group again, not from the request, which
				// decides which JSON object ("Validate_User" or "Check_User") is read.
				RadioGroup rg1 = WUlogin.this.findViewById(R.id.rg1);
				int radioButtonID = rg1.getCheckedRadioButtonId();
				View radioButton = rg1.findViewById(radioButtonID);
				if (radioButton.getId() == R.id.radio_create_acc) {
					login = false;
					checkloc = "Check_User";
				}

				for (int i = 0; i < rg1.getChildCount(); i++) {
					rg1.getChildAt(i).setEnabled(true);
				}
				EditText etEmail = WUlogin.this.findViewById(R.id.email);
				EditText etPwd = WUlogin.this.findViewById(R.id.acc_password);
				email = etEmail.getText().toString(); //needed to pass to passwordscreen
				pwd = etPwd.getText().toString(); //needed to pass to passwordscreen
				etEmail.setEnabled(true);
				etPwd.setEnabled(true);

				// Throws on an empty or malformed body, or on a missing key, which lands in the
				// catch below.
				JSONObject check = new JSONObject(result);
				String code = check.getJSONObject(checkloc).getString("ResponseCode");
				if ((login && code.equals("004")) || (!login && code.equals("002"))) { //if  creating account, code says email does not exist. same for validate user.
					changelayout = true;
				} else {
					TextView errView = WUlogin.this.findViewById(R.id.wuErrorTxt);
					// A code not listed here leaves the previous error text in place.
					switch (code) {
					case "001":
						errView.setText("Email Already Exists");
						break;
					case "002":
						errView.setText("Email Not Found");
						break;
					case "003":
						errView.setText("Incorrect Password");
						break;
					}
				}
			} catch (Exception k) {
				// no answer, or one that can't be read
				TextView errView = WUlogin.this.findViewById(R.id.wuErrorTxt);
				errView.setText(mException != null ? "Connection Failed" : "Unexpected Response");
			}
			super.onPostExecute(result);
			RelativeLayout prog = WUlogin.this.findViewById(R.id.progressBarLogin);
			prog.setVisibility(View.GONE);
			// Runs only after the spinner is hidden and the inputs are re-enabled, and only for
			// the code expected in the current mode.
			if (changelayout)changeLayout(email,pwd);
		}
	}
}
