/*
 * Reads one value from Settings.Secure through the given context's content resolver. The null
 * check means callers never need a null test.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Device identity for the sign-in service.
 */
public class DeviceUtil {

    /** The device id: Android's ANDROID_ID, or "" where the system has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
