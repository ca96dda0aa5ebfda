/*
 * Resolves each server host by its meta-data key through getHost, which supplies the trailing
 * slash that Retrofit base URLs and string joins such as ParamUtil's rely on.
 */
package com.jalnoren.utils;

import com.jalnoren.app.App;

/**
 * Server addresses, from the manifest meta-data (read at each call). Each host ends with "/".
 */
public class UrlUtils {

    /** Host of the activity (promotion events) API, meta-data ACTIVITY_HOST. */
    public static String getActivityHost() {
        return getHost("ACTIVITY_HOST");
    }

    /** Host of the promote list API and its token, meta-data PROMOTE_HOST. */
    public static String getPromoteHost() {
        return getHost("PROMOTE_HOST");
    }

    /** Host of the ad server (JSON packages, show reports), meta-data ADMIN_HOST. */
    public static String getAdminHost() {
        // Both getAdRetrofit and getInstance in RetrofitManager are built on this host.
        return getHost("ADMIN_HOST");
    }

    /** Host of the ad images, zips and videos, meta-data PIC_HOST. */
    public static String getPicHost() {
        return getHost("PIC_HOST");
    }

    /** Host of the third-party ad API, meta-data THIRD_AD_HOST. */
    public static String getThirdAdHost() {
        return getHost("THIRD_AD_HOST");
    }

    /** Host of the sign-in service (phone registration), meta-data SIGNIN_HOST. */
    public static String getSignInHost() {
        return getHost("SIGNIN_HOST");
    }

    /**
     * The file name of a URL, as FileNameUtil.fileNameOfUrl gives it; downloads are saved under it.
     */
    public static String getFileName(String url) {
        return FileNameUtil.fileNameOfUrl(url);
    }

    private static String getHost(String key) {
        String host = App.get().metaData.getString(key, "");
        if (!host.isEmpty() && !host.endsWith("/")) {
            host = host + "/";
        }
        return host;
    }
}
