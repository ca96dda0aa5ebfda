/*
 * Stores a string under a key in one private preferences file. apply writes in the background, so
 * the call returns before the value reaches disk.
 */
package com.jalnoren.storage.sp;

import android.content.Context;

import com.jalnoren.app.App;

/**
 * Values kept across starts, in SharedPreferences.
 */
public class SpUtils {

    private static final String NAME = "jalnoren_sp";

    public static void putValue(String key, String value) {
        App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
