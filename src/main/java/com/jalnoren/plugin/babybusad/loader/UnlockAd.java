/*
 * Selects and serves the unlock ads at position 9, keeping only the region-filtered ad list. When
 * an ad's folder is not fresh, its qzip archive is downloaded and unpacked, and the folder time is
 * saved. finishCurrentAd then moves the ad to curAdList and picks the next pending ad, or saves
 * the list once none remain. getData reads the cached list and returns, as LocalADBean JSON, the
 * first in-range ad whose folder is fresh.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.bean.LocalADBean;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class UnlockAd extends AdDataManager {

    public UnlockAd() {
        logTag = "ad = \u89e3\u9501";
        jsonPrefix = "unlock/";
        super.setPosition(9);
    }

    @Override
    protected void onJsonParsed(ADJsonBean data) {
        // The common and getSpecage lists are ignored at this position.
        adSourceAds = filterByAppAndRegion(data.getAd());
    }

    @Override
    protected void loadAds() {
        loadAdOnly();
    }

    @Override
    protected void onDateLoaded(ADDateBean dateBean) {
        loadAdsFromDate(dateBean);
    }

    @Override
    protected void onFileExists(ADDetailBean currentAd) {
        // Only logs; no flags or paths change here.
        LogUtil.logWithTag(logTag, "\u6587\u4ef6\u5b58\u5728");
    }

    @Override
    protected void onFileMissing(ADDetailBean currentAd) {
        LogUtil.logWithTag(logTag, currentAd.getId() + "\u6587\u4ef6\u4e0d\u5b58\u5728");
        // The queue advances from onDone, so the next ad starts after this archive is unpacked
        // and its time is saved; a failed download advances it without saving the time.
        downloadZip(currentAd, null, currentAd.getQzip(), new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean ad) {
                // The download start and the download success each send their own tracking event
                // with the ad id.
                AnalyticsManager.getInstance().trackEvent("5865125b5c6346cc9e16dbc39fd3746a", ad.getId());
            }

            @Override
            public void onSuccess(ADDetailBean ad, DownloadResult result) {
                AnalyticsManager.getInstance().trackEvent("74b93e22813344719b7d5923dd67a8ef", ad.getId());
                // Unpacks with the inherited unzipSingle, starting from result.zipBase; the queue
                // advances only when onDone runs.
                unzipSingle(result.zipBase, ad, new ZipCallback() {
                    @Override
                    public void onDone(ADDetailBean successAd) {
                        saveLocalTime(successAd, successAd.getFolderPath());
                        finishCurrentAd();
                    }
                });
            }

            @Override
            public void onFailure(ADDetailBean failAd, DownloadResult result) {
                finishCurrentAd();
            }
        });
    }

    @Override
    public void buildRelativePath(String rootPath) {
        // Uses the currentAd field, not a parameter. Example: root "/r/" and ident "k1" give
        // "/r/unlock/k1".
        String relativePath = rootPath + jsonPrefix + currentAd.getIdent();
        currentAd.setRelativePath(relativePath);
    }

    @Override
    public void saveUpdateTime(ADDetailBean currentAd) {
        // The time is taken from the folder path, which isFileComplete also checks.
        saveLocalTime(currentAd, currentAd.getFolderPath());
    }

    @Override
    public boolean isFileComplete(ADDetailBean currentAd) {
        return isLocalFileFresh(currentAd, currentAd.getFolderPath());
    }

    @Override
    public void finishCurrentAd() {
        // Every ad lands in curAdList, whether its download succeeded or failed. Example: with
        // pending [A, B], finishing A leaves [B] and picks B; finishing B empties the queue and
        // calls saveAdList.
        curAdList.add(currentAd);
        pendingAds.remove(currentAd);
        if (pendingAds.size() == 0) {
            saveAdList();
        } else {
            pickPendingAd();
        }
    }

    @Override
    public String getData() {
        String adData = RemoteConfig.getString(adCacheKey, "");
        // An empty or missing cache gives "" without parsing.
        return !TextUtils.isEmpty(adData) ? parseAdDetail(adData) : "";
    }

    @Override
    public String parseAdDetail(String adData) {
        // Returns the first ad in list order that is in its time range and has a fresh folder, or
        // "" if none is found.
        List<ADDetailBean> adList = new Gson().fromJson(adData, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean ad : adList) {
            if (!DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                continue;
            }
            if (isFileComplete(ad)) {
                LocalADBean localAD = new LocalADBean();
                localAD.setFolderPath(ad.getFolderPath());
                localAD.setQbank(ad.getQbank());
                localAD.setExposureUrl(ad.getExposureUrl());
                // The click URL comes from the ad's unlock URL.
                localAD.setClickUrl(ad.getUnlockUrl());
                localAD.setVertiserId(ad.getVertiserId());
                localAD.setAdId(ad.getId());
                return new Gson().toJson(localAD);
            }
        }
        return "";
    }
}
