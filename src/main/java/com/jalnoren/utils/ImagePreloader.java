/*
 * Preloads image URLs into Glide through one lazily built RequestManager that is tied to the whole
 * app, not to an activity. The log methods differ only in level and tag. All of them go through
 * one private write, which falls back to the class tag when the given tag is null.
 */
package com.jalnoren.utils;

import android.util.Log;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.jalnoren.app.App;

import java.util.Collections;
import java.util.Set;

/**
 * Preloads images into Glide's cache, and is the ad plugin's debug log: every log and print form
 * writes one line to android.util.Log.
 */
public class ImagePreloader {

    private static final String TAG = "babybusad";

    /**
     * Created on first use and then shared; access goes through the synchronized getter.
     */
    private static RequestManager requestManager;

    /**
     * Loads the image into Glide's disk and memory cache, so a later show needs no download.
     * Call on the main thread.
     */
    public static void preload(String url) {
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, and
        // preload fetches without any target view.
        requestManager().load(url).diskCacheStrategy(DiskCacheStrategy.ALL).preload();
    }

    /**
     * Glide's request manager for the whole app, always started (what Glide.with(application)
     * gives, built here without the support-fragment overloads of Glide.with).
     */
    private static synchronized RequestManager requestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager(App.get(), new Lifecycle() {
                @Override
                public void addListener(LifecycleListener listener) {
                    // Each listener is started at once and never stopped, so requests through this
                    // manager are never paused.
                    listener.onStart();
                }
            }, new RequestManagerTreeNode() {
                @Override
                public Set<RequestManager> getDescendants() {
                    // There are no child request managers, so nothing is paused or resumed along
                    // with this one.
                    return Collections.emptySet();
                }
            });
        }
        return requestManager;
    }

    /**
     * log, logWithTag and logMessage all write at debug level; they differ only in which tag they
     * use.
     */
    public static void log(String message) {
        write(Log.DEBUG, TAG, message);
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void logWithTag(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void logMessage(String message) {
        write(Log.DEBUG, TAG, message);
    }

    /**
     * logError writes at error level; print and printWithTag write at info level.
     */
    public static void logError(String message) {
        write(Log.ERROR, TAG, message);
    }

    public static void print(String message) {
        write(Log.INFO, TAG, message);
    }

    public static void printWithTag(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void printException(Exception e) {
        // The whole stack trace goes out as one message at warn level.
        write(Log.WARN, TAG, Log.getStackTraceString(e));
    }

    private static void write(int priority, String tag, String message) {
        // String.valueOf turns a null message into "null", because Log.println rejects a null
        // message.
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(message));
    }
}
