/*
 * Edits the upload-server account held by a connected weather device over TCP. On setup it names
 * the device from the "Device" extra and asks the device for its current settings; onReceiveData
 * parses the reply and fills the form through UI-thread helpers. Saving packs the id and password
 * into a length-prefixed payload, sends it with the write command and opens the success screen
 * without waiting for the reply. Credentials left in Globals by station registration fill the id
 * and password boxes while they are empty.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.business.Device;
import com.ixdania.weatherconnect.business.EasyWeatherPrefs_;
import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.net.TcpClient;
import com.ixdania.weatherconnect.utils.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_sever)
public class ServerActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, TcpClient.SendListener {

    @ViewById(R.id.spinner)
    Spinner spinner;
    @ViewById(R.id.et_id)
    EditText etId;
    @ViewById(R.id.et_password)
    EditText etPassword;
    @ViewById(R.id.et_station_num)
    EditText etStationNum;
    @ViewById(R.id.btn_save)
    Button btnSave;
    @ViewById(R.id.btn_cancel)
    Button btnCancel;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.ll_station_num)
    View stationNumView;
    /**
     * Holds the spinner's choices; init adds only the first name.
     */
    private List<String> serverList = new ArrayList<>();
    private String id = "";
    private String password = "";
    private String stationNum = "";
    /**
     * Sent as the last payload byte; writeServer resets it to 1 on each save.
     */
    private byte autoUpload = 1;
    private Device curDevice;

    public static final String WUNDERGROUND = "Wunderground";
    public static final String WEATHERBUG = "Weatherbug";
    public static final String WEATHERCLOUD = "Weathercloud";


    @Pref
    EasyWeatherPrefs_ prefs;

    @AfterViews
    public void init() {
        // The extra must be present, because its IP is the target of every send.
        curDevice = (Device) getIntent().getSerializableExtra("Device");
        tvTitle.setText(curDevice.deviceName);
        serverList.add(WUNDERGROUND);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, serverList);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // The read request goes out before the Globals values are copied below. Its reply arrives
        // later through onReceiveData and replaces them if it carries at least 2 characters.
        readServer();

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        spinner.setOnItemSelectedListener(this);
        Globals g = Globals.getInstance();
        // Fills only empty fields, so text already present wins.
        if (g.getSid() != null && etId.getText().toString().equals("")) {
            etId.setText(g.getSid());
        }
        if (g.getPwd() != null && etPassword.getText().toString().equals("")) {
            etPassword.setText(g.getPwd());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                id = etId.getText().toString();
                password = etPassword.getText().toString();
                stationNum = etStationNum.getText().toString();
                // Navigation below does not wait for the device's result.
                writeServer();
                successNav();
                break;

            case R.id.btn_cancel:
                finish();
                break;

            default:
                break;
        }
    }

    public void readServer() {
        readWunderground();
    }

    /**
     * Layout is id length byte, id bytes, password length byte, password bytes, autoUpload. For id
     * "AB12" and password "xyz" the array is 1+4+1+3+1 = 10 bytes: 4, A, B, 1, 2, 3, x, y, z, 1.
     * Lengths come from getBytes in the platform default charset, and each is stored in one byte,
     * so only its low 8 bits remain.
     */
    public void writeServer() {
        autoUpload = 1;
        byte[] data;

        int idLen = id.getBytes().length;
        int pwdLen = password.getBytes().length;
        int numLen = stationNum.length();

        data = new byte[1 + idLen + 1 + pwdLen + 1];
        int index = 0;
        data[index++] = (byte) idLen;
        System.arraycopy(id.getBytes(), 0, data, index, idLen);

        index += idLen;
        data[index++] = (byte) pwdLen;
        System.arraycopy(password.getBytes(), 0, data, index, pwdLen);
        index += pwdLen;
        data[index] = autoUpload;

        writeWunderground(data);
    }

    // Device -> Phone, 0x20, 只需发送命令码即可
    public void readWunderground() {
        TcpClient.getInstance().send(curDevice.IP, MainActivity.Port, Constants.CMD_READ_WUNDERGROUND, null, false, this);
    }

    // Phone -> Device, 0x21, format: size + id + size + pwd + autoUpload
    public void writeWunderground(byte[] data) {
        TcpClient.getInstance().send(curDevice.IP, MainActivity.Port, Constants.CMD_WRITE_WUNDERGROUND, data, false, this);
    }

    /**
     * AndroidAnnotations runs these on the UI thread, so onReceiveData can call them from whatever
     * thread TcpClient delivers on.
     */
    @UiThread
    void updateText(EditText et, String text) {
        et.setText(text);
    }

    @UiThread
    void updateCheck(int autoUpload) {
    }

    @UiThread
    void showToast(int result) {
        // A result byte of 0 means success; any other value, negatives included, is reported as
        // failure.
        if (result == 0)
            Toast.makeText(this, "Set Success.", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, "Set failed!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceiveData(byte[] receiveData) {
        byte sid;
        byte[] data;
        if (!hasBytes(receiveData, 0, 3)) {
            return;
        }
        int index = 2; // skip SYB
        byte cmd = receiveData[index++];

        // responses to set commands only carry a result code
        if (cmd == Constants.CMD_WRITE_WUNDERGROUND
                || cmd == Constants.CMD_WRITE_WEATHERBUG
                || cmd == Constants.CMD_WRITE_WEATHERCLOUD) {
            // A write reply needs two more bytes: the device id, then the result code.
            if (!hasBytes(receiveData, index, 2)) {
                return;
            }
            sid = receiveData[index++];
            byte result = receiveData[index++];
            showToast(result);
            return;
        }

        // Read replies hold sid, idSize, id, pwdSize, pwd, a size-prefixed station number only for
        // CMD_READ_WEATHERBUG, then autoUpload and an upload status byte.
        if (!hasBytes(receiveData, index, 2)) {
            return;
        }
        sid = receiveData[index++];

        // Size bytes are signed, so a size above 127 reads as negative and hasBytes rejects it.
        byte idSize = receiveData[index++];
        if (!hasBytes(receiveData, index, idSize)) {
            return;
        }
        data = Arrays.copyOfRange(receiveData, index, index + idSize);
        String currentId = new String(data);
        // Only values of at least 2 characters overwrite the field, so a 0- or 1-character id
        // keeps what the user or Globals put there.
        if (currentId != null && currentId.length() > 1)
            updateText(etId, currentId);
        index += idSize;

        if (!hasBytes(receiveData, index, 1)) {
            return;
        }
        byte pwdSize = receiveData[index++];
        if (!hasBytes(receiveData, index, pwdSize)) {
            return;
        }
        data = Arrays.copyOfRange(receiveData, index, index + pwdSize);
        String currentPwd = new String(data);
        if (currentPwd != null && currentPwd.length() > 1)
            updateText(etPassword, currentPwd);
        index += pwdSize;

        if (cmd == Constants.CMD_READ_WEATHERBUG) {
            if (!hasBytes(receiveData, index, 1)) {
                return;
            }
            byte stationNumSize = receiveData[index++];
            if (!hasBytes(receiveData, index, stationNumSize)) {
                return;
            }
            data = Arrays.copyOfRange(receiveData, index, index + stationNumSize);
            String currentStationNum = new String(data);
            updateText(etStationNum, currentStationNum);
            index += stationNumSize;
        }

        // Two trailing bytes are required: autoUpload, which goes to updateCheck, then the upload
        // status.
        if (!hasBytes(receiveData, index, 2)) {
            return;
        }
        byte autoUpload = receiveData[index++];
        updateCheck(autoUpload);

        byte isUploadOK = receiveData[index++];
    }

    // true if buf holds count bytes starting at index
    private static boolean hasBytes(byte[] buf, int index, int count) {
        // Written as index <= buf.length - count so the sum cannot overflow. With a 10-byte
        // buffer, index 8 and count 2 pass, while index 9 fails.
        return buf != null && count >= 0 && index >= 0 && index <= buf.length - count;
    }

    @Override
    public void onSendError(int error) {
    }

    /**
     * The chosen position is not consulted: item is always WUNDERGROUND, so every selection
     * re-sends the read request and hides the station-number row.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        String item = WUNDERGROUND;
        readServer();

        if (WEATHERBUG.equals(item)) {
            stationNumView.setVisibility(View.VISIBLE);
        } else {
            stationNumView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Description: Method to go to success activity
     */
    public void successNav() {
        // Finishing removes this form from the back stack.
        Intent intent = new Intent(this, ServerSuccessActivity.class);
        startActivity(intent);
        finish();
    }

}
