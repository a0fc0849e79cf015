/*
 * Shows the weather consoles found on the local network in a list, keeps that list current, and
 * lets the user open a console or start adding one. Broadcast replies arrive in
 * onReceiveBroadcast, which parses the MAC, IP, port and SSID, adds unseen devices and marks each
 * MAC as having responded. A timer task runs every 4 seconds on its own thread and drops devices
 * not marked since its previous run; both sides lock deviceList. When the phone is joined to the
 * console's own network, the connect view sends a TCP request for the networks the console sees.
 * onReceiveData parses and sorts that reply, then a handler message opens the Wi-Fi screen with
 * the list, while delayed handler messages act as timeouts.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.business.Device;
import com.ixdania.weatherconnect.business.EasyWeatherPrefs_;
import com.ixdania.weatherconnect.business.WifiSSIDComparator;
import com.ixdania.weatherconnect.business.WifiSSIDInfo;
import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.link.DeviceConnectBroadcast;
import com.ixdania.weatherconnect.net.TcpClient;
import com.ixdania.weatherconnect.utils.BinaryUtils;
import com.ixdania.weatherconnect.utils.Debugger;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_main)
public class MainActivity extends Activity implements View.OnClickListener, TcpClient.SendListener,
		DeviceConnectBroadcast.BroadcastListener {
	/**
	 * Message codes for MyHandler; the delays below are milliseconds passed to
	 * sendEmptyMessageDelayed.
	 */
	public static final int MSG_WHAT_BASE = 256;	
	public static final int MSG_SSID_RECEIVED = MSG_WHAT_BASE + 1;
	private static final int MSG_WHAT_CONNECTED_TIMEOUT = MSG_WHAT_BASE + 2;
	public static final int MSG_WHAT_WIFILIST_TIMEOUT = MSG_WHAT_BASE + 3;
	public static final int MSG_DELAY_WIFILIST_TIMEOUT = 8000;
	private static final int MSG_DELAY_CONNECTED_TIMEOUT = 10000;
	
	public static final String KEY_SSID_LIST = "ssid_list";
	/**
	 * Static and overwritten by every broadcast that passes the first length check, so Ip and Port
	 * hold the address of the last console heard from.
	 */
	public static  String Ip="192.168.1.139";
	public static  int Port = Constants.TCP_DEFAUL_PORT;

	@ColorRes(R.color.bg_color)
	int lightColor;
	@ColorRes(R.color.white)
	int whiteColor;
	@SystemService
	LayoutInflater inflater;
	@SystemService
	WifiManager wifiManager;

	@ViewById(R.id.btn_add_device)
	Button addDeviceBtn;

	@ViewById(R.id.progressBar)
	ProgressBar progressBar;

	@ViewById(R.id.lv_device)
	ListView deviceLv;

	@DrawableRes(R.drawable.icon_setting_dis)
	Drawable settingDisDrawable;
	@DrawableRes(R.drawable.icon_setting)
	Drawable settingDrawable;

	@Pref
	EasyWeatherPrefs_ prefs;

	/**
	 * Set by the back key while the progress bar shows; a list reply that arrives afterwards is
	 * still parsed but no longer opens the next screen.
	 */
	private Boolean canceled = false;
	private Boolean needBroadcast = true;

	/**
	 * deviceList backs the adapter, deviceSet holds formatted MACs so each console is listed once,
	 * and respondMap records per MAC whether a broadcast came since the last sweep; all three are
	 * guarded by the deviceList lock.
	 */
	private List<Device> deviceList = new ArrayList<Device>();
	private Set<String> deviceSet = new HashSet<String>();

	private Map<String, Boolean> respondMap = new HashMap<String, Boolean>();

	MySimpleArrayAdapter adapter;

	private Timer refreshTimer;

	// Removes devices that did not answer a broadcast since the previous run
	private TimerTask refreshTask = new TimerTask() {

		@Override
		public void run() {

			// Holds the same lock as onReceiveBroadcast, which adds on the receive thread.
			synchronized (deviceList) {
				Iterator<Device> iter = deviceList.iterator();
				while (iter.hasNext()) {
					Device device = iter.next();
					// Every listed MAC has an entry, because onReceiveBroadcast puts it before
					// adding the device. A device heard once is marked false by the next sweep and
					// removed by the one after if still silent, so it lasts 4 to 8 seconds after
					// its last reply.
					if(respondMap.get(device.mac)) {
						respondMap.put(device.mac, false);
					}else {
						iter.remove();
						Log.d("Device Removed:", device.deviceName);
						deviceSet.remove(device.mac);
						// updateList is marked @UiThread, so this call from the timer thread is
						// posted to the UI thread.
						updateList();
					}
				}
			}

		}
	};

	private List<WifiSSIDInfo> ssidList = new ArrayList<WifiSSIDInfo>();

	public List<WifiSSIDInfo> getSsidList() {
		return ssidList;
	}

	public int retryWifiListTimes = 0;
	private MyHandler handler = new MyHandler(this);

	private DeviceConnectBroadcast deviceConnectBroadcast;

	/**
	 * Holds the activity weakly so delayed messages do not keep a destroyed activity alive; each
	 * case checks get() before use.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<MainActivity> mActivity;

		public MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SSID_RECEIVED:
				if (mActivity.get() != null) {
					mActivity.get().startAddWifiActivity();
				}

				break;
			case MSG_WHAT_CONNECTED_TIMEOUT:
				if (mActivity.get() != null && !mActivity.get().isFinishing()) {
					mActivity.get().connectedFailed();
				}

				break;
			case MSG_WHAT_WIFILIST_TIMEOUT:
				if (mActivity.get() != null && !mActivity.get().isFinishing()) {
					// While retryWifiListTimes is below 1, a timeout resends the list request
					// instead of failing; otherwise connectedFailed runs.
					if (mActivity.get().retryWifiListTimes < 1) {
						mActivity.get().requestWifiList();
						mActivity.get().retryWifiListTimes++;
					} else {
						mActivity.get().connectedFailed();
					}

				}

				break;
			default:
				break;
			}
		}
	}

	private void startConnectTimeoutCheck() {
		// Removing first keeps a single pending timeout, so each call moves the deadline to 10
		// seconds from now.
		handler.removeMessages(MSG_WHAT_CONNECTED_TIMEOUT);
		handler.sendEmptyMessageDelayed(MSG_WHAT_CONNECTED_TIMEOUT, MSG_DELAY_CONNECTED_TIMEOUT);

	}

	private void startWifiListTimeoutCheck() {
		if (deviceConnectBroadcast != null) {
			// Broadcast discovery is stopped while waiting for the list; this runs on every
			// request, retries included.
			deviceConnectBroadcast.stopConnectDevice();
		}
		handler.removeMessages(MSG_WHAT_WIFILIST_TIMEOUT);
		handler.sendEmptyMessageDelayed(MSG_WHAT_WIFILIST_TIMEOUT, MSG_DELAY_WIFILIST_TIMEOUT);

	}

	/**
	 * Asks the console, at its access-point address, for the networks it sees.
	 */
	private void requestWifiList() {
		// The reply is delivered to onReceiveData, because this activity is passed as the
		// listener.
		TcpClient.getInstance().send(Constants.address("ap", Constants.DEFAULT_IP), Constants.TCP_DEFAUL_PORT,
				Constants.CMD_READ_SSID_LIST, null, true, this);
		startWifiListTimeoutCheck();
	}

	private void removeConnectTimeoutCheck() {
		handler.removeMessages(MSG_WHAT_CONNECTED_TIMEOUT);

	}

	private void removeWifiListTimeoutCheck() {
		handler.removeMessages(MSG_WHAT_WIFILIST_TIMEOUT);

	}

	@UiThread
	void enableSever(String apSSID) {
		settingDrawable.setBounds(0, 0, settingDisDrawable.getMinimumWidth(), settingDisDrawable.getMinimumHeight());

		needBroadcast = true;
	}


	/**
	 * Expects at least 12 hex characters and uses the first six pairs, e.g. "a1b2c3d4e5f6" becomes
	 * "A1-B2-C3-D4-E5-F6"; shorter input throws StringIndexOutOfBoundsException from substring.
	 */
	String formatMac(String mac) {
		String[] res = new String[8];
		String formatedMac = "";
		for (int i = 0; i < 6; i++) {
			res[i] = mac.substring(i * 2, i * 2 + 2);
			if (i != 5)
				formatedMac += res[i] + "-";
			else
				formatedMac += res[i];

		}
		return formatedMac.toUpperCase();
	}

	@UiThread
	public void updateList() {
		adapter.notifyDataSetChanged();
		// An empty list shows the connect prompt and steps with the layout filling its parent;
		// otherwise the titles show and the layout wraps its content.
		if(adapter.isEmpty()) {
			findViewById(R.id.get_conn).setVisibility(View.VISIBLE);
			findViewById(R.id.steps).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_title).setVisibility(View.GONE);
			findViewById(R.id.tv_title2).setVisibility(View.GONE);
			findViewById(R.id.layout).getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
		}else{
			findViewById(R.id.get_conn).setVisibility(View.GONE);
			findViewById(R.id.steps).setVisibility(View.GONE);
			findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_title2).setVisibility(View.VISIBLE);
			findViewById(R.id.layout).getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
		}

	}
	
	@Override
	public void onReceiveBroadcast(byte[] receiveData) {
		// Layout: byte 2 command, bytes 3-4 size, 5-10 MAC, 11-14 IPv4, 15-16 port, 17 SSID
		// length, then SSID and a checksum byte. The check below requires at least 18 bytes so
		// every fixed field can be read.
		int cmdIdx = 2;
		int sizeIdx = 3;
		int macIdx = 5;
		int ipIdx = 11;
		int apIdx = 17;
		if (receiveData == null || receiveData.length <= apIdx) {
			return;
		}
		byte cmd = receiveData[cmdIdx];
		short dataSize = BinaryUtils.byteToShort(Arrays.copyOfRange(receiveData, sizeIdx, macIdx));
		String apSSID = "";

		String mac = BinaryUtils.bytesToHexString(Arrays.copyOfRange(receiveData, macIdx, ipIdx));

		String ip1 = Integer.toHexString(receiveData[ipIdx] & 0xff);
		ipIdx++;
		int i1 = Integer.valueOf(ip1, 16);
		String ip2 = Integer.toHexString(receiveData[ipIdx] & 0xff);
		ipIdx++;
		int i2 = Integer.valueOf(ip2, 16);
		String ip3 = Integer.toHexString(receiveData[ipIdx] & 0xff);
		ipIdx++;
		int i3 = Integer.valueOf(ip3, 16);
		String ip4 = Integer.toHexString(receiveData[ipIdx] & 0xff);
		ipIdx++;
		int i4 = Integer.valueOf(ip4, 16);
		String ip = i1 + "." + i2 + "." + i3 + "." + i4;
		
		Ip = ip;
		// port: two bytes, high byte first
		ip1 = Integer.toHexString(receiveData[ipIdx] & 0xff);
		ipIdx++;
		ip2 = Integer.toHexString(receiveData[ipIdx] & 0xff);
		// The low byte is padded to two hex digits so the concatenation is correct: 0x1F, 0x05
		// gives "1f05" = 7941, while without the pad "1f5" would be 501.
		if (ip2.length() < 2)
			ip2 = "0" + ip2;
		ipIdx++;
		int port = Integer.valueOf(ip1 + ip2, 16);
		Port = port;

		byte ssidLength = receiveData[apIdx];
		apIdx = apIdx + 1;
		// The length is a signed byte, so lengths above 127 read as negative and are rejected.
		// There must also be room for the checksum after the SSID; Ip and Port are already set
		// when this returns.
		if (ssidLength < 0 || apIdx + ssidLength >= receiveData.length) {
			return;
		}
		
		// new String uses the platform default charset for the SSID bytes.
		byte[] ssidBytes = Arrays.copyOfRange(receiveData, apIdx, apIdx + ssidLength);
		apSSID = new String(ssidBytes);
		byte checkSum = receiveData[apIdx + ssidLength];
		
		String ssid = prefs.apSSID().get();
		Debugger.logD("APSSID:", apSSID);
		
		ssid = ssid.replace("\"", "");
		
		Device device = new Device();
		device.deviceName = apSSID;
		device.mac = formatMac(mac);
		device.IP = ip;
		device.response++;
		synchronized (deviceList) {
			// A known MAC is still marked true so the next sweep keeps it; only an unseen MAC adds
			// a row.
			respondMap.put(device.mac, true);
			if (!deviceSet.contains(device.mac)) {
				deviceSet.add(device.mac);
				deviceList.add(device);
				updateList();
			}
		}

		
	}

	@UiThread
	public void connectedFailed() {
		if (deviceConnectBroadcast != null) {
			deviceConnectBroadcast.stopConnectDevice();
		}
		settingDisDrawable.setBounds(0, 0, settingDisDrawable.getMinimumWidth(), settingDisDrawable.getMinimumHeight());

	}

	/**
	 * Runs on the main thread via MyHandler; ssidList is an ArrayList, which is Serializable, so
	 * it can be passed as an extra.
	 */
	public void startAddWifiActivity() {
		progressBar.setVisibility(View.GONE);
		Intent intent = new Intent(MainActivity.this, AddWifiActivity_.class);
		intent.putExtra(KEY_SSID_LIST, (Serializable) getSsidList());
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		updateList();
		// Discovery restarts each time the activity becomes visible and is stopped in onDestroy.
		deviceConnectBroadcast.startConnectDevice();
	
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		

		// Created before super.onCreate; the sweep first runs after 50 ms and then every 4000 ms
		// on the Timer's own thread.
		deviceConnectBroadcast = new DeviceConnectBroadcast(this);
		
		refreshTimer = new Timer();
		refreshTimer.schedule(refreshTask, 50, 4000);

		super.onCreate(savedInstanceState);
		
	}


	@AfterViews
	void init() {
		TextView htmlTextContainer = findViewById(R.id.steps);
		htmlTextContainer.setText(Html.fromHtml(getString(R.string.thesteps)));
		progressBar.setVisibility(View.GONE);
		addDeviceBtn.setOnClickListener(this);
		// The adapter wraps deviceList itself, so additions and removals appear after
		// notifyDataSetChanged in updateList.
		adapter = new MySimpleArrayAdapter(this, deviceList);
		deviceLv.setAdapter(adapter);
		deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Device device = deviceList.get(position);

				Intent intent = new Intent(MainActivity.this, ServerActivity_.class);
				intent.putExtra("Device", device);
				startActivity(intent);

			}

		});
		updateList();
	}


	@Override
	protected void onDestroy() {
		// Cancelled here so the sweep and discovery stop touching the list once the activity is gone.
		refreshTimer.cancel();
		refreshTimer = null;
		deviceConnectBroadcast.stopConnectDevice();
	
		super.onDestroy();
	}

	Boolean isConnectedToAp() {
		Boolean connected;
		// The SSID is matched with contains, so surrounding quotes do not matter. On a match it is
		// stored without quotes as apSSID; otherwise the raw SSID is stored as wifiSSID.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo.getSSID().contains("EasyWeather-WIFI")) {
			String ssid = wifiInfo.getSSID().replace("\"", "");
			prefs.apSSID().put(ssid);
			connected = true;
		} else {
			connected = false;
			prefs.wifiSSID().put(wifiInfo.getSSID());
		}
		return connected;
	}

	private void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Connect Console");
		builder.setMessage("Please connect this android device to console (Easyweather-WifiXXXX) !");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_add_device:

			intent.setClass(this, SmartConfigActivity_.class);

			startActivity(intent);
			break;

		case R.id.get_conn:
			// The list request needs the phone on the console's network; canceled is reset so that
			// a reply opens the next screen.
			if (isConnectedToAp()) {
				progressBar.setVisibility(View.VISIBLE);
				canceled = false;
				requestWifiList();
			} else {
				showDialog();
			}
			break;

		default:
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The first back press while waiting only hides the progress and sets canceled; the
			// request and its timeout keep running.
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
				canceled = true;
			} else {
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	public class MySimpleArrayAdapter extends ArrayAdapter<Device> {
		private final Context context;

		public MySimpleArrayAdapter(Context context, List<Device> deviceList) {
			super(context, R.layout.item_device_list, deviceList);
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reads from the outer deviceList, the same list handed to the superclass, and reuses
			// rows through the Holder stored as the view tag.
			Device device = deviceList.get(position);

			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_device_list, null);
				holder = new Holder();
				holder.ssidTv = convertView.findViewById(R.id.tv_ssid);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.ssidTv.setText(device.deviceName);

			return convertView;
		}

		class Holder {
			TextView ssidTv;
			TextView macTv;
		}
	}

	@Override
	public void onReceiveData(byte[] receiveData) {

		// Reply layout: byte 2 command, bytes 3-4 size, then entries from index 5, each a length
		// byte, SSID bytes and a signal byte.
		int cmdIdx = 2;
		int sizeIdx = 3;
		int entryIdx = 5;
		int ssidStart = entryIdx + 1;
		int ssidLength = 0;
		if (receiveData == null || receiveData.length <= entryIdx) {
			return;
		}
		byte cmd = receiveData[cmdIdx];
		short dataSize = BinaryUtils.byteToShort(Arrays.copyOfRange(receiveData, sizeIdx, entryIdx));
		// Reads are bounded by the smaller of the declared size and the last array index.
		int limit = Math.min(dataSize, receiveData.length - 1);
		
		String ssid;
		int rssi;
		// Each reply replaces the previous list.
		ssidList.clear();

		// Each entry: length byte, SSID bytes, signal strength byte
		while (entryIdx <= limit) {
			ssidLength = receiveData[entryIdx];
			// A zero or negative length, or an entry running past limit, ends parsing. For
			// example, length 4 at index 5 gives SSID bytes 6-9, the signal at 10 and the next
			// entry at 11; the bound keeps the signal index within the array.
			if (ssidLength > 0 && ssidStart + ssidLength <= limit) {
				ssid = new String(Arrays.copyOfRange(receiveData, ssidStart, ssidStart + ssidLength));
				rssi = receiveData[ssidStart + ssidLength];
				WifiSSIDInfo wifiSSIDInfo = new WifiSSIDInfo(ssid, rssi);
				entryIdx = ssidStart + ssidLength + 1;
				ssidStart = entryIdx + 1;
				// The console's own networks are left out of the list.
				if (!ssid.contains("EasyWeather-WIFI")) {
					ssidList.add(wifiSSIDInfo);
				}

			} else {
				break;
			}

		}
	
		// The checksum is read only when its index is in range, otherwise 0.
		byte checkSum = entryIdx < receiveData.length ? receiveData[entryIdx] : 0;
		WifiSSIDComparator com = new WifiSSIDComparator();
		Collections.sort(ssidList, com);
		if (!canceled) {
			removeWifiListTimeoutCheck();
			// The handler belongs to the activity's main-thread looper, so the next screen opens
			// there even if this reply arrives on another thread.
			handler.sendEmptyMessage(MSG_SSID_RECEIVED);
		}
		Debugger.logD("Tcp <-", ssidList.toString());

	}

	@Override
	public void onSendError(int error) {

	}

}
