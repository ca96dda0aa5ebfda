/*
 * Joins relative ad paths onto the AppPaths roots by plain string concatenation, so a separator
 * must come from the root or from the relative path. isImageFileValid decodes only the image
 * header. Deletion removes children before their parent, because File.delete removes only empty
 * folders. clearDir is a delete followed by mkdirs.
 */
package com.jalnoren.utils;

import android.graphics.BitmapFactory;

import com.jalnoren.app.AppPaths;

import java.io.File;
import java.io.IOException;

/**
 * File helpers. exists, isFileValid, isImageFileValid and deleteFolder take a path relative to
 * the app's internal root (existsOnSd and deleteSdFolder: relative to the SD root), as the ads
 * keep their relative paths; deleteFile, clearDir and createDir take a full path.
 */
public class FileUtils {

    public static boolean exists(String relativePath) throws IOException {
        // getCanonicalFile resolves links and dot segments first. It can throw IOException, which
        // passes to the caller.
        return new File(AppPaths.dirs.internalRoot + relativePath).getCanonicalFile().exists();
    }

    public static boolean existsOnSd(String relativePath) throws IOException {
        return new File(AppPaths.dirs.sdRoot + relativePath).getCanonicalFile().exists();
    }

    /**
     * @return whether the file is there and not empty
     */
    public static boolean isFileValid(String relativePath) {
        File file = new File(AppPaths.dirs.internalRoot + relativePath);
        // A folder or a zero-length file counts as invalid.
        return file.isFile() && file.length() > 0;
    }

    /**
     * @return whether the file is there and can be read as an image
     */
    public static boolean isImageFileValid(String relativePath) {
        if (!isFileValid(relativePath)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so no bitmap is allocated. A file the decoder can't read
        // leaves outWidth and outHeight at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AppPaths.dirs.internalRoot + relativePath, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static void deleteFolder(String relativePath) {
        deleteFile(AppPaths.dirs.internalRoot + relativePath);
    }

    public static void deleteSdFolder(String relativePath) {
        deleteFile(AppPaths.dirs.sdRoot + relativePath);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return whether nothing is left at the path
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        deleteRecursively(new File(path));
        // Existence is checked again because File.delete reports failure only through its result.
        // A path that never existed gives true.
        return !new File(path).exists();
    }

    /**
     * Empties the folder, creating it if missing.
     */
    public static void clearDir(String path) {
        // Example: a folder holding files ends as an empty folder, and a missing folder is simply
        // created.
        deleteFile(path);
        createDir(path);
    }

    public static void createDir(String path) {
        // mkdirs creates missing parents too. Its result is ignored, so a failure shows only when
        // the folder is used.
        new File(path).mkdirs();
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, so the same method deletes both
        // files and folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // By this point the folder is empty, which File.delete requires.
        file.delete();
    }
}
