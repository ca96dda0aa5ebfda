/*
 * Logs one fixed info line per call; it takes no arguments and keeps no state.
 */
package com.jalnoren.interop.bridge;

import android.util.Log;

/**
 * Stand-in for the game-engine bridge call that shows the rest screen: the engine is not part of
 * this code, so this only logs what it would show.
 */
public class ShowRestCall {

    public static final String TAG = "ShowRestCall";

    public static void call() {
        Log.i(TAG, "show rest screen");
    }
}
