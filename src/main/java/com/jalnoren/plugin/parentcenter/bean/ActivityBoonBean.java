/*
 * Gson holder for one row of the boon list. Every field except playtype comes from the JSON and is
 * read-only. playtype alone has a setter, so a row's video state can be switched among the three
 * values documented on the field while the list is on screen.
 */
package com.jalnoren.plugin.parentcenter.bean;

import java.util.List;

/**
 * One row of the boon (activity) list: a boon, or an image or video ad when ad_type is set.
 * Gson field names are the JSON keys.
 */
public class ActivityBoonBean {

    private String id;
    /** "2" opens url in the web view, "3" is handed on as a BoonClickEvent. */
    private String type;
    private String title;
    private String title_show;
    private String img;
    private String url;
    private String readcount;
    private String user_count;
    private List<String> user_headimgurl;
    private String postid;
    /**
     * ad_type tells an ad row from a boon row; when it is empty or absent the row is a boon.
     */
    private String ad_type;
    /**
     * openType is an int, so a row without that key parses to 0.
     */
    private int openType;
    private String appKey;
    private String appName;
    private String appSize;
    /**
     * ParentCenterUtils.formatVideoTime turns a seconds value such as "95" into "01:35" and leaves
     * an "mm:ss" value as it is.
     */
    private String video_time;
    private String video_type;
    /** Video rows: 0 play icon, 1 replay panel, 2 mobile-data tip. */
    private int playtype;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle_show() {
        return title_show;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }

    public String getReadcount() {
        return readcount;
    }

    public String getUser_count() {
        return user_count;
    }

    public List<String> getUser_headimgurl() {
        return user_headimgurl;
    }

    public String getPostid() {
        return postid;
    }

    public String getAd_type() {
        return ad_type;
    }

    public int getOpenType() {
        return openType;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getVideo_time() {
        return video_time;
    }

    public String getVideo_type() {
        return video_type;
    }

    public int getPlaytype() {
        return playtype;
    }

    public void setPlaytype(int playtype) {
        this.playtype = playtype;
    }
}
