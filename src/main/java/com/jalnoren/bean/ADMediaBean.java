/*
 * Write-only holder of one ad's display and tracking values: every field has a setter and none has
 * a getter. Code fills it field by field, and its values can leave it only by reflection, as JSON
 * serialisation does, using the field names as keys.
 */
package com.jalnoren.bean;

import java.util.List;

/**
 * The ad a position answers (AdShowManager.getAdConfig), as JSON; the parent-center dialogs read it.
 */
public class ADMediaBean {

    /**
     * Every value, including sizes, ages and times, is kept as a String, so it is written as a
     * JSON string and any numeric use needs parsing by the reader.
     */
    private String adType;
    private String adID;
    private String appKey;
    private String appName;
    private String appLink;
    private String appImagePath;
    private String appSize;
    private String openType;
    private String mediatype;
    private String mediaage;
    private String vertiserId;
    private String updateTime;
    private String title;
    private String position;
    private String video;
    private String videoType;
    private String videoTime;
    private String iqyId;
    private String imageWidth;
    private String imageHeight;
    /**
     * exposure_url and click_url keep their underscores because the field name becomes the JSON
     * key; renaming them changes the output.
     */
    private String exposure_url;
    private String click_url;
    /**
     * pm and cm are lists of strings; a list left null stays null and is omitted by Gson's default
     * output.
     */
    private List<String> pm;
    private List<String> cm;

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public void setAppImagePath(String appImagePath) {
        this.appImagePath = appImagePath;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public void setMediatype(String mediatype) {
        this.mediatype = mediatype;
    }

    public void setMediaage(String mediaage) {
        this.mediaage = mediaage;
    }

    public void setVertiserId(String vertiserId) {
        this.vertiserId = vertiserId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    public void setIqyId(String iqyId) {
        this.iqyId = iqyId;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setExposure_url(String exposure_url) {
        this.exposure_url = exposure_url;
    }

    public void setClick_url(String click_url) {
        this.click_url = click_url;
    }

    /**
     * Stores the caller's list reference as is, so later changes the caller makes to that list
     * show up here.
     */
    public void setPm(List<String> pm) {
        this.pm = pm;
    }

    public void setCm(List<String> cm) {
        this.cm = cm;
    }
}
