/*
 * Logs the requested rest type as one info line; the type string is passed through unchecked, so
 * any value is accepted.
 */
package com.jalnoren.interop.bridge;

import android.util.Log;

/**
 * Stand-in for the game-engine bridge call that shows an alarm (rest type "1" morning, "2" evening,
 * "3" noon, "4" sitting too long): the engine is not part of this code, so this only logs what it would show.
 */
public class ShowAlarmCall {

    public static final String TAG = "ShowAlarmCall";

    public static void call(String restType) {
        Log.i(TAG, "show alarm " + restType);
    }
}
