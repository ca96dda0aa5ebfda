/*
 * Stateless static helpers. Those without a Context argument reach the application through
 * App.get(), so App must already be set up. Network checks read the active ConnectivityManager
 * network, and sizes come from the app resources' DisplayMetrics.
 */
package com.jalnoren.plugin.parentcenter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.utils.UrlUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers of the parent-center screens: network state, screen size, units, video time, image
 * URLs and phone numbers.
 */
public class ParentCenterUtils {

    /**
     * Anchored at both ends, so the whole string must be 1, a digit from 3 to 9, then nine more
     * digits. A leading "+" or a country prefix fails.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /** True when a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is not WiFi (mobile data): playing or downloading then
     * costs data, so the callers ask the user first.
     */
    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork(App.get());
        // Returns false with no connection, on WiFi, or when there is no ConnectivityManager. Any
        // other connected type, mobile or ethernet, returns true.
        return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static int getScreenWidth() {
        return App.get().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return App.get().getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at 1.5 density is 4.5 + 0.5 = 5.0,
        // giving 5.
        return (int) (dp * App.get().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A duration in seconds as "mm:ss", e.g. "95" gives "01:35". A value that is already a time
     * ("01:35") or not a number is shown as it is.
     */
    public static String formatVideoTime(String seconds) {
        if (TextUtils.isEmpty(seconds) || seconds.contains(":")) {
            return seconds;
        }
        try {
            // trim lets " 95 " parse. 95 gives 95 / 60 = 1 and 95 % 60 = 35, so "01:35". 3600
            // gives "60:00", because minutes never roll over into hours.
            int total = Integer.parseInt(seconds.trim());
            return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    /** A full image URL: a path the server gives relative to the picture host gets that host. */
    public static String getImageUrl(String img) {
        if (TextUtils.isEmpty(img) || img.startsWith("http://") || img.startsWith("https://")) {
            return img;
        }
        // One leading slash is dropped, so "/a/b.png" and "a/b.png" give the same URL.
        return UrlUtils.getPicHost() + (img.startsWith("/") ? img.substring(1) : img);
    }

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
