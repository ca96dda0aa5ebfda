/*
 * Reads the THIRD_AD flag from App's manifest meta-data on every call, defaulting to shown.
 */
package com.jalnoren.utils;

import com.jalnoren.app.App;

/**
 * Whether third-party ads may be shown: the manifest meta-data THIRD_AD (on when missing).
 */
public class ThirdAdSwitch {

    public static boolean isOpen() {
        return App.get().metaData.getBoolean("THIRD_AD", true);
    }
}
