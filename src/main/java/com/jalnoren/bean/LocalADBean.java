/*
 * Write-only holder for an ad played from files on the device: setters fill it and no getter reads
 * it back. Its values can leave it only by reflection, as JSON serialisation does.
 */
package com.jalnoren.bean;

import java.util.List;

/**
 * The ad a position answers when its files are shown from the local folder (folderPath).
 */
public class LocalADBean {

    /**
     * All values are Strings, even flags such as welcomeStatus, so they are written as JSON
     * strings.
     */
    private String adType;
    private String adId;
    private String folderPath;
    private String image;
    private String exposureUrl;
    private String clickUrl;
    private String vertiserId;
    private String pmaterial;
    private String adKey;
    private String welcomeStatus;
    private String qbank;
    private List<MaterialBean> mvMaterialList;

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setExposureUrl(String exposureUrl) {
        this.exposureUrl = exposureUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setVertiserId(String vertiserId) {
        this.vertiserId = vertiserId;
    }

    public void setPmaterial(String pmaterial) {
        this.pmaterial = pmaterial;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public void setWelcomeStatus(String welcomeStatus) {
        this.welcomeStatus = welcomeStatus;
    }

    public void setQbank(String qbank) {
        this.qbank = qbank;
    }

    /**
     * Stores the given list reference itself; MaterialBean entries the caller adds to that list
     * later appear here too.
     */
    public void setMvMaterialList(List<MaterialBean> mvMaterialList) {
        this.mvMaterialList = mvMaterialList;
    }
}
