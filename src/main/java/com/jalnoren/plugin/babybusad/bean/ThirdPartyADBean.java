/*
 * Read-only Gson holder for one third-party ad. The image and tracking fields are lists because
 * one ad can carry several URLs of each kind.
 */
package com.jalnoren.plugin.babybusad.bean;

import java.util.List;

/**
 * A third-party ad: its id, images, landing page, and the tracking URLs to call when it is
 * shown (pm) and clicked (cm).
 */
public class ThirdPartyADBean {

    private String adid;
    private List<String> img;
    private String lp;
    private List<String> pm;
    private List<String> cm;

    public String getAdid() {
        return adid;
    }

    public List<String> getImg() {
        return img;
    }

    public String getLp() {
        return lp;
    }

    public List<String> getPm() {
        return pm;
    }

    public List<String> getCm() {
        return cm;
    }

    @Override
    public String toString() {
        // Prints every field, with each list in its List form.
        return "ThirdPartyADBean{adid=" + adid + ", img=" + img + ", lp=" + lp + ", pm=" + pm + ", cm=" + cm + "}";
    }
}
