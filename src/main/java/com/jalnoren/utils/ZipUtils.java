/*
 * Unpacks a zip archive entry by entry with ZipInputStream, resolving each name against the target
 * folder and copying its bytes through one shared 8 KB buffer.
 */
package com.jalnoren.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archives.
 */
public class ZipUtils {

    /**
     * Extracts every entry of the archive into the folder (created if missing), keeping the
     * entries' own folders and replacing files that are already there. An entry that would land
     * outside the folder, or an unreadable archive, throws.
     */
    public static void unzip(String zipPath, String folder) throws IOException {
        File target = new File(folder);
        target.mkdirs();
        // The base gets a trailing separator so that a sibling folder sharing the prefix, such as
        // "ads2" next to "ads", fails the startsWith check.
        String base = target.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Canonical paths resolve ".." and symlinks, so an entry like "../x" lands outside
                // base and throws before anything is written for it; files from earlier entries
                // stay.
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file without a preceding entry for its folder, so the
                // parents are made here.
                file.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not of the archive;
                    // getNextEntry then moves on to the next one.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    IoUtil.closeQuietly(out);
                }
            }
        } finally {
            IoUtil.closeQuietly(in);
        }
    }
}
