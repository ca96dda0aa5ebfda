/*
 * Writes debug lines with android.util.Log, under a given tag or the fixed class tag. logMessage
 * and d behave the same, and String.valueOf keeps a null message from failing.
 */
package com.jalnoren.utils;

import android.util.Log;

/**
 * Debug log of the plugins (android.util.Log).
 */
public class LogUtil {

    private static final String TAG = "jalnoren";

    public static void logWithTag(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logMessage(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
