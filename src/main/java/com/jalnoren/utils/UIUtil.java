/*
 * Gathers device and screen values through App's context, each read fresh on every call. The
 * identifier getters turn null results into "", and the IMEI and MAC getters also turn any thrown
 * exception into "".
 */
package com.jalnoren.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalnoren.app.App;

/**
 * Device and screen facts, from Android's APIs. Values the app may not read (IMEI, MAC) are "".
 */
public class UIUtil {

    /**
     * @return 1 on a phone, 2 on a tablet (smallest screen width of 600dp or more)
     */
    public static int getPlatformCode() {
        // Example: a phone reporting 411dp gets 1, a tablet at 800dp gets 2, and exactly 600dp
        // already counts as a tablet.
        return App.get().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenWidth() {
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return App.get().getResources().getDisplayMetrics().heightPixels;
    }

    @SuppressWarnings("deprecation")
    public static String getImei() {
        try {
            // Reading the device id needs the phone-state permission; without it the call throws a
            // SecurityException, and the catch answers "" instead.
            TelephonyManager tm = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress() {
        try {
            WifiManager wm = (WifiManager) App.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo can return null; the NullPointerException that follows is caught
            // below, so that case also answers "".
            String mac = wm == null ? null : wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * @return the SIM operator code (MCC and MNC, e.g. "46000"), or ""
     */
    public static String getSimOperator(Context context) {
        // Unlike the getters above, this one uses the caller's context and has no catch, so an
        // exception from the service reaches the caller.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }
}
