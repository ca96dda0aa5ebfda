package com.jalnoren.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.app.App;

/**
 * Opens what an app ad points at: the app's page in the channel's app store when the channel
 * jumps there (meta-data CHANNEL_JUMP), otherwise the ad's link (its web page or the app's
 * download).
 */
public class AdJumpUtils {

    private static final String TAG = "AdJumpUtils";

    public static boolean isChannelJumpEnabled() {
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
        if (TextUtils.isEmpty(target)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            App.get().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing opens " + target);
        }
    }
}
