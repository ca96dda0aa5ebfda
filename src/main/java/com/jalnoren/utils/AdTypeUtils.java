/*
 * Gathers small ad helpers that read manifest meta-data, compare ad type strings, parse start
 * times and send analytics events. The position switches default to true, unlike the channel-jump
 * switch in AdJumpUtils, which defaults to false. Each report method forwards one key and one
 * string value to AnalyticsManager.
 */
package com.jalnoren.utils;

import android.text.TextUtils;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.app.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad types and positions. The types: "ad" (app ads), "selfad" (self media ads), "thirdad"
 * (third-party ads) and "inde" (independent ads). The position switches are manifest meta-data,
 * on when missing; the reports go to the analytics service.
 */
public class AdTypeUtils {

    public static boolean isStartupEnabled() {
        return isSwitchOn("AD_STARTUP");
    }

    public static boolean isShutdownEnabled() {
        return isSwitchOn("AD_SHUTDOWN");
    }

    public static boolean isWelcomeEnabled() {
        return isSwitchOn("AD_WELCOME");
    }

    public static boolean isCornerEnabled() {
        return isSwitchOn("AD_CORNER");
    }

    public static boolean isVideoInterstitialEnabled() {
        return isSwitchOn("AD_VIDEO_INTERSTITIAL");
    }

    public static boolean isNativeEnabled() {
        return isSwitchOn("AD_NATIVE");
    }

    /**
     * Every position switch goes through here, so only an explicit false in the manifest turns a
     * position off.
     */
    private static boolean isSwitchOn(String key) {
        return App.get().metaData.getBoolean(key, true);
    }

    /**
     * @return the app keys built into the app, which are never advertised: the manifest meta-data
     * AD_BUILTIN_APPS, comma separated
     */
    public static List<String> getBuiltInAppKeys() {
        List<String> appKeys = new ArrayList<>();
        // With no meta-data, the empty default splits into one empty piece, which the check below
        // drops, giving an empty list.
        String value = App.get().metaData.getString("AD_BUILTIN_APPS", "");
        // Example: " a, ,b " gives [a, b]. Entries are trimmed and empty ones skipped, but
        // duplicates are kept.
        for (String appKey : value.split(",")) {
            if (!TextUtils.isEmpty(appKey.trim())) {
                appKeys.add(appKey.trim());
            }
        }
        return appKeys;
    }

    public static boolean isAppAd(String adType) {
        // Each type check puts the constant first, so a null type gives false instead of throwing.
        return "ad".equals(adType);
    }

    public static boolean isMediaAd(String adType) {
        return "selfad".equals(adType);
    }

    public static boolean isThirdAd(String adType) {
        return "thirdad".equals(adType);
    }

    public static boolean isIndependentAd(String adType) {
        return "inde".equals(adType);
    }

    /**
     * @return whether the start time (Unix seconds) is still to come; a malformed time gives false
     */
    public static boolean isNotStarted(String startTime) {
        // A malformed or negative time parses to -1 and gives false, so such an ad counts as
        // started. Example: a start 100 seconds ahead gives true.
        long start = DateUtil.parseSeconds(startTime);
        return start >= 0 && DateUtil.nowSeconds() < start;
    }

    /**
     * @return the label of an open type: 0 none, 1 download, 2 web link, 3 video link
     */
    public static String getOpenTypeName(String openType) {
        // The open type arrives as a string. Any value outside 0 to 3, including null, gives an
        // empty label.
        if ("0".equals(openType)) {
            return "不操作";
        } else if ("1".equals(openType)) {
            return "直接下载";
        } else if ("2".equals(openType)) {
            return "web链接";
        } else if ("3".equals(openType)) {
            return "视频链接";
        }
        return "";
    }

    /**
     * @return the label of an ad's age, e.g. "3岁" for "3"; "" when there is none
     */
    public static String getAgeLabel(String mediaAge) {
        // The text is not checked, so any non-empty value gets the suffix.
        return TextUtils.isEmpty(mediaAge) ? "" : mediaAge + "岁";
    }

    /**
     * Reports a mark for an ad position, e.g. the result code of a list request.
     */
    public static void markShown(String mark) {
        // Sent under the single key AD_MARK, so marks from all positions share one event.
        AnalyticsManager.getInstance().sendEventWithValue("AD_MARK", mark);
    }

    public static void reportAdDuration(int adPosition, long seconds) {
        // The position becomes part of the event key (position 2 gives AD_ROUND_DURATION_2), and
        // the seconds are sent as text.
        AnalyticsManager.getInstance().sendEventWithValue("AD_ROUND_DURATION_" + adPosition, "" + seconds);
    }

    public static void reportDownloadError(String errorCode) {
        AnalyticsManager.getInstance().sendEventWithValue("AD_DOWNLOAD_ERROR", errorCode);
    }

    /**
     * This method and reportNormalStat both send the key and param unchanged; they differ only in
     * name.
     */
    public static void reportChannelStat(String key, String param) {
        AnalyticsManager.getInstance().sendEventWithValue(key, param);
    }

    public static void reportNormalStat(String key, String param) {
        AnalyticsManager.getInstance().sendEventWithValue(key, param);
    }
}
