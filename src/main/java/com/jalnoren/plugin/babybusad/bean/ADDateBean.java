/*
 * Holds three lists of ADDetailBean; setters store the caller's list references and getters return
 * them as they are, null until set.
 */
package com.jalnoren.plugin.babybusad.bean;

import java.util.List;

/**
 * The ads chosen from a package, split by type (ad, thirdad, selfad).
 */
public class ADDateBean {

    private List<ADDetailBean> ad;
    /**
     * thirtyPartyAd is the list for thirdad entries; the accessors keep that spelling, so callers
     * must use getThirtyPartyAd.
     */
    private List<ADDetailBean> thirtyPartyAd;
    private List<ADDetailBean> selfad;

    public List<ADDetailBean> getAd() {
        return ad;
    }

    public void setAd(List<ADDetailBean> ad) {
        this.ad = ad;
    }

    public List<ADDetailBean> getThirtyPartyAd() {
        return thirtyPartyAd;
    }

    public void setThirtyPartyAd(List<ADDetailBean> thirtyPartyAd) {
        this.thirtyPartyAd = thirtyPartyAd;
    }

    public List<ADDetailBean> getSelfad() {
        return selfad;
    }

    public void setSelfad(List<ADDetailBean> selfad) {
        this.selfad = selfad;
    }
}
