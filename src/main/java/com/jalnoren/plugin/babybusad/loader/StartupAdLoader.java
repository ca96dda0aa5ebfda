/*
 * Prepares splash-screen ads from several groups: own ads, third-party ads, channel-filtered self
 * ads, common ads and age-specific ads. loadFromDateBean starts with the own ads when there are
 * any, and otherwise goes to third-party ads or, if there are none, to age ads. handleNextData
 * sends each finished ad to a finisher chosen by its type string. finishCurrentAd saves after
 * every own ad and then moves on to loadThirdPartyAds. Download callbacks send analytics events
 * chosen by ad type. getData tries the cached lists one after another. updateThirdAdList writes
 * the shown third-party ads, then the independent ads, then calls updateAllAgeAds.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.FileNameUtil;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 开屏广告管理
 */
public class StartupAdLoader extends AdDataManager {

    /***********************************************************初始化***************************************************************/

    /**
     * 初始化
     */
    public StartupAdLoader() {
        logTag = "开屏";
        jsonPrefix = "startup/";
        super.setPosition(1);
    }

    @Override
    protected void onJsonParsed(ADJsonBean adJsonBean) {
        // Each group gets its own filter: the ad list by app and region, third-party ads by app,
        // the inde list by channel. The common and age-specific lists are kept as they are.
        adSourceAds = filterByAppAndRegion(adJsonBean.getAd());
        thirdSourceAds = filterByAppOnly(adJsonBean.getThirdparty());
        selfAdsFirst = filterByChannel(adJsonBean.getInde());
        selfAdsSecond = adJsonBean.getCommon();
        appFilterAds = adJsonBean.getSpecage();
    }

    @Override
    protected void loadAds() {
        loadAllScenes();
    }

    @Override
    protected void onDateLoaded(ADDateBean adDateBean) {
        loadFromDateBean(adDateBean);
    }

    /**
     * 更新广告数据
     *
     * @param adDateBean 广告数据，包括第三方广告
     */
    @Override
    public void loadFromDateBean(ADDateBean adDateBean) {
        this.dateBean = adDateBean;

        pendingAds = this.dateBean.getAd();
        if (pendingAds != null) {
            adCount = pendingAds.size();
        }

        // For example, with two own ads, curAdList is reset and pickPendingAd starts. With no own
        // ads and one third-party ad, fetchThirdAdInfo runs. With neither, the flow goes straight
        // to loadAgeAds.
        if (adCount > 0) {
            curAdList = new ArrayList<>();
            pickPendingAd();
        } else {
            thirdAds = this.dateBean.getThirtyPartyAd();
            if (thirdAds != null && thirdAds.size() > 0) {
                fetchThirdAdInfo();
            } else {
                loadAgeAds();
            }
        }
    }

    /************************************************************************判断本地文件是否存在***********************************/
    @Override
    protected void onFileExists(ADDetailBean adDetailBean) {
        ImagePreloader.log(logTag, "文件存在 = " + adDetailBean.getRelativePath());
        ImagePreloader.log(logTag, "文件存在 = " + adDetailBean.getAppKey());
        prepareLocalImage(adDetailBean);
    }

    /**
     * 准备文件名和相对路径
     *
     * @param relativePath 相对路径前缀
     */
    @Override
    public void buildRelativePath(String relativePath) {
        // Third-party ads always take their file name from getImage, even in vertical mode.
        if (App.getInstance().isVertical && !AdTypeUtils.isThirdAd(currentAd.getAdType())) {
            currentAd.setFileName(FileNameUtil.fileNameOfUrl(currentAd.getVerticalImage()));
        } else {
            currentAd.setFileName(FileNameUtil.fileNameOfUrl(currentAd.getImage()));
        }
        String path = relativePath + jsonPrefix + currentAd.getIdent();
        currentAd.setRelativePath(path);
    }

    /**
     * 根据横竖屏获取当前广告的图片URL
     *
     * @param adDetailBean 广告信息
     * @return 图片URL
     */
    @Override
    public String buildImagePath(ADDetailBean adDetailBean) {
        String imgUrl = App.getInstance().isVertical ? currentAd.getVerticalImage() : currentAd.getImage();
        return AdShowManager.getInstance().imageHost + imgUrl;
    }

    /**
     * 判断本地广告文件是否有效
     *
     * @param adDetailBean 广告信息
     * @return 是否有效，出错时返回false
     */
    @Override
    public boolean isLocalFileExists(ADDetailBean adDetailBean) {
        String path = adDetailBean.getRelativePath() + "/" + adDetailBean.getFileName();
        boolean valid;
        try {
            // The ternary binds after &&, so the strict image check applies only to image ads that
            // are not third-party. Every other ad only needs a valid file. Any exception counts as
            // not present.
            valid = isImageAd(adDetailBean) && !AdTypeUtils.isThirdAd(adDetailBean.getAdType())
                    ? FileUtils.isImageFileValid(path) : FileUtils.isFileValid(path);
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }
    /************************************************************************判断本地文件是否存在end***********************************/

    @Override
    protected void onFileMissing(ADDetailBean adDetailBean) {
        ImagePreloader.log(logTag, "文件不存在");
        // On success every type goes on to handleNextData. On failure third-party ads end their
        // flow, and other types go on to handleNextData without their update time.
        startDownloadImage(adDetailBean, null, new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean ad) {
                // At download start, reportSelfAdClick sends at most one event, chosen by the ad's
                // type.
                reportSelfAdClick(adDetailBean);
            }

            @Override
            public void onSuccess(ADDetailBean ad, DownloadResult result) {
                // The show event is sent before the update time is saved and before handleNextData
                // moves on.
                reportAdShow(ad);
                // Third-party ads never get an update time saved.
                if (!AdTypeUtils.isThirdAd(adDetailBean.getAdType())) {
                    saveUpdateTime(adDetailBean);
                    ImagePreloader.log(logTag, "图片下载完成--id=" + ad.getId());
                }
                handleNextData();
            }

            @Override
            public void onFailure(ADDetailBean ad, DownloadResult result) {
                ImagePreloader.log(logTag, "图片下载失败--id=" + ad.getId());
                // On failure only "selfad" ads send an event.
                reportSelfAdShow(ad);
                // 判断是否为第三方广告
                if (AdTypeUtils.isThirdAd(ad.getAdType())) {
                    loadAgeAds();
                } else {
                    handleNextData();
                }
            }
        });
    }

    /**
     * 自投广告展示事件
     *
     * @param adDetailBean 广告信息
     */
    final void reportSelfAdShow(ADDetailBean adDetailBean) {
        // Other ad types send nothing here.
        if ("selfad".equals(adDetailBean.getAdType())) {
            reportWithLabel("a5daca3494a4459dbe297232d2f0a15e", adDetailBean);
        }
    }

    /**
     * 广告点击事件
     *
     * @param adDetailBean 广告信息
     */
    final void reportSelfAdClick(ADDetailBean adDetailBean) {
        // The type checks run in order and the first match decides. A type that matches none of
        // them sends no event.
        if ("selfad".equals(adDetailBean.getAdType())) {
            reportWithLabel("c6299917eb324d12b2f340a5d1336a70", adDetailBean);
        } else if (AdTypeUtils.isThirdAd(adDetailBean.getAdType())) {
            reportThirdAdClick("第三方广告", adDetailBean.getId());
        } else if (AdTypeUtils.isIndependentAd(adDetailBean.getAdType())) {
            reportOpenClick(adDetailBean);
        }
    }

    private void reportThirdAdClick(String access, String adId) {
        // The third-party branch and reportOpenClick share one event id. Only the label differs: a
        // fixed text here, the open-type name there.
        AnalyticsManager.getInstance().reportEventWithParam("81213C15B554E6CA6AA62181F02590DA", access, adId);
    }

    private void reportOpenClick(ADDetailBean adDetailBean) {
        String openType = AdTypeUtils.getOpenTypeName(adDetailBean.getOpenType());
        AnalyticsManager.getInstance()
                .reportEventWithParam("81213C15B554E6CA6AA62181F02590DA", openType, adDetailBean.getId());
    }

    /**
     * 广告展示事件
     *
     * @param adDetailBean 广告信息
     */
    final void reportAdShow(ADDetailBean adDetailBean) {
        if ("selfad".equals(adDetailBean.getAdType())) {
            reportWithLabel("5dd020620871498d9226a12d2c6bc5c2", adDetailBean);
        } else if (AdTypeUtils.isThirdAd(adDetailBean.getAdType())) {
            reportThirdAdShow("第三方广告", adDetailBean.getId());
        } else if (AdTypeUtils.isIndependentAd(adDetailBean.getAdType())) {
            reportOpenShow(adDetailBean);
        }
    }

    private void reportThirdAdShow(String access, String adId) {
        // This shares its event id with reportOpenShow in the same way.
        AnalyticsManager.getInstance().reportEventWithParam("5CF41279B210AA7EEF97EBEED44C028A", access, adId);
    }

    private void reportOpenShow(ADDetailBean adDetailBean) {
        String openType = AdTypeUtils.getOpenTypeName(adDetailBean.getOpenType());
        AnalyticsManager.getInstance()
                .reportEventWithParam("5CF41279B210AA7EEF97EBEED44C028A", openType, adDetailBean.getId());
    }

    /*****************************************获取广告数据*******************************/
    @Override
    public String getData() {
        // Falls through the caches in order: own ads, then third-party (getThirdAdData), then
        // independent (getIndependentAdData), then loadAdData. The first non-empty string wins.
        String data = getLocalAdList(adCacheKey);
        ImagePreloader.log(logTag, "getAdData === " + data);
        return TextUtils.isEmpty(data) ? getThirdAdData() : data;
    }

    /**
     * 获取第三方广告数据
     *
     * @return 第三方广告数据
     */
    private String getThirdAdData() {
        String data = getLocalAdList(thirdAdCacheKey);
        ImagePreloader.log(logTag, "getThirdAdData === " + data);
        // If the third-party cache is empty, the chain falls through to the independent ads and
        // then to loadAdData.
        return TextUtils.isEmpty(data) ? getIndependentAdData() : data;
    }

    /**
     * 获取独立广告数据
     *
     * @return 独立广告数据
     */
    private String getIndependentAdData() {
        String data = getLocalAdList(independentSelfAdKey);
        ImagePreloader.log(logTag, "getIndependentAdData === " + data);
        return TextUtils.isEmpty(data) ? loadAdData() : data;
    }

    /*****************************************获取广告数据end*******************************/

    @Override
    public String getImageUrl(ADDetailBean ad) {
        return App.getInstance().isVertical ? ad.getVerticalImage() : ad.getImage();
    }

    /**
     * 根据横竖屏设置图片路径
     *
     * @param adDetailBean 广告信息
     */
    @Override
    public void prepareLocalImage(ADDetailBean adDetailBean) {
        if (AdTypeUtils.isThirdAd(adDetailBean.getAdType())) {
            // The original image value must be copied before the landscape branch replaces image
            // with the local path.
            adDetailBean.setThirdAdImage(adDetailBean.getImage());
        }
        if (App.getInstance().isVertical) {
            adDetailBean.setVerticalImage(buildLocalFolderPath(adDetailBean) + "/" + adDetailBean.getFileName());
        } else {
            adDetailBean.setImage(buildLocalFolderPath(adDetailBean) + "/" + adDetailBean.getFileName());
        }
    }

    /**
     * 下载完成后同样按横竖屏设置本地图片路径（folderPath即buildLocalFolderPath）
     */
    @Override
    void setLocalImage(ADDetailBean ad, String folderPath) {
        prepareLocalImage(ad);
    }

    /**
     * 处理完当前广告后处理下一条数据
     */
    @Override
    public void handleNextData() {
        ImagePreloader.log(logTag, "handleNextData");
        // Routing is by the exact type string: "ad" finishes an own ad, "thirdad" finishes a
        // third-party ad, and any other type goes to handleNextMedia.
        if ("ad".equals(currentAd.getAdType())) {
            finishCurrentAd();
        } else if ("thirdad".equals(currentAd.getAdType())) {
            finishThirdAd();
        } else {
            handleNextMedia();
        }
    }

    @Override
    public void finishCurrentAd() {
        curAdList.add(currentAd);
        pendingAds.remove(currentAd);

        // The list is saved after every own ad, not only at the end, so the cache grows as each ad
        // finishes.
        saveAdList();
        if (pendingAds.size() == 0) {
            // Once the own ads are done, the flow moves to the third-party ads through
            // loadThirdPartyAds.
            loadThirdPartyAds();
        } else {
            pickPendingAd();
        }
    }

    /**
     * 判断第三方广告是否处理完毕
     */
    private void finishThirdAd() {
        // thirdShown is created on first use. thirdAds must be the list set in
        // loadFromDateBean and contain currentAd.
        if (thirdShown == null) {
            thirdShown = new ArrayList<>();
        }
        thirdShown.add(currentAd);
        thirdAds.remove(currentAd);
        // When the last third-party ad is removed, the flow moves to age ads. Otherwise the next
        // third-party ad is fetched.
        if (thirdAds.size() == 0) {
            loadAgeAds();
        } else {
            fetchThirdAdInfo();
        }
    }

    /*******************第三方广告*******************************************/
    @Override
    public void updateThirdAdList() {
        ImagePreloader.log(logTag, "updateThirdAd");
        // A non-empty shown list either merges into the cached entry or replaces it, and an empty
        // or null list clears the cache. A null first element returns early, skipping
        // updateIndependentAds.
        if (hasItems(thirdShown)) {
            ImagePreloader.log(logTag, "mCurThirdAdList size = " + thirdShown.size());
            String displayAds = new Gson().toJson(thirdShown);
            ADDetailBean adDetailBean = thirdShown.get(0);
            if (adDetailBean == null) {
                return;
            } else {
                // When the image is the same, only some fields of the cached entry are refreshed.
                // Otherwise the whole cached list is replaced by the shown list.
                if (adDetailBean.isSameThirdAdImage()) {
                    mergeOnlineThirdAd();
                } else {
                    RemoteConfig.putString(thirdAdCacheKey, displayAds);
                }
            }
        } else {
            RemoteConfig.remove(thirdAdCacheKey);
        }
        updateIndependentAds();
    }

    private void mergeOnlineThirdAd() {
        try {
            //本地数据
            String localAds = RemoteConfig.getString(thirdAdCacheKey, "");
            ImagePreloader.log(logTag, "本地数据更新前 = " + localAds);
            List<ADDetailBean> localDetailBeans = new Gson().fromJson(localAds, new TypeToken<List<ADDetailBean>>() {
            }.getType());
            //在线数据
            ADDetailBean onlineDetailBean = thirdShown.get(0);
            String onlineJson = new Gson().toJson(thirdShown);
            ImagePreloader.log(logTag, "在线数据 = " + onlineJson);
            //将在线数据的pm、cm写入本地数据
            localDetailBeans.get(0).setPm(onlineDetailBean.getPm());
            localDetailBeans.get(0).setCm(onlineDetailBean.getCm());
            //跳转地址直接替换成在线的
            localDetailBeans.get(0).setOpenUrl(onlineDetailBean.getOpenUrl());

            //本地数据
            String updatedLocalAds = new Gson().toJson(localDetailBeans);
            ImagePreloader.log(logTag, "本地数据更新后 = " + updatedLocalAds);
            //更新本地数据
            RemoteConfig.putString(thirdAdCacheKey, updatedLocalAds);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /*******************第三方独立广告*******************************************/
    private void updateIndependentAds() {
        ImagePreloader.log(logTag, "upDateIndependent");
        if (hasItems(splashShown)) {
            String localJson = RemoteConfig.getString(independentSelfAdKey, "");
            String onlineJson = new Gson().toJson(splashShown);
            // The cache is rewritten only when the new JSON differs from the stored string, which
            // avoids a write when nothing changed.
            if (!TextUtils.isEmpty(onlineJson) && !localJson.equals(onlineJson)) {
                RemoteConfig.putString(independentSelfAdKey, onlineJson);
            }
        } else {
            RemoteConfig.remove(independentSelfAdKey);
        }
        // updateAllAgeAds runs whether the independent list was written or removed.
        updateAllAgeAds();
    }

    public String getSelectedId() {
        // With no selected ad, both getters return an empty string instead of null.
        return selectedAd != null ? selectedAd.getId() : "";
    }

    public String getSelectedOpenUrl() {
        return selectedAd != null ? selectedAd.getOpenUrl() : "";
    }

    /*******************第三方独立广告 end*******************************************/
}
