/*
 * Joins the third-party ad host, which UrlUtils ends with "/", and the fixed path "api/thirdad?".
 */
package com.jalnoren.utils;

/**
 * Request parameters for the third-party ad API.
 */
public class ParamUtil {

    /**
     * The third-party ad API address, ready for "name=value&..." parameters to be appended.
     */
    public static String getUrlPrefix() {
        return UrlUtils.getThirdAdHost() + "api/thirdad?";
    }
}
