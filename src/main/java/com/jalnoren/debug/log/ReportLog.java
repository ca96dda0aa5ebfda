/*
 * Writes each message as one info line; String.valueOf logs a null message as the text null.
 */
package com.jalnoren.debug.log;

import android.util.Log;

/**
 * Debug log of what the ad server answered (android.util.Log, tag "ReportLog").
 */
public class ReportLog {

    public static void write(String message) {
        Log.i("ReportLog", String.valueOf(message));
    }
}
