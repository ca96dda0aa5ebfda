/*
 * Banner-slot loader built on AdDataManager, using the "banner" log tag, the "banner/" prefix and
 * position 17. A parsed JSON bean yields first-party ads through filterByAppAndRegion and
 * third-party ads through filterByAppOnly. A date bean hands its two lists to moveAdsToCurrent.
 * getData returns cached JSON, trying the first-party key and then the third-party key.
 * parseAdDetail picks one entry from a JSON list and serializes it with buildMediaJson.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.ImagePreloader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class BannerAdLoader extends AdDataManager {

    public BannerAdLoader() {
        this.logTag = "banner";
        this.jsonPrefix = "banner/";
        super.setPosition(17);
    }


    @Override
    protected void loadAds() {
        // The first-party update runs before the third-party one, and no self-ad step runs for
        // banners.
        updateAd();
        updateThirdAd();

    }

    @Override
    protected void onJsonParsed(ADJsonBean bean) {
        // Both lists are replaced on each parse rather than merged with earlier results.
        adSourceAds = filterByAppAndRegion(bean.getAd());
        thirdSourceAds = filterByAppOnly(bean.getThirdparty());
    }

    @Override
    protected void onDateLoaded(ADDateBean dateBean) {
        // The date bean is stored before its lists are copied out, so moveAdsToCurrent works on the
        // lists from this bean.
        this.dateBean = dateBean;
        pendingAds = this.dateBean.getAd();
        thirdAds = this.dateBean.getThirtyPartyAd();
        moveAdsToCurrent();
    }

    @Override
    protected void onFileExists(ADDetailBean ad) {

    }

    @Override
    protected void onFileMissing(ADDetailBean ad) {

    }

    @Override
    public String getData() {
        // getAdData already falls back to the third-party cache. The result is the
        // first-party cache, else the third-party cache, else "".
        String data = getAdData();
        ImagePreloader.log(logTag, "getData === " + data);
        if (TextUtils.isEmpty(data)) {
            data = getThirdAdData();
        }
        return data;
    }

    private String getAdData() {
        String data = getLocalAdList(adCacheKey);
        ImagePreloader.log(logTag, "getADData === " + data);
        if (TextUtils.isEmpty(data)) {
            data = getThirdAdData();
        }
        return data;
    }

    /**
     * A null or empty cache value is turned into "", so callers never get null from this path.
     */
    private String getThirdAdData() {
        String data = getLocalAdList(thirdAdCacheKey);
        if (!TextUtils.isEmpty(data)) {
            return data;
        } else {
            return "";
        }
    }



    @Override
    protected String parseAdDetail(String value) {
        // value must decode to a non-null JSON array of ad details, and the order of that array
        // decides which ad wins.
        Gson gson = new Gson();
        List<ADDetailBean> adList = gson.fromJson(value, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean bean : adList) {
            if (!DateUtil.isInTimeRange(bean.getStartTime(), bean.getEndTime())) continue;
            // Only media ads must pass isSelfAdValid; an in-range ad of any other type is accepted
            // on its dates alone. Example: [expired, media failing isSelfAdValid, app ad in range]
            // returns the app ad.
            if (AdTypeUtils.isMediaAd(bean.getAdType())) {
                if (!isSelfAdValid(bean)) {
                    continue;
                }
            }
            return buildMediaJson(bean);
        }
        // Reached when no entry passes, including when the list is empty.
        return "";
    }

    @Override
    public String buildMediaJson(ADDetailBean bean) {
        // Copies the display fields into an ADMediaBean. The image path comes from
        // getImageUrl, not from the raw bean.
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
        String json = new Gson().toJson(adMediaBean);
        ImagePreloader.logMessage("str = " + json);
        return json;
    }

}
