/*
 * Sorting a list of WifiSSIDInfo with this puts the strongest signal first; equal strengths
 * compare as 0, so a stable sort keeps their order.
 */
package com.ixdania.weatherconnect.business;

import java.util.Comparator;

/**
 * Orders networks by descending signal strength.
 */
public class WifiSSIDComparator implements Comparator<WifiSSIDInfo> {

    @Override
    public int compare(WifiSSIDInfo lh, WifiSSIDInfo rh) {

        return ((lh.getStrength() < rh.getStrength()) ? 1 : ((lh.getStrength() > rh.getStrength()) ? -1 : 0));
    }
}
