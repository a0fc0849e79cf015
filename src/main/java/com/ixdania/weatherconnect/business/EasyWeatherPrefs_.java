package com.ixdania.weatherconnect.business;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Typed access to the EasyWeatherPrefs file; key names and defaults here must match the
 * annotations on EasyWeatherPrefs.
 */
public final class EasyWeatherPrefs_
    extends SharedPreferencesHelper
{

    public EasyWeatherPrefs_(Context context) {
        // Mode 0 is MODE_PRIVATE; renaming the file would leave previously saved values unread.
        super(context.getSharedPreferences("EasyWeatherPrefs", 0));
    }

    /**
     * Returns a fresh editor on each call; chain several setters on one editor, then apply it.
     */
    public EasyWeatherPrefsEditor_ edit() {
        return new EasyWeatherPrefsEditor_(getSharedPreferences());
    }

    /**
     * An unset key reads back as the default given here.
     */
    public StringPrefField wifiSSID() {
        return stringField("wifiSSID", "");
    }

    public StringPrefField apSSID() {
        return stringField("apSSID", "");
    }

    public IntPrefField wifiSetup() {
        return intField("wifiSetup", 0);
    }

    public StringPrefField IP() {
        return stringField("IP", "");
    }

    public static final class EasyWeatherPrefsEditor_
        extends EditorHelper<EasyWeatherPrefsEditor_>
    {

        EasyWeatherPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<EasyWeatherPrefsEditor_> wifiSSID() {
            return stringField("wifiSSID");
        }

        public StringPrefEditorField<EasyWeatherPrefsEditor_> apSSID() {
            return stringField("apSSID");
        }

        public IntPrefEditorField<EasyWeatherPrefsEditor_> wifiSetup() {
            return intField("wifiSetup");
        }

        public StringPrefEditorField<EasyWeatherPrefsEditor_> IP() {
            return stringField("IP");
        }

    }

}
