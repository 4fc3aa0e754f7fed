package com.lorranix.hlstv;

import android.app.Application;

import com.lorranix.hlstv.settings.AppPrefs;

import java.util.Locale;

/**
 * The application named in the manifest. Its locale is the language asked of the provider, and
 * the settings are initialized before any activity runs.
 */
public class HlsIptvApplication extends Application {

    public static Locale locale;
    private static HlsIptvApplication instance;

    public static HlsIptvApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        locale = getResources().getConfiguration().locale;
        AppPrefs.init(this);
    }
}
