/*
 * Resolves the two storage roots from a Context once at startup and derives the ad cache folder
 * from the SD root.
 */
package com.jalnoren.app;

import android.content.Context;

import java.io.File;

/**
 * The app's data folders, set when App starts: internalRoot is the app's files dir, sdRoot the
 * app's external files dir ("SD"), or the files dir when there is no external storage. Neither
 * ends with "/": the relative paths joined to them start with one.
 */
public class AppPaths {

    public static final Dirs dirs = new Dirs();

    public static class Dirs {
        public String sdRoot;
        public String internalRoot;
    }

    public static void init(Context context) {
        File internal = context.getFilesDir();
        File sd = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the fallback keeps
        // sdRoot non-null so joined paths still resolve.
        if (sd == null) {
            sd = internal;
        }
        dirs.internalRoot = internal.getAbsolutePath();
        dirs.sdRoot = sd.getAbsolutePath();
        // Set once per process: AdCacheManager keeps the file names it built from it.
        if (AppConstants.Path.DATA_DIR == null) {
            // With sdRoot "/a/files" the cache folder is "/a/files/bbcache/".
            AppConstants.Path.DATA_DIR = dirs.sdRoot + "/bbcache/";
        }
    }
}
