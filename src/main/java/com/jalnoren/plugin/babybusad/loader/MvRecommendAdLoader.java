package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.net.DownloadResult;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses ad position 13 with the "mvre/" path prefix. Only self ads from the common list are used.
 */
public class MvRecommendAdLoader extends AdDataManager {

    public MvRecommendAdLoader() {
        this.logTag = "mv推荐";
        this.jsonPrefix = "mvre/";
        super.setPosition(13);
    }

    @Override
    protected void loadAds() {
        prepareSelfAd();
    }

    @Override
    protected void onJsonParsed(ADJsonBean bean) {
        selfAdsSecond = bean.getCommon();
    }

    @Override
    protected void onDateLoaded(ADDateBean bean) {
        prepareCurrentAd();
    }

    @Override
    protected void onFileExists(ADDetailBean ad) {
        ImagePreloader.log(logTag, "文件存在 = " + ad.getRelativePath());
        ImagePreloader.log(logTag, "文件存在 = " + ad.getAppKey());
        // When the image is already on disk, the ad is marked as shown and the self-ad cache is
        // synced straight away.
        prepareLocalImage(ad);
        updateSelfAdCache();
    }

    @Override
    protected void onFileMissing(ADDetailBean ad) {
        ImagePreloader.log(logTag, "文件不存在");
        startDownloadImage(ad, null, new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean bean) {
            }

            @Override
            public void onSuccess(ADDetailBean bean, DownloadResult info) {
                ImagePreloader.log(logTag, "图片下载完成 ＝ " + bean.getId());
                saveUpdateTime(bean);
                updateSelfAdCache();
            }

            @Override
            public void onFailure(ADDetailBean bean, DownloadResult result) {
                // A failed download only logs, so the cache stays as it was.
                ImagePreloader.log(logTag, "图片下载失败");
            }

        });
    }


    /**
     * The cache is written only when the JSON of selfAds differs from what is stored. A null or
     * empty list clears the cache. readLocalValue must return non-null, since equals is called on
     * its result.
     */
    final void updateSelfAdCache() {
        ImagePreloader.log(logTag, "upDateAllAge");
        if (hasItems(selfAds)) {
            String adJson = readLocalValue(selfAdCacheKey);
            String newJson = new Gson().toJson(selfAds);
            if (!adJson.equals(newJson)) {
                writeLocalValue(selfAdCacheKey, newJson);
            }
        } else {
            removeLocalValue(selfAdCacheKey);
        }
    }


    @Override
    public void prepareSelfAd() {
        // Only the first common item becomes the self ad, retagged "selfad". With no items,
        // selfAds and currentAd keep their earlier values.
        if (hasItems(selfAdsSecond) && selfAdsSecond.size() > 0) {
            currentAd = selfAdsSecond.get(0);
            currentAd.setAdType("selfad");

            selfAds = new ArrayList<>();
            selfAds.add(currentAd);
        }
    }

    @Override
    public String getData() {
        String data = readLocalValue(selfAdCacheKey);
        ImagePreloader.log(logTag, "getData = " + data);
        if (!TextUtils.isEmpty(data)) {
            // The cached list is filtered through parseAdDetail, which returns the first entry
            // that passes isSelfAdValid.
            return parseAdDetail(data);
        } else {
            return "";
        }
    }

    @Override
    public void handleNextData() {

    }

    @Override
    public String parseAdDetail(String value) {
        Gson gson = new Gson();
        List<ADDetailBean> detailList = gson.fromJson(value, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean bean : detailList) {
            if (!isSelfAdValid(bean)) continue;
            return buildMediaJson(bean);
        }
        return "";
    }

    @Override
    public String buildMediaJson(ADDetailBean bean) {
        // Built by string concatenation with every value quoted and escaped as a JSON string. A
        // null getter result becomes the text "null".
        String json = "{\"appKey\":" + quote(bean.getAppKey()) + "," +
                "\"appName\":" + quote(bean.getAppName()) + "," +
                "\"appLink\":" + quote(bean.getOpenUrl()) + "," +
                "\"image\":" + quote(getImageUrl(bean)) + "," +
                "\"adId\":" + quote(bean.getId()) + "," +
                "\"openType\":" + quote(bean.getOpenType()) + "}";
        ImagePreloader.log(logTag, "getJsonData" + " = " + json);
        return json;
    }

    private static String quote(Object value) {
        return new JsonPrimitive(String.valueOf(value)).toString();
    }
}
