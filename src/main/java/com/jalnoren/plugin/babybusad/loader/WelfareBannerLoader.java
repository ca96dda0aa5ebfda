/*
 * Builds the welfare banner ad list: parsed JSON is split into own and third-party ads, each kept
 * only while inside its start and end time and tagged "ad" or "thirdad" before it is added to
 * selectedAds. Third-party ads from the date data are moved one by one into thirdShown, and
 * loading then goes on to age ads. getData works separately from cached JSON read through
 * RemoteConfig, turning in-range own ads and allowed third-party ads into a JSON array of media
 * beans.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.ThirdAdSwitch;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * des: welfarebanner相关内容的获取
 */
public class WelfareBannerLoader extends AdDataManager {

    public WelfareBannerLoader() {
        logTag = "福利banner";
        jsonPrefix = "welfarebanner/";
        super.setPosition(18);
    }

    @Override
    protected void onJsonParsed(ADJsonBean jsonBean) {
        // Own ads go through filterByAppAndRegion and third-party ads through filterByAppOnly; the
        // results feed updateAd and updateThirdAd.
        adSourceAds = filterByAppAndRegion(jsonBean.getAd());
        thirdSourceAds = filterByAppOnly(jsonBean.getThirdparty());
    }

    @Override
    protected void onDateLoaded(ADDateBean dateBean) {
        // This field and both lists are overwritten before moveAdsToCurrent runs, which reads the new
        // values.
        this.dateBean = dateBean;
        //广告数据列表
        pendingAds = this.dateBean.getAd();
        //第三方广告数据列表
        thirdAds = this.dateBean.getThirtyPartyAd();
        moveAdsToCurrent();
    }

    @Override
    protected void onFileMissing(ADDetailBean ad) {

    }

    @Override
    protected void onFileExists(ADDetailBean ad) {

    }

    @Override
    protected void loadAds() {
        // Own ads are appended to selectedAds before third-party ads, so own ads always come first.
        updateAd();
        updateThirdAd();
    }


    @Override
    protected void moveThirdAds() {
        // Recursive: each pass builds the URL for currentAd, moves it from thirdAds to thirdShown
        // and calls itself again, so the stack grows by one frame per pass; when the list is
        // empty, loadAgeAds continues the chain.
        if (thirdAds != null && thirdAds.size() > 0) {
            //下载下一个
            if (thirdShown == null) {
                thirdShown = new ArrayList<>();
            }
            buildThirdAdUrl();
            //不管是否可以添加，先从队列中移除
            thirdAds.remove(currentAd);
            thirdShown.add(currentAd);
            ImagePreloader.printWithTag(logTag, "mCurThirdAdList size = " + thirdShown.size());
            moveThirdAds();
        } else {
            loadAgeAds();
        }
    }

    @Override
    protected void updateAd() {
        if (hasItems(adSourceAds)) {
            filterAndAddAds(adSourceAds, "ad");
        }
    }

    @Override
    public void updateThirdAd() {
        if (hasItems(thirdSourceAds)) {
            filterAndAddAds(thirdSourceAds, "thirdad");
        }
    }

    /**
     * The adType is set on the bean itself, so it also stays on the object in the source list;
     * out-of-range beans are skipped but not removed from the source.
     */
    private void filterAndAddAds(List<ADDetailBean> adList, String adType) {
        for (ADDetailBean bean : adList) {
            if (DateUtil.isInTimeRange(bean.getStartTime(), bean.getEndTime())) {
                bean.setAdType(adType);
                selectedAds.add(bean);
            }
        }
    }

    /**
     * Own ads are read first so their positions fill usedPositions before third-party ads are
     * checked; own ad at position 2 plus third-party ads at 2 and 3 gives the own ad at 2 and the
     * third-party ad at 3.
     */
    @Override
    public String getData() {
        //用于存放已经推荐过的广告位置，避免重复内容
        List<String> usedPositions = new ArrayList<String>();

        List<ADMediaBean> data = new ArrayList<ADMediaBean>();
        //广告数据获取
        String jsonAd = RemoteConfig.getString(adCacheKey, "");
        if (!TextUtils.isEmpty(jsonAd)) {
            List<ADDetailBean> ads = new Gson().fromJson(jsonAd, new TypeToken<List<ADDetailBean>>() {
            }.getType());
            if (null != ads && ads.size() > 0) {
                for (ADDetailBean ad : ads) {
                    if (DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                        //没有相同的内容，则推荐广告
                        if (!isBlackListed(ad)) {
                            data.add(toMediaBean(ad));
                            // Only own ads that are shown reserve a position; a blacklisted own ad
                            // leaves its position open to third-party ads.
                            usedPositions.add(ad.getPosition());
                        }
                    }
                }
            }
        }
        //第三方广告数据获取
        String thirdAdJson = RemoteConfig.getString(thirdAdCacheKey, "");
        if (!TextUtils.isEmpty(thirdAdJson)) {
            List<ADDetailBean> ads = new Gson().fromJson(thirdAdJson, new TypeToken<List<ADDetailBean>>() {
            }.getType());
            if (null != ads && ads.size() > 0) {
                for (ADDetailBean ad : ads) {
                    if (DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                        // Third-party positions are never added to usedPositions, so two
                        // third-party ads with the same position can both be added.
                        if (ThirdAdSwitch.isOpen()) {
                            if (isPositionFree(usedPositions, ad.getPosition())) {
                                data.add(toMediaBean(ad));
                            }
                        }
                    }
                }
            }
        }

        // An empty string, not an empty JSON array, is returned when no ad qualifies.
        String result = "";
        if (data.size() > 0) {
            result = new Gson().toJson(data);
            ImagePreloader.printWithTag(logTag, "getData = " + result);
        } else {
            ImagePreloader.printWithTag(logTag, "getData = null");
        }
        return result;
    }

    /**
     * 判断要插入广告的位置是否已经有广告
     *
     * @param usedPositions    需要展示的广告位置列表
     * @param position         待插入广告的位置
     * @return true插入，false不插入
     */
    private boolean isPositionFree(List<String> usedPositions, String position) {
        // A null or empty list means every position is free.
        if (usedPositions != null && usedPositions.size() > 0) {
            for (String usedPosition : usedPositions) {
                if (usedPosition.equals(position)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 转换为媒体数据
     */
    private ADMediaBean toMediaBean(ADDetailBean ad) {
        // Image and video paths come from getImageUrl and getVideoPath, not raw bean fields;
        // openUrl becomes the link and bannerTitle the title.
        ADMediaBean media = null;
        if (ad != null) {
            media = new ADMediaBean();
            media.setAdType(ad.getAdType());
            media.setVertiserId(ad.getVertiserId());
            media.setAppKey(ad.getAppKey());
            media.setAppName(ad.getAppName());
            media.setAppLink(ad.getOpenUrl());
            media.setAppImagePath(getImageUrl(ad));
            media.setOpenType(ad.getOpenType());
            media.setAdID(ad.getId());
            media.setMediatype(ad.getMediaType());
            media.setVideoType(ad.getVideoType());
            media.setVideoTime(ad.getVideoTime());
            media.setIqyId(ad.getIqyId());
            media.setVideo(getVideoPath(ad));
            media.setTitle(ad.getBannerTitle());
            media.setAppSize(ad.getAppSize());
            media.setClick_url(ad.getClickUrl());
            media.setExposure_url(ad.getExposureUrl());
            media.setPosition(ad.getPosition());
        }
        return media;
    }

}
