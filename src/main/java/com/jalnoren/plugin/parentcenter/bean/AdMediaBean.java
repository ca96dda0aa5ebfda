/*
 * Read-only view of the ad media JSON. Gson fills each field from the key of exactly the same
 * name, case included. A missing key leaves its field null, or 0 for openType.
 */
package com.jalnoren.plugin.parentcenter.bean;

import java.util.List;

/**
 * The ad a parent-center dialog shows: the media JSON that the ad loaders build (Gson field names
 * are its keys), read back with Gson.
 */
public class AdMediaBean {

    private String adType;
    private String mediaage;
    private String appKey;
    private String appName;
    private String appLink;
    private String appImagePath;
    private int openType;
    /**
     * The field name adID, with its capital ID, must match the JSON key; renaming the field
     * without a SerializedName annotation leaves it null after parsing.
     */
    private String adID;
    private String mediatype;
    private String appSize;
    private String updateTime;
    private String videoType;
    private String videoTime;
    private String iqyId;
    private String video;
    /**
     * imageWidth and imageHeight are strings, so a size has to be parsed before any layout math; a
     * non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private String imageWidth;
    private String imageHeight;
    /** Impression tracking URLs of a third-party ad. */
    private List<String> pm;
    /** Click tracking URLs of a third-party ad. */
    private List<String> cm;

    public String getAdType() {
        return adType;
    }

    public String getMediaage() {
        return mediaage;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppLink() {
        return appLink;
    }

    public String getAppImagePath() {
        return appImagePath;
    }

    public int getOpenType() {
        return openType;
    }

    public String getAdID() {
        return adID;
    }

    public String getMediatype() {
        return mediatype;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public String getIqyId() {
        return iqyId;
    }

    public String getVideo() {
        return video;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public List<String> getPm() {
        return pm;
    }

    public List<String> getCm() {
        return cm;
    }
}
