/*
 * Wraps PackageManager lookups and activity starts for other apps, keyed by package name.
 * isDownloaded, installApp and downloadApp all find the package file through apkFile, so that path
 * is the shared contract with whatever writes the file. Every start goes through one helper, which
 * adds the new-task flag and logs a failure instead of throwing.
 */
package com.jalnoren.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.app.App;
import com.jalnoren.app.AppPaths;

import java.io.File;

/**
 * Apps on the device (PackageManager): installed or not, open, install a downloaded package. A
 * downloaded package of an app is the file sdRoot/apk/&lt;app key&gt;.apk.
 */
public class AppInstallUtils {

    public static boolean isInstalled(String appKey) {
        // An empty or null key counts as not installed without asking PackageManager.
        if (TextUtils.isEmpty(appKey)) {
            return false;
        }
        try {
            // Flag 0 asks for the bare package info; only whether the lookup throws matters.
            App.get().getPackageManager().getPackageInfo(appKey, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return this app's name
     */
    public static String getAppName() {
        return String.valueOf(App.get().getApplicationInfo().loadLabel(App.get().getPackageManager()));
    }

    public static boolean isDownloaded(String appKey) {
        // The key is checked first, so no nameless .apk path is tested. A folder at the path does
        // not count.
        return !TextUtils.isEmpty(appKey) && apkFile(appKey).isFile();
    }

    /**
     * Starts the install of the app's downloaded package, and reports it with the stat param.
     */
    public static void installApp(String appKey, String statParam) {
        // Without a file there is nothing to install, and no event is sent.
        if (!isDownloaded(appKey)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package MIME type routes this file URI to the system installer.
        intent.setDataAndType(Uri.fromFile(apkFile(appKey)), "application/vnd.android.package-archive");
        startActivity(intent);
        // The event is sent once the start is attempted, even when startActivity caught a failure.
        AnalyticsManager.getInstance().sendEventWithValue("APP_INSTALL", statParam);
    }

    /**
     * Gets the app: installs its downloaded package, or opens its page in the app store when there
     * is none.
     */
    public static void downloadApp(String appKey) {
        if (isDownloaded(appKey)) {
            // A null stat param is reported on this path.
            installApp(appKey, null);
        } else {
            // With no file this opens the store page, regardless of the channel-jump switch.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appKey)));
        }
    }

    /**
     * Opens the installed app.
     *
     * @param report whether the open is reported to the analytics service
     */
    public static void openApp(String appKey, boolean report) {
        Intent intent = App.get().getPackageManager().getLaunchIntentForPackage(appKey);
        // getLaunchIntentForPackage gives null for an app that is not installed or has no launcher
        // activity. In that case nothing opens and nothing is reported.
        if (intent == null) {
            return;
        }
        startActivity(intent);
        if (report) {
            AnalyticsManager.getInstance().sendEventWithValue("APP_OPEN", appKey);
        }
    }

    /**
     * Reports an ad to the analytics service under the given id.
     */
    public static void reportAd(String adName, int id) {
        // The numeric id becomes the event key, and the ad name becomes its value.
        AnalyticsManager.getInstance().sendEventWithValue("" + id, adName);
    }

    public static File apkFile(String appKey) {
        // The key is not checked, so the same key always maps to the same file under the SD root.
        return new File(AppPaths.dirs.sdRoot + "/apk/" + appKey + ".apk");
    }

    private static void startActivity(Intent intent) {
        // App.get() is the app-level context, and starting an activity from outside an activity
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            App.get().startActivity(intent);
        } catch (RuntimeException e) {
            // No activity for it, or a file URI the system refuses.
            ImagePreloader.printException(e);
        }
    }
}
