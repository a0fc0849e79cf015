/*
 * Holds one discovered device's name, MAC, IP and a response counter; equality and hash use only
 * the MAC, so sets and maps keep one entry per device.
 */
package com.ixdania.weatherconnect.business;

import java.io.Serializable;

public class Device implements Serializable {

    public String deviceName;
    public String mac;
    public String IP;
    public int response = 0;

    // devices are identified by their MAC address
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device rhObj = (Device)o;
        return mac.equals(rhObj.mac);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }
}
