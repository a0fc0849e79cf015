/*
 * Collects a router SSID and password, packs them into a length-prefixed payload and sends it over
 * TCP to the device address that Constants builds from "ap" and its default IP. It then opens a
 * success or a failure screen based on the device's reply. The router name starts from the list
 * passed in the intent, preferring the entry saved in preferences, and the user can change it by
 * picking from a list screen. Replies, send errors, a delayed handler message and a one-shot
 * connectivity receiver all end in connectedSuccess or connectedFailed. A cancel flag set on back
 * press stops late replies from opening either screen. Broadcast packets are parsed for the
 * device's IP, port and access-point SSID, and those values are saved.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.business.EasyWeatherPrefs_;
import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.business.WifiSSIDInfo;
import com.ixdania.weatherconnect.link.DeviceConnectBroadcast;
import com.ixdania.weatherconnect.net.TcpClient;
import com.ixdania.weatherconnect.utils.BinaryUtils;
import com.ixdania.weatherconnect.utils.Debugger;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * AndroidAnnotations injects the annotated views, the preference wrapper and the WifiManager, and
 * runs init once the layout's views are bound.
 */
@EActivity(R.layout.activity_add_wifi)
public class AddWifiActivity extends Activity implements View.OnClickListener, TcpClient.SendListener, DeviceConnectBroadcast.BroadcastListener {
    @ViewById(R.id.tv_router)
    TextView tvRouter;
    @ViewById(R.id.btn_add)
    Button btnAdd;
    @ViewById(R.id.check_show_pwd)
    CheckBox checkShowPwd;
    @ViewById(R.id.et_password)
    EditText etPassword;
    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.ll_console)
    View vConsole;
    @ViewById(R.id.progressBar)
    ProgressBar progressBar;
    @Pref
    EasyWeatherPrefs_ prefs;
    @SystemService
    WifiManager wifiManager;
    public static final String KEY_SSID = "ssid";
    public static final String KEY_WIFI_SSID = "wifi_ssid";
    /*连接路由器参数*/
    private List<WifiSSIDInfo> ssidList = new ArrayList<>();
    /**
     * Both values are captured only when the add button is clicked, and retry resends them
     * unchanged.
     */
    private String chosenSsid = "";
    private String password = "";
    /**
     * Set on back press and cleared on each add click; while it is true, replies and send errors
     * open no result screen.
     */
    private Boolean cancelAdding = false;
    /**
     * Static, so every instance of this activity shares one count; it is reset to zero on each add
     * click and raised by retry.
     */
    private static int retryTimes = 0;

    /*网络变化时检查是否已连接到所选的WIFI*/
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d("mark", "网络状态已经改变");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    info.getTypeName();
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getSSID usually returns the name wrapped in quotes, so a containment test is
                    // used instead of equality; for example "\"Home\"" contains Home, and so does
                    // any SSID that includes that name.
                    if (wifiInfo.getSSID().contains(chosenSsid)) {
                        connectedSuccess();
                    } else {
                        connectedFailed();
                    }
                    Log.d("mark", "当前网络名称：" + wifiInfo.getSSID());
                } else {
                    connectedFailed();
                    Log.d("mark", "没有可用网络");
                }
                unregisterReceiver(mReceiver);
            }
        }
    };

    private static final int MSG_WHAT_BASE = 0x100;
    private static final int MSG_WHAT_CONNECTED_TIMEOUT = MSG_WHAT_BASE + 1;
    /**
     * Gives the timeout message 30 seconds.
     */
    private static final int MSG_DELAY_CONNECTED_TIMEOUT = 30 * 1000;
    private MyHandler handler = new MyHandler(this);

    /**
     * The handler is static and holds only a weak reference, so a pending delayed message does not
     * keep a destroyed activity alive; the timeout reports failure only if the activity still
     * exists and is not finishing.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AddWifiActivity> mActivity;

        public MyHandler(AddWifiActivity activity) {
            this.mActivity = new WeakReference<AddWifiActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_CONNECTED_TIMEOUT:
                    if (mActivity.get() != null && !mActivity.get().isFinishing()) {
                        mActivity.get().connectedFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void retry() {
        Debugger.logD("Retry..", "Retry..");
        retryTimes++;
        addWifi();
    }


    @AfterViews
    void init() {
        // Unchecked cast of the serialized extra; if the extra is absent, the list is null and the
        // router label keeps its layout text.
        ssidList = (List<WifiSSIDInfo>) getIntent().getSerializableExtra(MainActivity.KEY_SSID_LIST);
        ivBack.setOnClickListener(this);
        if (ssidList != null && !ssidList.isEmpty()) {
            WifiSSIDInfo wifiSSID = ssidList.get(0);
            String prefsSSID = prefs.wifiSSID().get();
            // The saved SSID is stored with surrounding quotes, so each name is quoted before the
            // comparison. With no match the first entry is shown; with several matches the last
            // one wins.
            for (int i = 0; i < ssidList.size(); i++) {
                String cursorSSID = "\"" + ssidList.get(i).getSsid() + "\"";
                if (cursorSSID.equals(prefsSSID)) {
                    wifiSSID = ssidList.get(i);
                }
            }
            tvRouter.setText(wifiSSID.getSsid());
        }
        vConsole.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        tvRouter.setOnClickListener(this);
        etPassword.setOnClickListener(this);
        checkShowPwd.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
    }

    @CheckedChange(R.id.check_show_pwd)
    void checkShowPwdChanged(CheckBox radio, boolean isChecked) {
        // When checked, the password is shown as plain text; when unchecked, it is masked.
        if (radio.isChecked()) {
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    @Override
    public void onBackPressed() {
        // The flag is set before finishing so that any reply or send error arriving afterwards is
        // dropped.
        cancelAdding = true;
        finish();
        super.onBackPressed();
    }

    public static final int REQUEST_BASE_CODE = 0x1000;
    public static final int REQUEST_SELECT_WIFI = REQUEST_BASE_CODE + 1;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_router:
                // The picker gets the same list, and the chosen name comes back through
                // onSelectWifiResult under KEY_WIFI_SSID.
                intent.putExtra(MainActivity.KEY_SSID_LIST, (Serializable) ssidList);
                intent.setClass(this, WifiListActivity_.class);
                startActivityForResult(intent, REQUEST_SELECT_WIFI);
                break;
            case R.id.btn_add:
                // The SSID is read from the label, not from the list, so it reflects whatever the
                // picker last set.
                chosenSsid = tvRouter.getText().toString();
                password = etPassword.getText().toString();
                retryTimes = 0;
                cancelAdding = false;
                // The send runs asynchronously. The device's reply, or the failure to reach it, opens
                // the success or the failure screen.
                addWifi();
                break;
            default:
                break;
        }
    }

    void addWifi() {
        // Writes 0 to the wifiSetup preference before every send, including retries.
        prefs.wifiSetup().put(0);
        // An empty password is replaced with a fixed default, so the payload's password field is
        // never empty.
        if (TextUtils.isEmpty(password)) {
            password = "dtston2016v587";
        }
        // getBytes uses the platform default charset, so lengths are counted in bytes, not
        // characters; non-ASCII names take more than one byte per character.
        byte[] ssid = chosenSsid.getBytes();
        int ssidLen = ssid.length;
        int pwdLen = password.getBytes().length;

        // The layout is [ssid length][ssid bytes][password length][password bytes]; for example,
        // "Home" with "abc12345" gives 1+4+1+8 = 14 bytes: 4, H, o, m, e, 8, then the eight
        // password bytes.
        byte[] data = new byte[1 + ssidLen + 1 + pwdLen];

        // Each length takes one byte, and the cast keeps only the low 8 bits: 200 is stored as
        // 0xC8 (-56) and 300 as 44.
        data[0] = (byte) ssidLen;
        System.arraycopy(chosenSsid.getBytes(), 0, data, 1, ssidLen);
        data[1 + ssidLen] = (byte) pwdLen;
        System.arraycopy(password.getBytes(), 0, data, 1 + ssidLen + 1, pwdLen);
        // The reply and any error come back through this activity's SendListener callbacks.
        TcpClient.getInstance().send(Constants.address("ap", Constants.DEFAULT_IP), Constants.TCP_DEFAUL_PORT, Constants.CMD_WRITE_SSID, data, true, this);
    }

    @OnActivityResult(REQUEST_SELECT_WIFI)
    void onSelectWifiResult(int resultCode, Intent data) {
        // A cancelled picker leaves the label unchanged.
        if (resultCode == RESULT_OK) {
            String ssid = data.getStringExtra(KEY_WIFI_SSID);
            tvRouter.setText(ssid);
        }
    }

    /**
     * The annotation runs this on the UI thread, so callers on any thread can use it.
     */
    @UiThread
    void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        vConsole.setVisibility(View.VISIBLE);
    }

    /**
     * Removing the old message first keeps only one timeout queued; if it is not removed within 30
     * seconds, the handler calls connectedFailed.
     */
    private void startConnectTimeoutCheck() {
        handler.removeMessages(MSG_WHAT_CONNECTED_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_WHAT_CONNECTED_TIMEOUT, MSG_DELAY_CONNECTED_TIMEOUT);
    }

    private void removeConnectTimeoutCheck() {
        handler.removeMessages(MSG_WHAT_CONNECTED_TIMEOUT);
    }

    /**
     * Cancels the timeout, opens the success screen and finishes this activity.
     */
    public void connectedSuccess() {
        removeConnectTimeoutCheck();
        Intent intent = new Intent(AddWifiActivity.this, AddSuccedActivity_.class);
        startActivity(intent);
        finish();
        hideProgressBar();

    }

    /**
     * Unlike the success path, this does not finish the activity, so backing out of the failure
     * screen returns here with the entered values.
     */
    public void connectedFailed() {
        removeConnectTimeoutCheck();
        Intent intent = new Intent();
        intent.setClass(AddWifiActivity.this, AddFailedActivity_.class);
        startActivity(intent);


        hideProgressBar();
    }

    @Override
    public void onReceiveBroadcast(byte[] receiveData) {
        // The 18-byte minimum covers everything up to the SSID-length byte at index 17.
        if (receiveData == null || receiveData.length < 18) {
            return;
        }
        // Offsets: [2] command, [3..4] body length, [5..10] six-byte id, [11..14] IPv4 address,
        // [15..16] port, [17] SSID length, then the SSID and a checksum byte.
        int cursor = 2;
        byte cmd = receiveData[cursor++];
        // With two cursor++ in one expression the range is [3,5), meaning bytes 3 and 4, and the
        // cursor ends at 5.
        int bodyContentLen = BinaryUtils.byteToShort(Arrays.copyOfRange(receiveData, cursor++, cursor++ + 1));
        String id = BinaryUtils.bytesToHexString(Arrays.copyOfRange(receiveData, cursor, cursor + 6));
        cursor += 6;
        String ipStr;
        String hex;
        Integer octet1, octet2, octet3, octet4;

        // Masking with 0xFF gives an unsigned 0–255 value, and the hex round trip returns the same
        // number; for example, byte 0xC0 becomes "c0", which becomes 192.
        hex = Integer.toHexString(receiveData[cursor] & 0xFF);
        octet1 = Integer.valueOf(hex, 16);
        hex = Integer.toHexString(receiveData[cursor + 1] & 0xFF);
        octet2 = Integer.valueOf(hex, 16);
        hex = Integer.toHexString(receiveData[cursor + 2] & 0xFF);
        octet3 = Integer.valueOf(hex, 16);
        hex = Integer.toHexString(receiveData[cursor + 3] & 0xFF);
        octet4 = Integer.valueOf(hex, 16);
        ipStr = octet1 + "." + octet2 + "." + octet3 + "." + octet4;
        // The IP is kept both in the static MainActivity.Ip and in preferences.
        MainActivity.Ip = ipStr;
        // 保存设备IP
        prefs.IP().put(ipStr);

        cursor += 4;
        String portStr1;
        String portStr2;

        // 端口高字节、低字节（低字节补足两位十六进制）
        portStr1 = Integer.toHexString(receiveData[cursor++] & 0xFF);
        // The high byte is left unpadded and the low byte is padded to two digits, so the
        // concatenation forms the 16-bit value: 0x1F,0x90 gives "1f"+"90", which is 8080;
        // 0x00,0x05 gives "0"+"05", which is 5.
        portStr2 = String.format("%02x", receiveData[cursor++] & 0xFF);

        Integer port = Integer.valueOf(portStr1 + portStr2, 16);
        // The IP and port are stored before the SSID-length check below, so a packet that fails
        // that check still updates them.
        MainActivity.Port = port;

        // SSID长度
        int ssidlen = receiveData[cursor++];
        // A signed byte turns lengths 128–255 negative, and they are rejected here. The SSID and
        // the checksum byte after it must both fit: a length of 4 needs at least 23 bytes (SSID at
        // 18–21, checksum at 22).
        if (ssidlen < 0 || cursor + ssidlen >= receiveData.length) {
            return;
        }
        // SSID名称
        byte[] ssidbyte = Arrays.copyOfRange(receiveData, cursor, cursor + ssidlen );
        // Decoded with the platform default charset.
        String ssid = new String(ssidbyte);
        // 保存SSID
        prefs.apSSID().put(ssid);
        // 校验和
        byte checkByte = receiveData[cursor + ssidlen];
    }

    @Override
    public void onReceiveData(byte[] receiveData) {
        // Seven bytes cover [2] command, [3..4] body length, [5] result and [6] checksum.
        if (receiveData == null || receiveData.length < 7) {
            return;
        }
        int cursor = 2;
        byte cmd = receiveData[cursor++];
        int bodyContentLen = BinaryUtils.byteToShort(Arrays.copyOfRange(receiveData, cursor++, cursor++ + 1));
        byte result = receiveData[cursor++];
        byte checksum = receiveData[cursor++];
        if (!cancelAdding) {
            // A result byte of 0 opens the success screen; any other value opens the failure
            // screen.
            if (result == 0) {
                connectedSuccess();
            } else {
                connectedFailed();
            }
        }
        Debugger.logD("Tcp <-", new String(receiveData));
    }

    @Override
    public void onSendError(final int errorType) {
        // Any send failure opens the failure screen unless the user has cancelled; errorType is
        // not inspected.
        if (!cancelAdding) {
            connectedFailed();
        }
    }
}
