/*
 * Keeps string pairs in a java.util.Properties file whose path is rebuilt from
 * AppPaths.dirs.sdRoot on each call. Every get reads the whole file, and every put reads it, sets
 * one key and rewrites all of it. The synchronized methods on the one shared instance keep those
 * read-modify-write steps from interleaving within the process.
 */
package com.jalnoren.utils;

import com.jalnoren.app.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The same kind of key/value store as RemoteConfig, kept in a file on the SD root
 * (sdRoot/bbcache/store.properties), used when the app writes its ad files to the SD card.
 */
public class SdCacheStore {

    private static final SdCacheStore instance = new SdCacheStore();

    private SdCacheStore() {
    }

    public static SdCacheStore getInstance() {
        return instance;
    }

    private File file() {
        return new File(AppPaths.dirs.sdRoot + "/bbcache/store.properties");
    }

    /**
     * @return the value, or "" when the key or the file is missing
     */
    public synchronized String getString(String key) {
        return load().getProperty(key, "");
    }

    public synchronized void putString(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);
        File file = file();
        // The bbcache folder may not exist on a fresh card; mkdirs does nothing when it already
        // does.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            properties.store(out, null);
        } catch (IOException e) {
            ImagePreloader.printException(e);
        } finally {
            IoUtil.closeQuietly(out);
        }
    }

    private Properties load() {
        Properties properties = new Properties();
        File file = file();
        // A missing file leaves the Properties empty, which is why getString then answers "".
        if (file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                properties.load(in);
            } catch (IOException e) {
                ImagePreloader.printException(e);
            } finally {
                IoUtil.closeQuietly(in);
            }
        }
        return properties;
    }
}
