/*
 * Maps an ad id to a fixed .mp4 path in the advideo folder under the app's internal files folder,
 * and reports whether a regular file is there. Nothing here creates or deletes that file.
 */
package com.jalnoren.plugin.parentcenter.video;

import com.jalnoren.app.App;

import java.io.File;

/**
 * Knows which ad videos are kept on the device. AdVideoActivity saves a video there while it
 * plays it; such a video can be played again without a network and costs no data.
 */
public class AdPlayChecker {

    /** True when the video of this ad is saved on the device. */
    public static boolean canPlay(String adId) {
        // isFile is false both for a missing path and for a folder of that name.
        return videoFile(adId).isFile();
    }

    /** Where the video of this ad is saved. */
    public static File videoFile(String adId) {
        return new File(new File(App.get().getFilesDir(), "advideo"), adId + ".mp4");
    }
}
