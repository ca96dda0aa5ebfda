/*
 * Holds where in playback one set of files appears and which files they are. Position and fileName
 * can be read back, while adId and thirdAdUrl only have setters.
 */
package com.jalnoren.bean;

/**
 * One material of an mv ad: the files shown at one point of the video.
 */
public class MaterialBean {

    private String position;// 1 pre_paster, 2 pause_paster, other bg_paster
    private String fileName;// comma separated files of the material
    private String adId;
    private String thirdAdUrl;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getFileName() {
        return fileName;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setThirdAdUrl(String thirdAdUrl) {
        this.thirdAdUrl = thirdAdUrl;
    }
}
