/*
 * Cuts a URL down to its last path segment by removing the query, then the fragment, then
 * everything up to the last slash. The base name also drops the last extension.
 */
package com.jalnoren.utils;

/**
 * File names taken from URLs.
 */
public class FileNameUtil {

    /**
     * The last path segment of the URL, without query or fragment: "http://h/a/b.png?x=1" gives
     * "b.png". An empty or null URL gives "".
     */
    public static String fileNameOfUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        // The query is cut before the fragment, so a # inside the query goes with it.
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // With no slash, lastIndexOf gives -1 and the whole text is kept. A URL ending in a slash
        // gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file name of the URL without its extension: "http://h/p/2_7_11.zip" gives "2_7_11".
     */
    public static String baseNameOfUrl(String url) {
        String name = fileNameOfUrl(url);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as .png whole, and a.tar.gz gives a.tar.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
