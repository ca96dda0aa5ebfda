/*
 * Gson holder for one ad package file: each of the five lists is filled from the JSON key of the
 * same name and only read through getters. A key missing from the file leaves its list null rather
 * than empty.
 */
package com.jalnoren.plugin.babybusad.bean;

import java.util.List;

/**
 * The JSON file of an ad package: the ads of one position, by section.
 */
public class ADJsonBean {

    private List<ADDetailBean> ad;// ads
    private List<ADDetailBean> thirdparty;// third-party ads
    private List<ADDetailBean> inde;// independent ads
    private List<ADDetailBean> common;// self ads for all ages
    private List<ADDetailBean> specage;// self ads for one age

    public List<ADDetailBean> getAd() {
        return ad;
    }

    public List<ADDetailBean> getThirdparty() {
        return thirdparty;
    }

    public List<ADDetailBean> getInde() {
        return inde;
    }

    public List<ADDetailBean> getCommon() {
        return common;
    }

    public List<ADDetailBean> getSpecage() {
        return specage;
    }
}
