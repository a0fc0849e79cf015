/*
 * Declares app-wide shared preferences for the Wi-Fi SSID, access-point SSID, a setup value and an
 * IP; AndroidAnnotations generates the accessor class, with empty strings and 0 as defaults.
 */
package com.ixdania.weatherconnect.business;

import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface EasyWeatherPrefs {

    @DefaultString("")
    String wifiSSID();

    @DefaultString("")
    String apSSID();

    @DefaultInt(0)
    int wifiSetup();

    @DefaultString("")
    String IP();

}
