/*
 * Only adType has a method; id, title, image and url are never set or read here.
 */
package com.jalnoren.bean;

/**
 * One entry of the welfare (activity) config.
 */
public class WelfareBean {

    private String id;
    private String title;
    private String image;
    private String url;
    private String adType;

    public void setAdType(String adType) {
        this.adType = adType;
    }
}
