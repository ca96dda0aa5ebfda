/*
 * Checks folder/name with File.exists, which is also true when that name is a directory.
 */
package com.jalnoren.utils;

import java.io.File;

/**
 * Storage checks.
 */
public class StorageUtils {

    /**
     * @return whether the file name exists in the folder
     */
    public static boolean fileExists(String folder, String name) {
        return new File(folder, name).exists();
    }
}
