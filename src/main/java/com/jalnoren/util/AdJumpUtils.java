/*
 * Chooses one of three actions for an ad click. For openType 1 with the channel-jump switch on, it
 * opens the store page of the app key. For openType 1 with the switch off, it installs a package
 * already downloaded or starts a download. For any other openType, it opens the link with
 * ACTION_VIEW.
 */
package com.jalnoren.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.app.App;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.utils.net.Downloader;

import java.io.File;

/**
 * Opens what an app ad points at: the app's page in the channel's app store when the channel
 * jumps there (meta-data CHANNEL_JUMP); else for an app download, its package fetched from the
 * ad's link into the file that AppInstallUtils installs from (or installed, once there);
 * otherwise the ad's link (its web page).
 */
public class AdJumpUtils {

    private static final String TAG = "AdJumpUtils";

    public static boolean isChannelJumpEnabled() {
        // The manifest meta-data is read on every call, and a missing value means off.
        return App.get().metaData.getBoolean("CHANNEL_JUMP", false);
    }

    /**
     * @param statParam the stat tag of the click, logged with the jump
     * @param openType  1 for a download; only a download goes to the app store
     */
    public static void handleAppJump(String link, String appKey, String appName, String statParam, int openType) {
        String target = link;
        if (openType == 1 && isChannelJumpEnabled()) {
            target = "market://details?id=" + appKey;
        }
        Log.i(TAG, "jump " + appName + " (" + appKey + ") " + statParam + " -> " + target);
        // With openType 1 and the switch on, the target is never empty, so this return only stops
        // an empty or null link in the other two paths.
        if (TextUtils.isEmpty(target)) {
            return;
        }
        // In this case the link is not opened; it serves only as the download source.
        if (openType == 1 && !isChannelJumpEnabled()) {
            if (AppInstallUtils.isDownloaded(appKey)) {
                AppInstallUtils.installApp(appKey, statParam);
            } else {
                downloadApp(link, appKey);
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        // Needed because the activity is started from the app-level context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            App.get().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing opens " + target);
        }
    }

    /** Fetches the app's package off the main thread into the file that AppInstallUtils installs from. */
    private static void downloadApp(final String link, final String appKey) {
        // The listener only logs the status. Installing is left to a later click, which finds the
        // file through isDownloaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = AppInstallUtils.apkFile(appKey);
                // The folder and name passed here are those of apkFile(appKey), the same path that
                // isDownloaded checks.
                Downloader.getInstance().enqueue(Downloader.getInstance().createTask(link, apk.getName(), null,
                        apk.getParent()), new Downloader.Listener() {
                    @Override
                    public void onResult(DownloadResult result) {
                        Log.i(TAG, "download " + appKey + ": status " + result.status);
                    }
                });
            }
        }).start();
    }
}
