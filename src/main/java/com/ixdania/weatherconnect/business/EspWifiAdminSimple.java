package com.ixdania.weatherconnect.business;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi that the phone is on.
 */
public class EspWifiAdminSimple {
    private final WifiManager wifiManager;

    public EspWifiAdminSimple(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID without the quotes that WifiInfo puts around it.
     */
    public String getWifiConnectedSsid() {
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    public String getWifiConnectedBssid() {
        return wifiManager.getConnectionInfo().getBSSID();
    }
}
