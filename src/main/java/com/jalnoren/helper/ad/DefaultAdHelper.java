/*
 * Logs the arguments of a default ad display, or the no-data case, as one info line each; nothing
 * is drawn and no state is kept.
 */
package com.jalnoren.helper.ad;

import android.util.Log;

/**
 * Stand-in for the game-engine bridge that shows the default ad: the engine is not part of this
 * code, so each call writes what it would show to the log (tag "DefaultAdHelper").
 */
public class DefaultAdHelper {

    private static final String TAG = "DefaultAdHelper";

    public static void show(String image, String openUrl, String appKey, String appName, String message,
                            int showType, int position) {
        // Concatenation prints null arguments as null and the two ints as decimal numbers.
        Log.i(TAG, "show image=" + image + " openUrl=" + openUrl + " appKey=" + appKey + " appName=" + appName
                + " message=" + message + " showType=" + showType + " position=" + position);
    }

    public static void showNoData() {
        Log.i(TAG, "showNoData");
    }
}
