/*
 * Carries one listener event; only Downloader, in the same package, can build one, because the
 * constructor is package-private.
 */
package com.jalnoren.utils.net;

/**
 * The state of a download, as reported to a {@link Downloader.Listener}.
 */
public class DownloadResult {

    public static final int STATUS_FAILED = 4;
    public static final int STATUS_DONE = 5;
    public static final int STATUS_STARTED = 7;

    /** 7 started, 5 done, 4 failed. */
    public int status;
    /** On failure: the HTTP status, or -1 when the transfer broke off. */
    public int errorCode;
    /** The saved file's path without its ".zip" ending; zipBase and basePath hold the same. */
    public String path;
    public String zipBase;
    public String basePath;

    DownloadResult(int status, int errorCode, String savedPath) {
        this.status = status;
        this.errorCode = errorCode;
        // Example: "/ads/pack.zip" gives "/ads/pack" in all three path fields, while
        // "/ads/pic.png" and null pass through unchanged.
        if (savedPath != null && savedPath.endsWith(".zip")) {
            savedPath = savedPath.substring(0, savedPath.length() - ".zip".length());
        }
        this.path = savedPath;
        this.zipBase = savedPath;
        this.basePath = savedPath;
    }
}
