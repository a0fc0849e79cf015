/*
 * Shows the networks handed over in an intent as a plain list of SSIDs and returns the tapped one
 * to the caller as an activity result.
 */
package com.ixdania.weatherconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixdania.weatherconnect.R;
import com.ixdania.weatherconnect.business.WifiSSIDInfo;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * Lists the networks of the "ssid_list" extra; a tap returns the chosen SSID under
 * AddWifiActivity.KEY_WIFI_SSID.
 */
@EActivity(R.layout.activity_wifi_list)
public class WifiListActivity extends Activity {

    @ViewById(R.id.lv_wifi)
    ListView wifiLv;

    @AfterViews
    void init() {
        List<String> ssids = new ArrayList<>();
        // The extra holds WifiSSIDInfo objects in the order sent; without it the list is simply
        // empty.
        List<WifiSSIDInfo> ssidList = (List<WifiSSIDInfo>) getIntent().getSerializableExtra(MainActivity.KEY_SSID_LIST);
        if (ssidList != null) {
            for (WifiSSIDInfo info : ssidList) {
                ssids.add(info.getSsid());
            }
        }
        // The adapter's items are the SSID strings, so @ItemClick hands wifiClicked the tapped
        // String.
        wifiLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ssids));
    }

    @ItemClick(R.id.lv_wifi)
    void wifiClicked(String ssid) {
        // ConsoleJobsTest passes this result code and intent back to AddWifiActivity through
        // receiveResult.
        Intent data = new Intent();
        data.putExtra(AddWifiActivity.KEY_WIFI_SSID, ssid);
        setResult(RESULT_OK, data);
        finish();
    }
}
