/*
 * Carries one ad as parsed from a package, together with the state the device adds to it. Server
 * fields have getters only, so only field-level parsing such as Gson can fill them. The
 * device-side fields, plus ident, adType, image, verticalImage, openUrl, pm and cm, also have
 * setters so later steps can rewrite them. Download progress is kept in three marks of two kinds:
 * a String for the image and booleans for audio and video.
 */
package com.jalnoren.plugin.babybusad.bean;

import com.jalnoren.bean.MaterialBean;

import java.util.List;

/**
 * One ad of a JSON package (the ad package format is in stubs/AD_PACKAGE_FORMAT.md). The fields
 * after clickUrl are filled in on the device: third-party answer, local paths and download marks.
 */
public class ADDetailBean {

    private String id;// ad id
    private String ident;// ad ident, names the ad's folder
    private String adType;// ad / selfad / thirdad / inde; set locally from the section
    private String appKey;// package of the advertised app
    private String appName;
    private String appSize;
    private String image;// image URL (path under the picture host); the local path once downloaded
    private String verticalImage;// portrait image
    private String video;
    private String videoType;
    private String videoTime;
    private String iqyId;
    private String imageWidth;
    private String imageHeight;
    /**
     * Each resource zip field belongs to one kind of ad; the getters return them unchecked, so for
     * an ad without that zip they read null.
     */
    private String audio;// resource zip (rest ads)
    private String adZip;// resource zip (mv ads)
    private String pzip;// resource zip (banner ads)
    private String qzip;// resource zip (unlock ads)
    private String qbank;
    private String pmaterial;
    private String adKey;
    private String welcomeStatus;
    private String unlockUrl;
    private String sourceCode;
    private String bannerTitle;
    private String position;// slot of the ad on its page
    /**
     * openType is a String, so comparisons use "1", "2" and so on rather than numbers.
     */
    private String openType;// 0 none, 1 download, 2 web link, 3 video link
    private String openUrl;
    private String mediaType;// 1 splash, 2 all ages, 3 one age
    private String mediaAge;
    private String vertiserId;// advertiser id
    /**
     * startTime and endTime hold seconds as text, so comparing them with System.currentTimeMillis
     * needs parsing and dividing by 1000 first. For example, an endTime of "1000" against 999500
     * milliseconds becomes 1000 > 999, so the end has not yet been reached.
     */
    private String startTime;// Unix seconds
    private String endTime;// Unix seconds
    private String updateTime;// changes when the ad's files change
    /**
     * showApps, channel and the region lists are single strings, so matching a value means
     * splitting on commas; an absent key leaves null rather than an empty string.
     */
    private String showApps;// comma separated packages the ad may show in
    private String channel;// comma separated channels
    private String regionCountry;
    private String regionProvince;// comma separated
    private String regionCity;// comma separated
    private String dlNetType;// "2": download on any network, otherwise Wi-Fi only
    private String thirdkey;// third-party ad slot key
    private String exposureUrl;
    private String clickUrl;
    /**
     * mvMaterialList has no setter, so its MaterialBean entries come only from the parsed package.
     */
    private List<MaterialBean> mvMaterialList;
    /**
     * pm and cm can be replaced through setters; both setters store the list reference itself.
     */
    private List<String> pm;// third-party show tracking URLs
    private List<String> cm;// third-party click tracking URLs
    private String thirdAdUrl;
    private String thirdAdImage;// remote image of a third-party ad
    /**
     * sameThirdAdImage is a primitive, so it stays false until set, including when a parsed
     * package lacks the key.
     */
    private boolean sameThirdAdImage;
    /**
     * fileName, relativePath, folderPath, modifiedTime and zipName start null in a freshly parsed
     * object unless the package carries keys of those names; nothing here checks them.
     */
    private String fileName;
    private String relativePath;
    private String folderPath;
    private String modifiedTime;
    private String zipName;
    /**
     * videoName can be set but has no getter, so nothing in this class reads it back.
     */
    private String videoName;
    /**
     * Unlike the two booleans below, this mark is a String, so a test for downloaded is
     * "1".equals(value), which also handles null.
     */
    private String imageIsDownloaded;// "1" once the image is on disk
    /**
     * Primitive marks default to false, so a new or freshly parsed ad counts as not downloaded.
     */
    private boolean audioIsDownloaded;
    private boolean videoIsDownloaded;

    /**
     * id is read-only here: no setter exists, so an ad's id is always what its package gave.
     */
    public String getId() {
        return id;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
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

    public String getImage() {
        return image;
    }

    /**
     * setImage overwrites the only copy of the image path, so the server path must be saved
     * elsewhere first if it is still needed.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getVerticalImage() {
        return verticalImage;
    }

    public void setVerticalImage(String verticalImage) {
        this.verticalImage = verticalImage;
    }

    public String getVideo() {
        return video;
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

    public String getImageWidth() {
        return imageWidth;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public String getAudio() {
        return audio;
    }

    public String getAdZip() {
        return adZip;
    }

    public String getPzip() {
        return pzip;
    }

    public String getQzip() {
        return qzip;
    }

    public String getQbank() {
        return qbank;
    }

    public String getPmaterial() {
        return pmaterial;
    }

    public String getAdKey() {
        return adKey;
    }

    public String getWelcomeStatus() {
        return welcomeStatus;
    }

    public String getUnlockUrl() {
        return unlockUrl;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }

    public String getPosition() {
        return position;
    }

    public String getOpenType() {
        return openType;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    /**
     * openUrl can be rewritten after parsing; the previous value is not kept.
     */
    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaAge() {
        return mediaAge;
    }

    public String getVertiserId() {
        return vertiserId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getShowApps() {
        return showApps;
    }

    public String getChannel() {
        return channel;
    }

    public String getRegionCountry() {
        return regionCountry;
    }

    public String getRegionProvince() {
        return regionProvince;
    }

    public String getRegionCity() {
        return regionCity;
    }

    public String getDlNetType() {
        return dlNetType;
    }

    public String getThirdkey() {
        return thirdkey;
    }

    public String getExposureUrl() {
        return exposureUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public List<MaterialBean> getMvMaterialList() {
        return mvMaterialList;
    }

    /**
     * Returns the stored list itself, so changes the caller makes alter this ad.
     */
    public List<String> getPm() {
        return pm;
    }

    public void setPm(List<String> pm) {
        this.pm = pm;
    }

    public List<String> getCm() {
        return cm;
    }

    public void setCm(List<String> cm) {
        this.cm = cm;
    }

    public String getThirdAdUrl() {
        return thirdAdUrl;
    }

    public void setThirdAdUrl(String thirdAdUrl) {
        this.thirdAdUrl = thirdAdUrl;
    }

    public String getThirdAdImage() {
        return thirdAdImage;
    }

    public void setThirdAdImage(String thirdAdImage) {
        this.thirdAdImage = thirdAdImage;
    }

    public boolean isSameThirdAdImage() {
        return sameThirdAdImage;
    }

    public void setSameThirdAdImage(boolean sameThirdAdImage) {
        this.sameThirdAdImage = sameThirdAdImage;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    /**
     * Returns the raw mark, which is null until setImageIsDownloaded is called or the package
     * carries the key.
     */
    public String getImageIsDownloaded() {
        return imageIsDownloaded;
    }

    public void setImageIsDownloaded(String imageIsDownloaded) {
        this.imageIsDownloaded = imageIsDownloaded;
    }

    public boolean isAudioIsDownloaded() {
        return audioIsDownloaded;
    }

    public void setAudioIsDownloaded(boolean audioIsDownloaded) {
        this.audioIsDownloaded = audioIsDownloaded;
    }

    public boolean isVideoIsDownloaded() {
        return videoIsDownloaded;
    }

    public void setVideoIsDownloaded(boolean videoIsDownloaded) {
        this.videoIsDownloaded = videoIsDownloaded;
    }
}
