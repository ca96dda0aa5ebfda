/*
 * Read-only holder with getters and no setters, so its four strings come only from parsing
 * default_data.json, whose keys must match the field names.
 */
package com.jalnoren.bean;

/**
 * A default ad, shipped with the app (DefaultDataManager).
 */
public class DefaultDataBean {

    private String appKey;
    private String appName;
    private String image;
    private String openUrl;

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getImage() {
        return image;
    }

    public String getOpenUrl() {
        return openUrl;
    }
}
