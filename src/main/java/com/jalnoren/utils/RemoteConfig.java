/*
 * Reads and writes strings in the private preferences file "ad_config", reopening it through App
 * on every call; a write updates memory at once, while apply() saves it to disk in the background.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoren.app.App;

/**
 * The ad plugin's key/value store (SharedPreferences): package stamps, saved ad lists,
 * blacklists and show marks.
 */
public class RemoteConfig {

    private static final String NAME = "ad_config";

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
