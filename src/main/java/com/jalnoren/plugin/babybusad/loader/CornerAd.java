/*
 * Selects and serves the ads shown at position 4, on top of the AdDataManager load-and-download
 * cycle. After parsing, it keeps the region-filtered ad list plus the common and getSpecage lists.
 * Each ad either has its local files marked as present or gets its icon downloaded, and for open
 * type 3 its video too; processing then advances through handleNextData. getData first tries the
 * cached ad list and keeps the pick in selectedAd. If the cache yields nothing, it returns a JSON
 * array of self ads that pass the time, install, file and blacklist tests. The getSelected*
 * accessors only read selectedAd, which in this class only parseAdDetail sets.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetUtil;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CornerAd extends AdDataManager {

    /**
     * Replaced by a new empty list at each getSelfAdData call and filled only by addValidAds, so
     * results never carry over between calls.
     */
    private List<ADDetailBean> filteredAds;

    /**
     * Sets this loader's log tag, the "welcomere/" json prefix and position 4; the other loaders
     * differ in these same values.
     */
    public CornerAd() {
        logTag = "\u5de6\u4e0b\u89d2";
        jsonPrefix = "welcomere/";
        super.setPosition(4);
    }

    @Override
    protected void onJsonParsed(ADJsonBean data) {
        // Only the ad list passes through filterByAppAndRegion; the common and getSpecage lists
        // are kept as delivered.
        adSourceAds = filterByAppAndRegion(data.getAd());
        selfAdsSecond = data.getCommon();
        appFilterAds = data.getSpecage();
    }

    @Override
    protected void loadAds() {
        // Uses the base loadNoThird path, where UnlockAd and WelcomeAd use loadAdOnly.
        loadNoThird();
    }

    @Override
    protected void onDateLoaded(ADDateBean dateBean) {
        // Uses loadFromDateBean, where the other two loaders call loadAdsFromDate.
        loadFromDateBean(dateBean);
    }

    @Override
    protected void onFileExists(ADDetailBean currentAd) {
        LogUtil.logWithTag(logTag, "\u6587\u4ef6\u5b58\u5728 = " + currentAd.getId());
        LogUtil.logWithTag(logTag, "\u6587\u4ef6\u5b58\u5728 = " + currentAd.getAppKey());
        // Points the image at the local icon.png before the flags are set, so the ad carries a
        // local path from here on.
        prepareLocalImage(currentAd);
        // "1" is the same string value the download callbacks set and test; open type 3 also gets
        // its video flag, so both flags read as done.
        currentAd.setImageIsDownloaded("1");
        if ("3".equals(currentAd.getOpenType())) {
            currentAd.setVideoIsDownloaded(true);
        }
    }

    @Override
    protected void onFileMissing(ADDetailBean currentAd) {
        // Open types 2 and 5 need no local files while the network is available
        if (NetUtil.isNetworkAvailable() && ("2".equals(currentAd.getOpenType()) || "5".equals(currentAd.getOpenType()))) {
            // Advances with no download and no saved update time.
            handleNextData();
        } else {
            // For open type 3, the icon and video downloads run side by side. Each success sets its
            // flag and checks the other's under the ad's lock, so finishWithAd runs once both have
            // arrived, and only once. A failure sets its flag too, and then moves on with
            // handleNextData, without the update time.
            downloadFile(currentAd, "icon", new DownloadCallback() {
                @Override
                public void onStart(ADDetailBean ad) {
                    // The download-start event goes through reportAdEvent, which chooses the
                    // report call by ad type.
                    reportAdEvent(ad);
                }

                @Override
                public void onSuccess(ADDetailBean ad, DownloadResult result) {
                    // The completed-image report is sent before the lock is taken; only the flag
                    // update and the finish decision run under it.
                    onImageDownloaded(ad);
                    synchronized (ad) {
                        ad.setImageIsDownloaded("1");
                        if ("3".equals(ad.getOpenType())) {
                            if (ad.isVideoIsDownloaded()) {
                                finishWithAd(ad);
                            }
                        } else {
                            finishWithAd(ad);
                        }
                    }
                    LogUtil.logWithTag(logTag, "\u56fe\u7247\u4e0b\u8f7d\u5b8c\u6210");
                }

                @Override
                public void onFailure(ADDetailBean ad, DownloadResult result) {
                    LogUtil.logWithTag(logTag, "\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25");
                    synchronized (ad) {
                        ad.setImageIsDownloaded("1");
                        // Example: the video succeeded earlier, so its flag is true; this icon
                        // failure then reaches handleNextData here, and no time is saved.
                        if (!"3".equals(ad.getOpenType()) || ad.isVideoIsDownloaded()) {
                            handleNextData();
                        }
                    }
                }
            });

            // The video download starts as soon as downloadFile returns, without waiting for the
            // icon.
            if ("3".equals(currentAd.getOpenType())) {
                downloadMedia(currentAd, "video", new DownloadCallback() {
                    @Override
                    public void onStart(ADDetailBean ad) {
                    }

                    @Override
                    public void onSuccess(ADDetailBean ad, DownloadResult result) {
                        synchronized (ad) {
                            ad.setVideoIsDownloaded(true);
                            // The image flag is "1" after an icon success and also after an icon
                            // failure, so a video success that follows a failed icon still calls
                            // finishWithAd and saves the time.
                            if ("1".equals(ad.getImageIsDownloaded())) {
                                finishWithAd(ad);
                            }
                        }
                        LogUtil.logWithTag(logTag, "\u89c6\u9891\u4e0b\u8f7d\u5b8c\u6210");
                    }

                    @Override
                    public void onFailure(ADDetailBean ad, DownloadResult result) {
                        LogUtil.logWithTag(logTag, "\u89c6\u9891\u4e0b\u8f7d\u5931\u8d25");
                        synchronized (ad) {
                            ad.setVideoIsDownloaded(true);
                            if ("1".equals(ad.getImageIsDownloaded())) {
                                handleNextData();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The modified time is recorded before handleNextData moves processing on.
     */
    final void finishWithAd(ADDetailBean ad) {
        saveUpdateTime(ad);
        handleNextData();
    }

    @Override
    public boolean isLocalFileExists(ADDetailBean currentAd) {
        // Ads typed "ad" go through isAdFilesReady, which also requires video.mp4 for open type 3;
        // any other type, "selfad" included, needs only icon.png under its relative path.
        if ("ad".equals(currentAd.getAdType())) {
            return isAdFilesReady(currentAd);
        }
        return isIconReady(currentAd);
    }

    private boolean isAdFilesReady(ADDetailBean currentAd) {
        boolean result = isIconReady(currentAd);
        if ("3".equals(currentAd.getOpenType())) {
            boolean videoExists = existsLocal(currentAd.getRelativePath() + "/" + "video.mp4");
            // Example: icon.png present but video.mp4 missing gives false; the icon result holds
            // only when both files exist.
            if (!result || !videoExists) {
                result = false;
            }
        }
        return result;
    }

    private boolean isIconReady(ADDetailBean currentAd) {
        return existsLocal(currentAd.getRelativePath() + "/" + "icon.png");
    }

    @Override
    public String getData() {
        // The self-ad list is built only when the cached path returns "", either because nothing
        // is cached or because no cached ad qualifies; selectedAd is not touched on that path.
        String data = getCachedAdData();
        if (TextUtils.isEmpty(data)) {
            data = getSelfAdData();
        }
        LogUtil.logWithTag(logTag, "\u83b7\u53d6\u6570\u636e == " + data);
        return data;
    }

    private String getCachedAdData() {
        String adData = RemoteConfig.getString(adCacheKey, "");
        LogUtil.logWithTag(logTag, "getADData === " + adData);
        return !TextUtils.isEmpty(adData) ? parseAdDetail(adData) : "";
    }

    @Override
    public String parseAdDetail(String adData) {
        // Walks the list in order and returns the first match as a single JSON object, not a list.
        // Type "2" ads are chosen with no file check; others need isAdFilesReady. selectedAd is
        // set only on a match, so if nothing matches it keeps its earlier value.
        List<ADDetailBean> adList = new Gson().fromJson(adData, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean ad : adList) {
            if (!DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                continue;
            }
            if ("2".equals(ad.getOpenType())) {
                selectedAd = ad;
                LogUtil.logWithTag(logTag, "h5\u548c\u6e90\u7801");
                return new Gson().toJson(ad);
            }
            if (isAdFilesReady(ad)) {
                selectedAd = ad;
                return new Gson().toJson(ad);
            }
            LogUtil.logWithTag(logTag, "\u4fee\u6539\u65f6\u95f4\u4e0d\u540c");
        }
        return "";
    }

    private String getSelfAdData() {
        // A fresh list makes each getData call rebuild the self-ad result from scratch.
        filteredAds = new ArrayList<>();
        String commonData = readLocalValue(selfAdCacheKey);
        if (!TextUtils.isEmpty(commonData)) {
            addValidAds(commonData);
        }
        // This list is read before the age check, and its value is ignored when the age is "0".
        String ageData = readLocalValue(selfAdKeyPrefix + getAppAge());
        // Age 0 skips the age list. Otherwise the key is selfAdKeyPrefix plus the age, e.g. prefix
        // + "3".
        boolean useAgeList = !getAppAge().equals("0");
        if (useAgeList && !TextUtils.isEmpty(ageData)) {
            addValidAds(ageData);
        }
        // Common ads come first, then age ads; nothing is de-duplicated, so an ad present in both
        // lists appears twice.
        return filteredAds.size() > 0 ? new Gson().toJson(filteredAds) : "";
    }

    private void addValidAds(String data) {
        List<ADDetailBean> adList = new Gson().fromJson(data, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean ad : adList) {
            LogUtil.logWithTag(logTag, "intime =" + DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime()));
            LogUtil.logWithTag(logTag, "!isAppInstalled =" + !AppInstallUtils.isInstalled(ad.getAppKey()));
            LogUtil.logWithTag(logTag, "fileIsExits =" + isLocalFileExists(ad));
            LogUtil.logWithTag(logTag, "!isOnBlackList =" + !isBlackListed(ad));
            // All four tests must hold. isLocalFileExists uses the ad's own type, so a self ad
            // needs only icon.png. The log lines above evaluate each test separately, so every
            // check runs twice per ad.
            if (DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())
                    && !AppInstallUtils.isInstalled(ad.getAppKey())
                    && isLocalFileExists(ad)
                    && !isBlackListed(ad)) {
                filteredAds.add(ad);
            }
        }
    }

    /**
     * Like the other getSelected* accessors, this returns "" until parseAdDetail has set
     * selectedAd.
     */
    public String getSelectedSourceCode() {
        return selectedAd != null ? selectedAd.getSourceCode() : "";
    }

    public String getSelectedOpenUrl() {
        return selectedAd != null ? selectedAd.getOpenUrl() : "";
    }

    public String getSelectedFolderPath() {
        return selectedAd != null ? selectedAd.getFolderPath() : "";
    }

    /**
     * Returns the same value as getSelectedId.
     */
    public String getSelectedAdId() {
        return selectedAd != null ? selectedAd.getId() : "";
    }

    public String getSelectedId() {
        return selectedAd != null ? selectedAd.getId() : "";
    }

    @Override
    public void prepareLocalImage(ADDetailBean currentAd) {
        // Uses the same icon.png name that isIconReady checks, so a prepared image path and the
        // readiness test refer to one file.
        currentAd.setFileName("icon.png");
        currentAd.setImage(buildLocalFolderPath(currentAd) + "/" + currentAd.getFileName());
    }

    public String getSelectedOpenType() {
        return selectedAd != null ? selectedAd.getOpenType() : "";
    }

    final void onImageDownloaded(ADDetailBean ad) {
        LogUtil.logWithTag(logTag, "img \u4e0b\u8f7d\u5b8c\u6210");
        // "ad" reports through recordAdShown, overridden below; "selfad" reports through
        // reportWithLabel; any other type sends nothing.
        if ("ad".equals(ad.getAdType())) {
            recordAdShown("8B28005EB3F200B7A2355BEDA74A4881", ad);
        } else if ("selfad".equals(ad.getAdType())) {
            reportWithLabel("8B28005EB3F200B7A2355BEDA74A4881", ad);
        }
    }

    final void reportAdEvent(ADDetailBean ad) {
        // Same type dispatch as onImageDownloaded, with the event id used when a download starts.
        if ("ad".equals(ad.getAdType())) {
            recordAdShown("963BFCD7B4267C2EC69C8A927DA75B7A", ad);
        } else if ("selfad".equals(ad.getAdType())) {
            reportWithLabel("963BFCD7B4267C2EC69C8A927DA75B7A", ad);
        }
    }

    @Override
    public void recordAdShown(String eventId, ADDetailBean currentAd) {
        // Sends the given event id, a fixed category label and the ad id.
        AnalyticsManager.getInstance().trackAdEvent(eventId, "\u5e7f\u544a", currentAd.getId());
    }
}
