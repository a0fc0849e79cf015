package com.ixdania.weatherconnect.business;

import java.io.Serializable;

/**
 * A network that the console sees, with its signal strength.
 */
public class WifiSSIDInfo implements Serializable {
    private String ssid;
    private int strength;

    public WifiSSIDInfo(String ssid, int strength) {
        this.ssid = ssid;
        this.strength = strength;
    }

    public String getSsid() {
        return ssid;
    }

    public int getStrength() {
        return strength;
    }
}
