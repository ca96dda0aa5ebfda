/*
 * Reads the active network from ConnectivityManager on every call. It reports whether the network
 * is connected, whether it is Wi-Fi, and a generation label taken from the mobile subtype. Nothing
 * is cached, so a network change shows on the next call. The deprecated NetworkInfo API is used
 * throughout, hence the suppressed warnings.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.jalnoren.app.App;

/**
 * The network the device is on (ConnectivityManager).
 */
@SuppressWarnings("deprecation")
public class NetUtil {

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // A network can be active without being connected, for example while it connects; only a
        // connected one counts.
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return "WIFI", "2G", "3G" or "4G"; "" when offline or unknown
     */
    public static String getNetType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Ethernet, Bluetooth and other non-mobile types give "", the same as offline.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        // The subtype maps to a generation through this fixed list. Any subtype not listed,
        // including newer ones, falls to the default and gives "".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "";
        }
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network instead of throwing.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
