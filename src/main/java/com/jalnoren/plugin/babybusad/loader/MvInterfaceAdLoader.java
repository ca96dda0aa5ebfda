/*
 * Loader for the mv screen on AdDataManager at position 16 with the "mv/" prefix, whose ads are
 * zip packages of material files. A date bean starts a chain: pickPendingAd takes one dated ad,
 * and handleNextData routes it by ad type to finishCurrentAd or finishThirdAd. Each of these moves
 * the ad into curAdList or thirdShown until its list is empty, and the chain ends in saveAdList.
 * Missing files are downloaded as a zip and unzipped before the chain goes on. getData returns the
 * first-party cache, else a JSON of up to two in-range third-party materials built from
 * RemoteConfig.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.bean.LocalADBean;
import com.jalnoren.bean.MaterialBean;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.net.DownloadResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * mv界面广告
 */
public class MvInterfaceAdLoader extends AdDataManager {

    public MvInterfaceAdLoader() {
        this.logTag = "mv界面广告";
        jsonPrefix = "mv/";
        super.setPosition(16);
    }

    @Override
    protected void onJsonParsed(ADJsonBean bean) {
        adSourceAds = filterByAppAndRegion(bean.getAd());
        thirdSourceAds = filterByAppOnly(bean.getThirdparty());
    }

    @Override
    protected void loadAds() {
        // No self-ad step runs for this screen.
        updateAd();
        updateThirdAd();
    }

    @Override
    protected void onDateLoaded(ADDateBean dateBean) {
        this.dateBean = dateBean;
        pendingAds = this.dateBean.getAd();
        // A null list leaves adCount at its previous value.
        if (pendingAds != null) {
            adCount = pendingAds.size();
        }
        // Dated first-party ads are shown one at a time first. Third-party ads come only when
        // there are none, and saveAdList only when both lists are empty.
        if (adCount > 0) {
            // curAdList starts fresh for each date bean.
            curAdList = new ArrayList<>();
            pickPendingAd();
        } else {
            //开始预加载
            thirdAds = this.dateBean.getThirtyPartyAd();
            if (thirdAds != null && thirdAds.size() > 0) {
                // loadThirdPartyAds reads the third-party list from dateBean again before using
                // it.
                loadThirdPartyAds();
            } else {
                saveAdList();
            }
        }
    }

    @Override
    protected void onFileExists(final ADDetailBean ad) {
        // Only logs; neither a download nor handleNextData happens here.
        ImagePreloader.log(logTag, ad.getId() + "文件存在");
    }

    @Override
    protected void onFileMissing(ADDetailBean ad) {
        ImagePreloader.log(logTag, ad.getId() + "文件不存在");
        // A missing file is fetched as a zip and unzipped. saveUpdateTime then runs, followed by
        // handleNextData, which moves to the next ad. A failed download moves on without saving
        // the update time.
        downloadZip(ad, null, ad.getAdZip(), new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean bean) {
                ImagePreloader.log(logTag, "zip开始下载");
            }

            @Override
            public void onSuccess(ADDetailBean bean, DownloadResult info) {
                ImagePreloader.log(logTag, "info.path ==" + info.path);
                // The unzip callback, not the download callback, saves the update time and
                // advances the chain.
                unzipSingle(info.path, bean, new ZipCallback() {
                    @Override
                    public void onDone(ADDetailBean detailBean) {
                        saveUpdateTime(detailBean);
                        handleNextData();
                    }
                });
            }

            @Override
            public void onFailure(ADDetailBean bean, DownloadResult result) {
                handleNextData();
            }

        });
    }


    @Override
    public void updateThirdAd() {
        if (hasItems(thirdSourceAds)) {
            // Every third-party item is tagged "thirdad" before it joins selectedAds, so
            // handleNextData can route it.
            markAndAddItems(thirdSourceAds, "thirdad");
        }
    }

    private void markAndAddItems(List<ADDetailBean> items, String type) {
        for (ADDetailBean bean : items) {
            // The ad type is overwritten on the same bean objects that are added to selectedAds.
            bean.setAdType(type);
            // selectedAds is appended to and not cleared here, so each call adds these beans
            // again.
            selectedAds.add(bean);
        }
    }


    @Override
    public void buildRelativePath(String folderPath) {
        // Example: folderPath "/data/ads/" and ident "abc" give "/data/ads/mv/abc"; folderPath
        // must carry its own trailing separator.
        String relativePath = folderPath + jsonPrefix + currentAd.getIdent();
        currentAd.setRelativePath(relativePath);
    }

    @Override
    public void handleNextData() {
        // Any other ad type ends the chain with no further call.
        if ("ad".equals(currentAd.getAdType())) {
            finishCurrentAd();
        } else if ("thirdad".equals(currentAd.getAdType())) {
            finishThirdAd();
        }
    }

    @Override
    public void finishCurrentAd() {
        // currentAd moves from pendingAds to curAdList. Once pendingAds is empty, the third-party ads
        // follow. pendingAds must be non-null here.
        curAdList.add(currentAd);
        // remove takes out the first element equal to currentAd.
        pendingAds.remove(currentAd);
        if (pendingAds.size() == 0) {
            // After the last first-party ad, third-party preloading begins.
            loadThirdPartyAds();
        } else {
            pickPendingAd();
        }
    }

    @Override
    public void loadThirdPartyAds() {
        //开始预加载
        thirdAds = dateBean.getThirtyPartyAd();
        if (thirdAds != null && thirdAds.size() > 0) {
            prepareThirdAd();
        } else {
            saveAdList();
        }
    }

    private void finishThirdAd() {
        // thirdShown is created lazily and not reset here, so it keeps ads from earlier rounds.
        if (thirdShown == null) {
            thirdShown = new ArrayList<>();
        }
        thirdShown.add(currentAd);

        thirdAds.remove(currentAd);
        // thirdAds must be non-null here; when the removal leaves it empty, the chain ends with
        // saveAdList.
        if (thirdAds.size() == 0) {
            saveAdList();
        } else {
            prepareThirdAd();
        }
    }

    @Override
    protected boolean isFileComplete(ADDetailBean bean) {
        // True only when every material file exists and isUpdateNeeded is false. Any exception
        // counts as invalid.
        boolean materialsExist;
        try {
            materialsExist = checkMaterialsExist(bean);
            boolean updateNeeded = isUpdateNeeded(bean);
            return materialsExist && !updateNeeded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkMaterialsExist(ADDetailBean bean) {
        // A null or empty material list makes the ad count as incomplete.
        List<MaterialBean> list = bean.getMvMaterialList();
        if (list != null && list.size() > 0) {
            for (MaterialBean materialBean : list) {
                if (!checkMaterialFile(bean, materialBean)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean checkMaterialFile(ADDetailBean detailBean, MaterialBean bean) {
        String position = "";
        // Position "1" maps to pre_paster and "2" maps to pause_paster; any other value, null
        // included, maps to bg_paster.
        if ("1".equals(bean.getPosition())) {
            position = "pre_paster";
        } else if ("2".equals(bean.getPosition())) {
            position = "pause_paster";
        } else {
            position = "bg_paster";
        }
        // Example: relativePath "/data/ads/mv/abc" and position "2" give
        // "/data/ads/mv/abc/pause_paster".
        String path = detailBean.getRelativePath() + "/" + position;
        ImagePreloader.log(logTag, "mCurDetail path = " + path);

        if (!TextUtils.isEmpty(bean.getFileName())) {
            // Names are comma-separated and not trimmed; "a.png,b.png" checks both files, and the
            // first missing one fails the material.
            String[] filenames = bean.getFileName().split(",");
            for (String filename : filenames) {
                ImagePreloader.log(logTag, "filePath = " + path + "/" + filename);
                if (!existsLocal(path + "/" + filename)) {
                    return false;
                }
            }
            return true;
        } else {
            // A material with no file name counts as present.
            return true;
        }
    }

    @Override
    public String getData() {
        // The third-party branch is tried only when the first-party cache is empty.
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
        if (!TextUtils.isEmpty(data)) {
            return data;
        } else {
            return "";
        }
    }

    private String getThirdAdData() {
        // The third-party key is read from RemoteConfig here, not through getLocalAdList.
        String data = convertThirdAd(thirdAdCacheKey);
        ImagePreloader.log(logTag, "getThirdAdData === " + data);
        if (!TextUtils.isEmpty(data)) {
            return data;
        } else {
            return "";
        }
    }

    private String convertThirdAd(String rcKey) {
        String value = RemoteConfig.getString(rcKey, "");
        if (!TextUtils.isEmpty(value)) {
            return buildThirdAdList(value);
        } else {
            return "";
        }
    }

    private String buildThirdAdList(String value) {
        Gson gson = new Gson();
        // value must decode to a non-null list.
        List<ADDetailBean> adList = gson.fromJson(value, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        List<MaterialBean> list = new ArrayList<>();
        for (ADDetailBean bean : adList) {
            // The size check runs at the top of each pass, so at most two materials are kept.
            // Example: with three in-range entries, the method returns after the first two and the
            // third is never read.
            if (list.size() == 2) {
                return buildLocalAdJson(list);
            }
            if (DateUtil.isInTimeRange(bean.getStartTime(), bean.getEndTime())) {
                MaterialBean material = new MaterialBean();
                // Position "1" is kept; every other position, null included, becomes "2".
                if ("1".equals(bean.getPosition())) {
                    material.setPosition("1");
                } else {
                    material.setPosition("2");
                }
                // Besides the position, only the third-party URL and the ad id are copied.
                material.setThirdAdUrl(bean.getThirdAdUrl());
                material.setAdId(bean.getId());
                list.add(material);
            }
        }
        return buildLocalAdJson(list);
    }

    private String buildLocalAdJson(List<MaterialBean> list) {
        LocalADBean localADBean = new LocalADBean();
        localADBean.setAdType("thirdad");
        localADBean.setMvMaterialList(list);
        // An empty list gives "" instead of a JSON object with no materials.
        if (list.size() == 0) return "";
        return new Gson().toJson(localADBean);
    }

    @Override
    protected String parseAdDetail(String value) {
        Gson gson = new Gson();
        List<ADDetailBean> adList = gson.fromJson(value, new TypeToken<List<ADDetailBean>>() {
        }.getType());
        for (ADDetailBean bean : adList) {
            if (!DateUtil.isInTimeRange(bean.getStartTime(), bean.getEndTime())) continue;
            // An entry needs both valid dates and complete files, and the first such entry wins.
            if (!isFileComplete(bean)) continue;
            return buildMediaJson(bean);
        }
        return "";
    }

    @Override
    public String buildMediaJson(ADDetailBean bean) {
        LocalADBean localADBean = new LocalADBean();
        localADBean.setAdType(bean.getAdType());
        localADBean.setFolderPath(bean.getFolderPath());
        localADBean.setExposureUrl(bean.getExposureUrl());
        // The click URL field is filled from getUnlockUrl.
        localADBean.setClickUrl(bean.getUnlockUrl());
        localADBean.setVertiserId(bean.getVertiserId());
        localADBean.setAdId(bean.getId());
        // The bean's material list is set without further filtering.
        localADBean.setMvMaterialList(bean.getMvMaterialList());

        String json = new Gson().toJson(localADBean);
        ImagePreloader.logMessage("str = " + json);
        return json;
    }

}
