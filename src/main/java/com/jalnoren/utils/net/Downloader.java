/*
 * Fetches a URL with HttpURLConnection and saves it into a folder, reporting to a Listener.
 * createTask fills in the file name; enqueue then runs the whole transfer synchronously, reporting
 * started, calling fetch, and turning fetch's return value into a done or failed result. fetch
 * streams into a per-thread part file and renames it onto the target only after the body has been
 * read completely. The singleton holds no per-transfer state, so one instance serves all threads.
 */
package com.jalnoren.utils.net;

import android.text.TextUtils;

import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files over HTTP into a folder. A task runs on the thread that enqueues it, so callers
 * start their own thread; the listener hears 7 (started), then 5 (done) or 4 (failed).
 */
public class Downloader {

    private static final String TAG = "Downloader";
    private static final Downloader INSTANCE = new Downloader();

    public interface Listener {
        void onResult(DownloadResult result);
    }

    public static class Task {
        final String url;
        final String fileName;
        final String relativePath;
        final String folder;

        Task(String url, String fileName, String relativePath, String folder) {
            this.url = url;
            this.fileName = fileName;
            this.relativePath = relativePath;
            this.folder = folder;
        }
    }

    public static Downloader getInstance() {
        return INSTANCE;
    }

    /**
     * @param url          the file to fetch
     * @param fileName     the name to save it under; null takes the URL's file name
     * @param relativePath the folder below the storage root, for the log (may be null)
     * @param folder       the folder to save into, created when missing
     */
    public Task createTask(String url, String fileName, String relativePath, String folder) {
        // A null or empty fileName falls back to UrlUtils.getFileName(url), so every task has a
        // name to save under.
        return new Task(url, TextUtils.isEmpty(fileName) ? UrlUtils.getFileName(url) : fileName, relativePath, folder);
    }

    public void enqueue(Task task, Listener listener) {
        File target = new File(task.folder, task.fileName);
        LogUtil.logWithTag(TAG, "download " + task.url + " -> " + target + " (" + task.relativePath + ")");
        // Listeners get the started event before any network work, with the final path already
        // set.
        listener.onResult(new DownloadResult(DownloadResult.STATUS_STARTED, 0, target.getPath()));
        int code = fetch(task.url, target);
        // Only 200 counts as done; any other status, such as 404, or -1 for a broken transfer,
        // becomes the errorCode of the failed result.
        if (code == HttpURLConnection.HTTP_OK) {
            listener.onResult(new DownloadResult(DownloadResult.STATUS_DONE, 0, target.getPath()));
        } else {
            listener.onResult(new DownloadResult(DownloadResult.STATUS_FAILED, code, target.getPath()));
        }
    }

    /**
     * Saves the body into a ".part" file of this thread's own next to the target and renames it
     * when complete, so a broken transfer never leaves a partial target, and two transfers of one
     * file never write into each other's.
     *
     * @return the HTTP status, or -1 when the transfer broke off
     */
    private int fetch(String url, File target) {
        // Example: target "/ads/pack.zip" fetched on thread 12 is written to
        // "/ads/pack.zip.12.part".
        File part = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The limits are 15 s to connect and 30 s between reads; a timeout raises an
            // IOException, which ends in the -1 result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 answer returns before the part file exists, so there is nothing to
                // clean up.
                return code;
            }
            File folder = target.getParentFile();
            // mkdirs returns false when the folder already exists, hence the isDirectory check
            // before giving up.
            if (folder != null && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("cannot create " + folder);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Reads as (exists and delete failed) or rename failed; an old target is removed first
            // because renameTo may not replace an existing file.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            return code;
        } catch (IOException e) {
            LogUtil.logWithTag(TAG, "download failed " + url + ": " + e);
            // Removes any half-written part file, so a failed transfer leaves nothing behind.
            part.delete();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
