/*
 * Interstitial loader on AdDataManager for position 3, with the "infix/" prefix. Parsing keeps the
 * filtered first-party and third-party lists plus the common and specage lists, and a date bean
 * adds its self-ad list before moveAdsToCurrent runs. nextGeneral and nextAge form a chain:
 * generalAds, then ageAds, then saveAdList. getData reads the first-party cache, then the
 * third-party cache, then loadAdData. parseAdDetail returns the first in-range entry that meets
 * the rule for its type, serialized with video and tracking fields.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.ThirdAdSwitch;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.ImagePreloader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * <p>
 * 插屏广告
 */
public class InterstitialAdLoader extends AdDataManager {

    /**
     * Each loader constructor shown here sets the same three values: logTag, jsonPrefix and the
     * position.
     */
    public InterstitialAdLoader() {
        this.logTag = "插屏";
        this.jsonPrefix = "infix/";
        super.setPosition(3);
    }


    @Override
    protected void loadAds() {
        updateAd();
        updateThirdAd();
        // prepareSelfAd runs last, after both update calls.
        prepareSelfAd();
    }

    @Override
    protected void onJsonParsed(ADJsonBean bean) {
        adSourceAds = filterByAppAndRegion(bean.getAd());
        thirdSourceAds = filterByAppOnly(bean.getThirdparty());
        // Common items go to selfAdsSecond and specage items go to appFilterAds, both without
        // filtering.
        selfAdsSecond = bean.getCommon();
        appFilterAds = bean.getSpecage();
    }

    @Override
    protected void onDateLoaded(ADDateBean dateBean) {
        this.dateBean = dateBean;
        pendingAds = this.dateBean.getAd();
        thirdAds = this.dateBean.getThirtyPartyAd();
        // All three lists are taken from this bean before moveAdsToCurrent runs.
        selfAds = this.dateBean.getSelfad();
        moveAdsToCurrent();
    }

    @Override
    protected void onFileExists(ADDetailBean ad) {

    }

    @Override
    protected void onFileMissing(ADDetailBean ad) {

    }

    @Override
    public void nextGeneral() {
        // Shows the first infix ad. With none, ageAds is tried next, and then
        // saveAdList. The image path is resolved just before each show.
        if (hasItems(generalAds)) {
            // get(0) does not remove the ad from generalAds.
            currentAd = generalAds.get(0);
            // setImage writes the built path onto the list's own bean.
            currentAd.setImage(buildImagePath(currentAd));
            handleNextData();
        } else {
            nextAge();
        }
    }

    @Override
    public void nextAge() {
        if (hasItems(ageAds)) {
            currentAd = ageAds.get(0);
            currentAd.setImage(buildImagePath(currentAd));
            handleNextData();
        } else {
            // Reached when hasItems rejects both generalAds and ageAds.
            saveAdList();
        }
    }

    @Override
    public String getData() {
        String data = getAdData();
        ImagePreloader.log(logTag, "getADData === " + data);
        if (TextUtils.isEmpty(data)) {
            data = getThirdAdData();
        }
        return data;
    }

    private String getAdData() {
        String data = getLocalAdList(adCacheKey);
        ImagePreloader.log(logTag, "getData === " + data);
        if (TextUtils.isEmpty(data)) {
            data = getThirdAdData();
        }
        return data;
    }

    private String getThirdAdData() {
        // With both caches empty, loadAdData supplies the result instead of "".
        String data = getLocalAdList(thirdAdCacheKey);
        if (!TextUtils.isEmpty(data)) {
            return data;
        } else {
            return loadAdData();
        }
    }



    @Override
    protected String parseAdDetail(String value) {
        Gson gson = new Gson();
        List<ADDetailBean> adList = gson.fromJson(value, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        // Expired entries are skipped, and the first entry that matches its type rule is returned.
        // An infix ad needs its app to be not installed and not limited. A self ad needs
        // isSelfAdValid. Any other type needs ThirdAdSwitch.isOpen().
        for (ADDetailBean bean : adList) {
            if (!DateUtil.isInTimeRange(bean.getStartTime(), bean.getEndTime())) continue;
            if (AdTypeUtils.isAppAd(bean.getAdType())) {
                // isBlackListed is evaluated for every app ad, before the install check and
                // whether or not the app is installed.
                boolean blackListed = isBlackListed(bean);
                // An app ad that is installed or blacklisted is not returned, and the loop moves
                // on to the next entry.
                if (!AppInstallUtils.isInstalled(bean.getAppKey()) && !blackListed) {
                    return buildMediaJson(bean);
                }
            } else if (AdTypeUtils.isMediaAd(bean.getAdType())) {
                if (!isSelfAdValid(bean)) {
                    continue;
                }
                return buildMediaJson(bean);
            } else {
                // With the switch closed, each such entry is skipped, so a later app ad or self ad
                // can still win.
                if (!ThirdAdSwitch.isOpen()) continue;
                return buildMediaJson(bean);
            }
        }
        return "";
    }

    @Override
    public String buildMediaJson(ADDetailBean bean) {
        ADMediaBean adMediaBean = new ADMediaBean();
        adMediaBean.setAdType(bean.getAdType());
        adMediaBean.setMediaage(bean.getMediaAge());
        adMediaBean.setVertiserId(bean.getVertiserId());
        adMediaBean.setAppKey(bean.getAppKey());
        adMediaBean.setAppName(bean.getAppName());
        adMediaBean.setAppLink(bean.getOpenUrl());
        adMediaBean.setAppImagePath(getImageUrl(bean));
        adMediaBean.setOpenType(bean.getOpenType());
        adMediaBean.setAdID(bean.getId());
        adMediaBean.setMediatype(bean.getMediaType());
        adMediaBean.setAppSize(bean.getAppSize());
        adMediaBean.setUpdateTime(bean.getUpdateTime());
        // Beyond the banner fields, video, size and tracking URL fields are copied; the video path
        // comes from getVideoPath rather than from the raw bean.
        adMediaBean.setVideoType(bean.getVideoType());
        adMediaBean.setVideoTime(bean.getVideoTime());
        adMediaBean.setIqyId(bean.getIqyId());
        adMediaBean.setVideo(getVideoPath(bean));
        adMediaBean.setImageWidth(bean.getImageWidth());
        adMediaBean.setImageHeight(bean.getImageHeight());
        adMediaBean.setClick_url(bean.getClickUrl());
        adMediaBean.setExposure_url(bean.getExposureUrl());
        String json = new Gson().toJson(adMediaBean);
        ImagePreloader.logMessage("str = " + json);
        return json;
    }

}
