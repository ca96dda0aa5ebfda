/*
 * Selects and serves the welcome ads at position 11, overriding most of the base download steps.
 * Each pending ad with a pzip URL gets a folder at internalRoot plus "/v4bbgg/welcome/" plus its
 * ident. If the folder is not fresh, the archive is downloaded, unpacked and deleted. The folder's
 * modified seconds and the ad's update time are then stored under a per-ad key. finishCurrentAd
 * walks pendingAds until it is empty; saveAdList then writes curAdList to adCacheKey, or removes
 * the key if the list is empty. getData returns the first in-range fresh ad as LocalADBean JSON.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.bean.LocalADBean;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.FileNameUtil;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.app.AppPaths;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.ZipUtils;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

public class WelcomeAd extends AdDataManager {

    public WelcomeAd() {
        logTag = "\u4ea7\u54c1\u5b9a\u5236";
        jsonPrefix = "welcome/";
        super.setPosition(11);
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
        // Logs the whole date bean as JSON before loading.
        LogUtil.logWithTag(logTag, new Gson().toJson(dateBean));
        loadAdsFromDate(dateBean);
    }

    @Override
    public void prepareCurrentAd() {
        // Example: ident "w1" gives the relative path "/v4bbgg/welcome/w1" and the folder
        // internalRoot + "/v4bbgg/welcome/w1".
        buildRelativePath("/v4bbgg/");
        currentAd.setFolderPath(AppPaths.dirs.internalRoot + currentAd.getRelativePath());
        downloadCurrentAd();
    }

    @Override
    public void buildRelativePath(String rootPath) {
        // The file name is taken from the pzip URL, and the folder name comes from the ident.
        currentAd.setFileName(FileNameUtil.fileNameOfUrl(currentAd.getPzip()));
        String relativePath = rootPath + jsonPrefix + currentAd.getIdent();
        currentAd.setRelativePath(relativePath);
    }

    @Override
    public void downloadCurrentAd() {
        try {
            // A fresh folder skips the download, but the stored time is rewritten before the ad is
            // finished.
            if (isFileComplete(currentAd)) {
                onFileExists(currentAd);
                saveUpdateTime(currentAd);
                finishCurrentAd();
                return;
            }
            LogUtil.logWithTag(logTag, "Create file");
            onFileMissing(currentAd);
        } catch (Exception e) {
            // Any exception is only printed; nothing after the throwing call in this method runs.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isFileComplete(ADDetailBean currentAd) {
        boolean result = isLocalFileFresh(currentAd, currentAd.getFolderPath());
        LogUtil.logWithTag(logTag, "111result = " + result);
        return result;
    }

    @Override
    protected void onFileExists(ADDetailBean currentAd) {
        LogUtil.logWithTag(logTag, "\u6587\u4ef6\u5b58\u5728");
    }

    @Override
    protected void onFileMissing(ADDetailBean currentAd) {
        // Failure finishes the ad without storing a time, so the next check finds it not fresh and
        // it is downloaded again.
        downloadZip(currentAd, null, currentAd.getPzip(), new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean ad) {
            }

            @Override
            public void onSuccess(ADDetailBean ad, DownloadResult result) {
                unzipSingle(result.zipBase, ad, new ZipCallback() {
                    @Override
                    public void onDone(ADDetailBean successAd) {
                        saveLocalTime(successAd, successAd.getFolderPath());
                        finishCurrentAd();
                    }
                });
            }

            @Override
            public void onFailure(ADDetailBean ad, DownloadResult result) {
                finishCurrentAd();
            }
        });
    }

    @Override
    public void unzipSingle(String zipPath, ADDetailBean detailBean, ZipCallback callback) {
        LogUtil.logWithTag(logTag, "111upZip \u89e3\u538b path = " + zipPath);
        try {
            // The download is at zipPath + ".zip" and is unpacked into the ad's folder. The
            // callback runs only if both unzip and delete return without throwing; otherwise the
            // ad is finished without its time.
            ZipUtils.unzip(zipPath + ".zip", detailBean.getFolderPath());
            FileUtils.deleteFile(zipPath + ".zip");
            callback.onDone(detailBean);
            // Runs after onDone returns, and by then finishCurrentAd may already have started the
            // next ad.
            LogUtil.logMessage("111zip \u5220\u9664");
        } catch (Exception e) {
            e.printStackTrace();
            // The ad is still finished, so one bad archive does not stop the queue.
            finishCurrentAd();
        }
    }

    @Override
    public String readLocalTime(ADDetailBean currentAd) {
        // Returns the stored "<seconds>|<update time>" string, or "" if none is stored.
        return RemoteConfig.getString(buildLocalKey(currentAd), "");
    }

    @Override
    public String buildLocalKey(ADDetailBean currentAd) {
        // Example: type "ad", position 11 and ident "w1" give "ad_save_11_w1".
        return currentAd.getAdType() + "_save_" + adPosition + "_" + currentAd.getIdent();
    }

    @Override
    public void saveUpdateTime(ADDetailBean currentAd) {
        saveLocalTime(currentAd, currentAd.getFolderPath());
    }

    @Override
    public void saveLocalTime(ADDetailBean currentAd, String path) {
        // Stored as "<modified seconds>|<update time>"
        currentAd.setModifiedTime("" + (new File(path).lastModified() / 1000));
        // File.lastModified is in milliseconds and returns 0 for a missing path. Example: 5000 ms
        // is stored as "5", and a missing folder is stored as "0".
        String beanString = currentAd.getModifiedTime() + "|" + currentAd.getUpdateTime();
        RemoteConfig.putString(buildLocalKey(currentAd), beanString);
    }

    @Override
    public String getData() {
        String adData = RemoteConfig.getString(adCacheKey, "");
        if (!TextUtils.isEmpty(adData)) {
            // An empty cache stays "" and is returned as is.
            adData = parseAdDetail(adData);
        }
        LogUtil.logWithTag(logTag, "111getADData === " + adData);
        return adData;
    }

    @Override
    public String parseAdDetail(String adData) {
        // Returns the first in-range ad with a fresh folder, copying only the fields the welcome
        // screen reads.
        List<ADDetailBean> adList = new Gson().fromJson(adData, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean ad : adList) {
            if (!DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                continue;
            }
            if (isFileComplete(ad)) {
                LocalADBean localAD = new LocalADBean();
                localAD.setFolderPath(ad.getFolderPath());
                localAD.setExposureUrl(ad.getExposureUrl());
                localAD.setVertiserId(ad.getVertiserId());
                localAD.setAdId(ad.getId());
                localAD.setPmaterial(ad.getPmaterial());
                localAD.setAdKey(ad.getAdKey());
                localAD.setWelcomeStatus(ad.getWelcomeStatus());
                return new Gson().toJson(localAD);
            }
        }
        return "";
    }

    @Override
    public void pickPendingAd() {
        // Always takes the head of the queue, which must not be empty. An ad with no pzip is
        // finished at once without any download.
        currentAd = pendingAds.get(0);
        if (TextUtils.isEmpty(currentAd.getPzip())) {
            finishCurrentAd();
        } else {
            prepareCurrentAd();
        }
    }

    @Override
    public void finishCurrentAd() {
        // Every ad, failed ones included, is added to curAdList before the queue moves on.
        curAdList.add(currentAd);
        pendingAds.remove(currentAd);
        if (pendingAds.size() == 0) {
            saveAdList();
        } else {
            pickPendingAd();
        }
    }

    @Override
    protected void saveAdList() {
        LogUtil.logWithTag(logTag, "updateAd");
        // The cache is rewritten only when the new JSON differs from what is stored; an empty
        // curAdList removes the key.
        if (hasItems(curAdList)) {
            String oldData = RemoteConfig.getString(adCacheKey, "");
            String newData = new Gson().toJson(curAdList);
            if (!TextUtils.isEmpty(newData) && !oldData.equals(newData)) {
                RemoteConfig.putString(adCacheKey, newData);
            }
        } else {
            RemoteConfig.remove(adCacheKey);
        }
    }

    @Override
    public void removeLocalResources(String folderPath) {
        LogUtil.logWithTag(logTag, "removeLocalResources " + folderPath);
        // Deletes the ad's whole folder path, whatever it contains.
        FileUtils.deleteFile(folderPath);
    }

    @Override
    public String buildLocalFolderPath(ADDetailBean detailBean) {
        // Gives the same folder that prepareCurrentAd stores, internalRoot plus the relative path.
        return AppPaths.dirs.internalRoot + detailBean.getRelativePath();
    }
}
