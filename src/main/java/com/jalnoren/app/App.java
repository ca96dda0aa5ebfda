/*
 * Reads the manifest meta-data once at startup into public fields that the rest of the app reads
 * through App.get(), sets up the data folders, and then starts the ad plugin. A nested lifecycle
 * callback counts started activities. It switches PlayStateManager and TimerSystem on when the
 * first activity starts and off when the last one stops.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jalnoren.manager.PlayStateManager;
import com.jalnoren.plugin.babybusad.PluginJalnorenAd;
import com.jalnoren.plugin.timer.schedule.TimerSystem;

/**
 * The application: holds the values that the plugins read (package, app key, channel, version,
 * manifest meta-data, screen) and starts the plugins.
 */
public class App extends Application {

    /**
     * Null until onCreate runs; get and getInstance return the same reference.
     */
    private static App instance;

    /** Storage flags, from the manifest meta-data WRITE_SDCARD, NEW_VERSION and NEW_ZIP. */
    public static boolean writeSDCard;
    public static boolean isNewVersion;
    public static boolean isNewZip;

    public String packageName;
    public String appKey;
    public String appVersion;
    public String channel;
    /** The manifest meta-data; prefs is the same bundle. */
    public Bundle metaData;
    public Bundle prefs;
    public boolean debug;
    public boolean normalTiming;
    public float density;
    public float screenScale;
    public boolean isVertical;
    /** The plugins present, from the meta-data PLUGINS (comma separated). */
    public List<String> plugins = new ArrayList<>();

    public static App get() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code started below, such as ApiSigner reached from the ad plugin,
        // can already use App.get().
        instance = this;
        AppPaths.init(this);
        packageName = getPackageName();
        metaData = readMetaData();
        // Both fields point at one Bundle, so a value put through either is seen through the
        // other.
        prefs = metaData;
        appKey = metaData.getString("APP_KEY", "");
        channel = metaData.getString("CHANNEL", "");
        debug = metaData.getBoolean("DEBUG", false);
        // Unlike DEBUG and WRITE_SDCARD, NORMAL_TIMING, NEW_VERSION and NEW_ZIP default to true
        // when the entry is absent.
        normalTiming = metaData.getBoolean("NORMAL_TIMING", true);
        writeSDCard = metaData.getBoolean("WRITE_SDCARD", false);
        isNewVersion = metaData.getBoolean("NEW_VERSION", true);
        isNewZip = metaData.getBoolean("NEW_ZIP", true);
        String pluginList = metaData.getString("PLUGINS", "");
        // Entries are split on commas without trimming, so they must be written without spaces to
        // match the names hasPlugin is asked for; an empty PLUGINS gives a list holding one empty
        // string.
        plugins = new ArrayList<>(Arrays.asList(pluginList.split(",")));
        try {
            appVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        isVertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The layouts are drawn for a 1920 pixel wide landscape screen.
        screenScale = Math.max(dm.widthPixels, dm.heightPixels) / 1920f;
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
        // Runs last, after every field above is set, because the plugin start reads the app key
        // and secret through ApiSigner.
        PluginJalnorenAd.start();
    }

    private Bundle readMetaData() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

    /** Counts the started activities: the play timer runs while one is in the foreground. */
    private static class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        private int started;

        @Override
        public void onActivityStarted(Activity activity) {
            // The counter goes up on each start and down on each stop, and only the steps from 0
            // to 1 and from 1 to 0 switch state. If A starts, then B starts, then A stops, the
            // count runs 1, 2, 1, and the timer keeps running until B stops.
            if (started++ == 0) {
                PlayStateManager.get().setActive(true);
                TimerSystem.getInstance().start();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--started == 0) {
                PlayStateManager.get().setActive(false);
                TimerSystem.getInstance().stop();
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
