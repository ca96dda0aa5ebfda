/*
 * Stores string settings in the private preferences file "jalnoren_settings", kept apart from the
 * ad plugin's "ad_config", through the one shared instance; writes are applied asynchronously and
 * reads see them at once.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoren.app.App;

/**
 * Description : 本地设置（SharedPreferences）的读写
 */
public class SpUtil {

    public static final SpUtil instance = new SpUtil();

    private static final String NAME = "jalnoren_settings";

    private SpUtil() {
    }

    private SharedPreferences prefs() {
        return App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String get(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
