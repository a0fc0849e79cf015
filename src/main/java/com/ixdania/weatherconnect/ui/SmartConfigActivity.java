/*
 * Takes the SSID of the phone's current Wi-Fi network and a password, then runs an Esptouch
 * broadcast on a background AsyncTask to pass them to a device, with a progress bar shown
 * meanwhile. The confirm click packs four strings (SSID, BSSID, password or null, and "YES"/"NO"
 * for a hidden SSID), and EsptouchAsyncTask unpacks them in doInBackground. Back navigation and
 * the background task share cancelAdding and the task's mLock, so a broadcast can be stopped
 * whether or not it has started. Results come back two ways: each one the listener receives shows
 * a toast and closes the screen, and the final list in onPostExecute either shows a toast of the
 * successes or opens the failure screen.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdania.weatherconnect.EsptouchTask;
import com.ixdania.weatherconnect.IEsptouchListener;
import com.ixdania.weatherconnect.IEsptouchResult;
import com.ixdania.weatherconnect.IEsptouchTask;
import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.business.EasyWeatherPrefs_;
import com.ixdania.weatherconnect.business.EspWifiAdminSimple;
import com.ixdania.weatherconnect.business.WifiSSIDInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_smart_config)
public class SmartConfigActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "SmartConfigActivity";
	private static int retryTimes = 0;

	private static final int MSG_WHAT_BASE = 0x100;
	/**
	 * Works out to 0x101 (257). The timeout message has no other payload, so this code alone
	 * identifies it.
	 */
	private static final int MSG_WHAT_CONNECTED_TIMEOUT = MSG_WHAT_BASE + 1;
	/**
	 * 30,000 ms, so the failure path runs 30 seconds after startConnectTimeoutCheck unless it is
	 * cancelled first.
	 */
	private static final int MSG_DELAY_CONNECTED_TIMEOUT = 30 * 1000;

	public static final String KEY_SSID = "ssid";
	public static final String KEY_WIFI_SSID = "wifi_ssid";
	public static final int REQUEST_BASE_CODE = 0x1000;
	/**
	 * Works out to 0x1001 (4097). onSelectWifiResult handles this request and reads the chosen
	 * SSID from the KEY_WIFI_SSID extra.
	 */
	public static final int REQUEST_SELECT_WIFI = REQUEST_BASE_CODE + 1;

	@Pref
	EasyWeatherPrefs_ prefs;
	private List<WifiSSIDInfo> ssidList = new ArrayList<WifiSSIDInfo>();

	@ViewById(R.id.tv_router)
	TextView tvRouter;

	@ViewById(R.id.et_password)
	EditText etPassword;

	@ViewById(R.id.check_hiden_ssid)
	CheckBox checkHiddenSsid;
	@ViewById(R.id.check_show_pwd)
	CheckBox checkShowPwd;
	@ViewById(R.id.btn_confirm)
	Button btnConfirm;

	@ViewById(R.id.iv_back)
	ImageView ivBack;

	@ViewById(R.id.progressBar)
	ProgressBar progressBar;
	@ViewById(R.id.progressBarText)
	TextView progressText;

	@ViewById(R.id.ll_console)
	View vConsole;

	@SystemService
	WifiManager wifiManager;

	private String chosenSsid = "";
	private String password = "";
	private EspWifiAdminSimple mWifiAdmin;
	/**
	 * Set by onBackPressed on the UI thread and read in doInBackground under mLock, so a back
	 * press can cancel a task whose broadcast has not been built yet.
	 */
	private Boolean cancelAdding = false;
	private EsptouchAsyncTask esptouchAsyncTask;

	/**
	 * Holds the activity only weakly, so a delayed timeout message does not keep a closed screen
	 * in memory. The message is skipped if the activity is gone or finishing.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SmartConfigActivity> mActivity;

		public MyHandler(SmartConfigActivity activity) {
			mActivity = new WeakReference<SmartConfigActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_WHAT_CONNECTED_TIMEOUT:
				if (mActivity.get() != null) {
					if (mActivity.get().isFinishing()) {
						break;
					}
					mActivity.get().connectedFailed();
				}
				break;
			}
		}
	}

	/**
	 * Created during field initialisation on the main thread, so its messages are handled there
	 * and connectedFailed can touch views.
	 */
	private MyHandler handler = new MyHandler(this);
	private IEsptouchListener myListener = new IEsptouchListener() {

		@Override
		public void onEsptouchResultAdded(final IEsptouchResult result) {
			onEsptouchResultAddedPerform(result);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWifiAdmin = new EspWifiAdminSimple(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@AfterViews
	void init() {
		// Runs after AndroidAnnotations has injected the views, so the @ViewById fields are only
		// usable from here on. Among the passed networks, the last one whose quoted SSID matches
		// the saved pref is chosen, with the first entry as the default. For example, getSsid
		// "Home" is compared as "\"Home\"".
		ssidList = (List<WifiSSIDInfo>) getIntent().getSerializableExtra(MainActivity.KEY_SSID_LIST);
		ivBack.setOnClickListener(this);
		if (ssidList != null && !ssidList.isEmpty()) {
			WifiSSIDInfo wifiSSID = ssidList.get(0);
			String prefsSSID = prefs.wifiSSID().get();
			for (int i = 0; i < ssidList.size(); i++) {
				String cursorSSID = "\"" + ssidList.get(i).getSsid() + "\"";
				if (cursorSSID.equals(prefsSSID)) {
					wifiSSID = ssidList.get(i);
				}
			}
			tvRouter.setText(wifiSSID.getSsid());
		}

		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);

		String apSsid = mWifiAdmin.getWifiConnectedSsid();
		// The SSID of the connected network replaces whatever the list lookup above put in
		// tvRouter.
		tvRouter.setText(apSsid);
		etPassword.setOnClickListener(this);

		checkShowPwd.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);

	}

	@CheckedChange(R.id.check_show_pwd)
	void setCheckShowPwd(CheckBox cb, boolean check) {
		if (cb.isChecked()) {
			etPassword.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			etPassword
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
		}
	}

	@Override
	protected void onResume() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo reports the SSID wrapped in quotes, so "\"Home\"" becomes Home. Since this runs
		// after init, it sets the SSID that the confirm button sends.
		String SSID = wifiInfo.getSSID().replace("\"", "");
		tvRouter.setText(SSID);

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		cancelAdding = true;
		// Stops a run still broadcasting; one not yet started sees the flag.
		if (esptouchAsyncTask != null) {
			synchronized (esptouchAsyncTask.mLock) {
				if (esptouchAsyncTask.mEsptouchTask != null) {
					esptouchAsyncTask.mEsptouchTask.interrupt();
				}
			}
		}
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The confirm branch sends whatever SSID tvRouter shows at that moment. A new task is
		// created on every click, and the field keeps only the latest one for onBackPressed.
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.btn_confirm: {
			String apSsid = tvRouter.getText().toString();
			// This is the text Android returns when the SSID can't be read. No broadcast is
			// started then.
			if(apSsid.equals("<unknown ssid>")){
				Toast.makeText(this, "Wi-fi is Unknown", Toast.LENGTH_LONG).show();
				break;
			}else{
			String apPassword = etPassword.getText().toString();
			if (TextUtils.isEmpty(apPassword)) {
				// An empty field is sent as null, not as an empty string.
				apPassword = null;
			}
			String apBssid = mWifiAdmin.getWifiConnectedBssid();
			Boolean isSsidHidden = checkHiddenSsid.isChecked();
			// Passed as a string because every AsyncTask parameter here is a String.
			// doInBackground treats only "YES" as hidden.
			String isSsidHiddenStr = "NO";
			if (isSsidHidden) {
				isSsidHiddenStr = "YES";
			}
			esptouchAsyncTask = new EsptouchAsyncTask();
			esptouchAsyncTask
					.execute(apSsid, apBssid, apPassword, isSsidHiddenStr);
			break;}
		}
		default:
			break;
		}
	}

	private void onEsptouchResultAddedPerform(final IEsptouchResult result) {
		// The toast and finish are posted to the UI thread, so the listener can be called from any
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String text = result.getBssid() +
						" is connected to the Wi-Fi";
				Toast.makeText(SmartConfigActivity.this, text,
						Toast.LENGTH_LONG).show();
				finish();
			}

		});
	}

	public void connectedSuccess() {
		removeConnectTimeoutCheck();
		Intent intent = new Intent(SmartConfigActivity.this,
				AddSuccedActivity_.class);
		startActivity(intent);
		finish();
		hideProgressBar();
	}

	public void connectedFailed() {
		// Drops any pending timeout so the failure screen is not opened twice. This activity is
		// not finished, so returning from the failure screen comes back here.
		removeConnectTimeoutCheck();
		Intent intent = new Intent();
		intent.setClass(SmartConfigActivity.this, AddFailedActivity_.class);
		startActivity(intent);
		hideProgressBar();
	}

	@OnActivityResult(REQUEST_SELECT_WIFI)
	void onSelectWifiResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String ssid = data.getStringExtra(KEY_WIFI_SSID);
			tvRouter.setText(ssid);
		}
	}

	@UiThread
	void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
	}

	private void startConnectTimeoutCheck() {
		// Clearing first keeps at most one timeout pending. Calling this again restarts the
		// 30-second window.
		handler.removeMessages(MSG_WHAT_CONNECTED_TIMEOUT);
		handler.sendEmptyMessageDelayed(MSG_WHAT_CONNECTED_TIMEOUT,
				MSG_DELAY_CONNECTED_TIMEOUT);
	}

	private void removeConnectTimeoutCheck() {
		handler.removeMessages(MSG_WHAT_CONNECTED_TIMEOUT);
	}

	private class EsptouchAsyncTask extends
			AsyncTask<String, Void, List<IEsptouchResult>> {

		/**
		 * Written only in doInBackground and read by onBackPressed, both under mLock.
		 */
		private IEsptouchTask mEsptouchTask;
		private final Object mLock = new Object();

		@Override
		protected void onPreExecute() {

			// Hides the input panel and confirm button while the broadcast runs, so it can't be
			// started twice from this screen. onPostExecute shows them again.
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			vConsole.setVisibility(View.GONE);
			btnConfirm.setVisibility(View.GONE);
		}

		@Override
		protected List<IEsptouchResult> doInBackground(String... params) {
			int taskResultCount = -1;
			// A back press either finds mEsptouchTask still null, in which case the cancelAdding
			// check below stops the new task, or finds the task built and interrupts it.
			synchronized (mLock) {
				String apSsid = params[0];
				String apBssid = params[1];
				String apPassword = params[2];
				String isSsidHiddenStr = params[3];
				boolean isSsidHidden = false;
				if (isSsidHiddenStr.equals("YES")) {
					isSsidHidden = true;
				}
				mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
						isSsidHidden, SmartConfigActivity.this);
				mEsptouchTask.setEsptouchListener(myListener);
				if (cancelAdding) {
					mEsptouchTask.interrupt();
				}
			}
			// Runs outside the lock, so onBackPressed can take mLock and interrupt the task while
			// this call blocks.
			List<IEsptouchResult> resultList = mEsptouchTask
					.executeForResults(taskResultCount);
			return resultList;
		}

		@Override
		protected void onPostExecute(List<IEsptouchResult> result) {

			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			btnConfirm.setVisibility(View.VISIBLE);
			vConsole.setVisibility(View.VISIBLE);
			// A list whose first entry is cancelled means nothing is reported. A successful first
			// entry leads to a toast listing every BSSID and address, and anything else goes to
			// connectedFailed.
			IEsptouchResult firstResult = result.get(0);
			// check whether the task is cancelled and no results received
			if (!firstResult.isCancelled()) {
				int count = 0;
				// the task received some results including cancelled while
				// executing before receiving enough results
				if (firstResult.isSuc()) {
					StringBuilder sb = new StringBuilder();
					for (IEsptouchResult resultInList : result) {
						sb.append(
								"Esptouch success, bssid = "
										+ resultInList.getBssid()
										+ ",InetAddress = "
										+ resultInList.getInetAddress()
												.getHostAddress() + "\n");
						count++;
					}
					Toast.makeText(SmartConfigActivity.this, sb.toString(), Toast.LENGTH_LONG).show();
				} else {
					connectedFailed();
				}
			}
		}
	}

}
