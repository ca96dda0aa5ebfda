/*
 * Plain static holder with no logic; other classes write its values and read them directly.
 */
package com.jalnoren.app;

/**
 * Constants of the app. The paths are set by AppPaths.init when App starts.
 */
public class AppConstants {

    public static class Path {
        /** Folder of the ad cache files (AdCacheManager), under the SD root; ends with "/". Set once. */
        public static String DATA_DIR;
    }
}
