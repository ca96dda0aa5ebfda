/*
 * Prepares the rest-screen ads by overriding the protected hooks and path methods of
 * AdDataManager. Each ad needs two local pieces: an image whose name comes from the URL for the
 * current orientation, and a zip archive extracted into folderPath/zip. isFileComplete checks both
 * pieces and stores the two results in shared fields. onFileMissing reads those fields and
 * downloads only the missing pieces. When both pieces are marked, processZip records the zip
 * folder's time and finishCurrentAd either picks the next pending ad or saves the list. getData
 * reads the cached list and returns a small JSON summary of the first usable ad, or an empty
 * string.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.bean.LocalADBean;
import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.FileNameUtil;
import com.jalnoren.utils.ZipUtils;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 休息界面广告管理
 */
public class RestAdLoader extends AdDataManager {

    /***********************************************************初始化***************************************************************/

    /**
     * 初始化
     */
    public RestAdLoader() {
        // jsonPrefix goes between the caller's prefix and the ad ident in buildRelativePath, so it must
        // end with "/". For example, "ad/" + "rest/" + "42" gives "ad/rest/42".
        logTag = "ad = 休息";
        jsonPrefix = "rest/";
        super.setPosition(10);
    }

    @Override
    protected void onJsonParsed(ADJsonBean adJsonBean) {
        // Only the ad group of the parsed JSON is kept, after filtering by app and region; this
        // override does not read the other groups of ADJsonBean.
        adSourceAds = filterByAppAndRegion(adJsonBean.getAd());
    }

    @Override
    protected void loadAds() {
        // Loading goes through loadAdOnly, so this screen works with the single ad list and none
        // of the third-party or age lists.
        loadAdOnly();
    }

    @Override
    protected void onDateLoaded(ADDateBean adDateBean) {
        loadAdsFromDate(adDateBean);
    }

    /************************************************************************判断本地文件是否存在***********************************/
    @Override
    protected void onFileExists(ADDetailBean adDetailBean) {
        ImagePreloader.log(logTag, "文件存在");
        // The files are already present, so the only step is to point the ad's image field at the
        // local copy; nothing is downloaded and no time is saved.
        prepareLocalImage(adDetailBean);
    }
    /************************************************************************判断本地文件是否存在end***********************************/

    /**********************************************************判断是否有图片需要下载*****************************************/
    private boolean hasImage;
    /**
     * Both flags hold the result of the most recent isFileComplete call. Another call in between,
     * such as one made by parseAdDetail, overwrites them before onFileMissing reads them.
     */
    private boolean hasZip;

    /**
     * Relies on hasImage and hasZip having been set by isFileComplete for this same ad. Each half
     * is downloaded only if it is missing. The two halves finish independently, and processZip
     * runs once both are marked.
     */
    @Override
    protected void onFileMissing(ADDetailBean adDetailBean) {
        // 判断图片文件是否存在
        if (hasImage) {
            ImagePreloader.log(logTag, "背景图存在");
            // The existing image still goes through markImageDownloaded, so processZip runs if the
            // zip half was already marked.
            markImageDownloaded(adDetailBean);
        } else {
            downloadImage(adDetailBean);
        }
        // 判断zip资源是否存在
        if (hasZip) {
            ImagePreloader.log(logTag, "zip资源存在");
            // The existing zip still goes through markAudioDownloaded, so the image half and the
            // zip half meet at the same check.
            markAudioDownloaded(adDetailBean);
        } else {
            downloadAudio(adDetailBean);
        }
    }

    /**
     * 图片下载成功后的处理
     *
     * @param adDetailBean 广告信息
     */
    synchronized void markImageDownloaded(ADDetailBean adDetailBean) {
        // The image flag is the string "1", while the audio flag is a boolean. markAudioDownloaded
        // tests for "1", so the two forms must stay as they are.
        adDetailBean.setImageIsDownloaded("1");
        // Both mark methods are synchronized on this loader. When the image and zip callbacks
        // finish separately, only the later of the two sees both flags set and calls processZip.
        if (adDetailBean.isAudioIsDownloaded()) {
            processZip(adDetailBean);
        }
    }

    /**
     * 资源下载成功后的处理
     *
     * @param adDetailBean 广告信息
     */
    synchronized void markAudioDownloaded(ADDetailBean adDetailBean) {
        adDetailBean.setAudioIsDownloaded(true);
        // "1".equals also handles a null flag, which counts as not downloaded.
        if ("1".equals(adDetailBean.getImageIsDownloaded())) {
            processZip(adDetailBean);
        }
    }

    /**
     * The zip path must be set before finishCurrentAd, because finishCurrentAd moves on to the next ad or
     * saves the list.
     */
    private void processZip(ADDetailBean adDetailBean) {
        // The time is stored under the same folderPath + "/zip" path that isFileComplete passes to
        // isLocalFileFresh.
        saveLocalTime(adDetailBean, adDetailBean.getFolderPath() + "/zip");
        finishCurrentAd();
    }

    /**
     * 下载zip资源
     *
     * @param adDetailBean 广告信息
     */
    private void downloadAudio(ADDetailBean adDetailBean) {
        // The zip URL is taken from getAudio. onSuccess then unzips the archive from
        // folderPath/zipName.
        downloadZip(adDetailBean, null, adDetailBean.getAudio(), new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean ad) {
                ImagePreloader.log(logTag, "下载zip");
                // This event is sent with the ad id when the zip download starts, and a second
                // event follows on success.
                AnalyticsManager.getInstance().reportEvent("e5c7f4951a794778ae0102a1158fa5f7", ad.getId(), true);
            }

            @Override
            public void onSuccess(ADDetailBean ad, DownloadResult result) {
                AnalyticsManager.getInstance().reportEvent("e01aaacf48594dbd9d3573036f006ad8", ad.getId(), true);
                // The archive is at folderPath/zipName. It is extracted into folderPath/zip/, the
                // same folder isFileComplete and processZip look at.
                unzipSingle(ad.getFolderPath() + "/" + ad.getZipName(), ad, new ZipCallback() {
                    @Override
                    public void onDone(ADDetailBean ad) {
                        // markAudioDownloaded runs only after unzipSingle has finished both the
                        // extraction and the delete.
                        markAudioDownloaded(ad);
                    }
                });
            }

            // On failure neither the zip flag nor processZip is reached from this callback.
            @Override
            public void onFailure(ADDetailBean ad, DownloadResult result) {
            }
        });
    }

    /**
     * 下载图片
     *
     * @param adDetailBean 广告信息
     */
    private void downloadImage(ADDetailBean adDetailBean) {
        // On success the image half is marked, and processZip runs only if the zip half is already
        // marked.
        startDownloadImage(adDetailBean, null, new DownloadCallback() {
            @Override
            public void onStart(ADDetailBean ad) {
                ImagePreloader.log(logTag, "下载图片");
            }

            @Override
            public void onSuccess(ADDetailBean ad, DownloadResult result) {
                markImageDownloaded(ad);
            }

            @Override
            public void onFailure(ADDetailBean ad, DownloadResult result) {
            }
        });
    }
    /**********************************************************判断是否有图片需要下载end*****************************************/

    /**
     * 准备文件名和相对路径
     *
     * @param relativePath 相对路径前缀
     */
    @Override
    public void buildRelativePath(String relativePath) {
        // Both this method and buildImagePath choose the URL by isVertical. The local file name
        // therefore matches the file that gets downloaded.
        if (App.getInstance().isVertical) {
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
        // The URL is read from currentAd, not from the parameter, so currentAd must be the ad
        // being downloaded.
        String imgUrl = App.getInstance().isVertical ? currentAd.getVerticalImage() : currentAd.getImage();
        return AdShowManager.getInstance().imageHost + imgUrl;
    }

    /**
     * 根据横竖屏设置图片路径
     *
     * @param adDetailBean 广告信息
     */
    @Override
    public void prepareLocalImage(ADDetailBean adDetailBean) {
        if (App.getInstance().isVertical) {
            // The folder comes from buildLocalFolderPath and the file name from buildRelativePath.
            // For example, a folder path plus "/a.png" replaces the remote vertical URL.
            adDetailBean.setVerticalImage(buildLocalFolderPath(adDetailBean) + "/" + adDetailBean.getFileName());
        } else {
            adDetailBean.setImage(buildLocalFolderPath(adDetailBean) + "/" + adDetailBean.getFileName());
        }
    }

    @Override
    public boolean isFileComplete(ADDetailBean adDetailBean) {
        // hasImageFile needs the relativePath and fileName fields, which buildRelativePath sets on
        // the ad.
        hasImage = hasImageFile(adDetailBean);
        hasZip = isLocalFileFresh(adDetailBean, adDetailBean.getFolderPath() + "/zip");
        // The ad counts as complete only when both the image and a fresh zip folder are present.
        return hasImage && hasZip;
    }

    /***********************************************************判断是否有zip*******************************************/

    /**
     * 解压文件
     *
     * @param fileAbsolutePath zip文件路径
     */
    @Override
    public void unzipSingle(String fileAbsolutePath, final ADDetailBean adDetailBean, final ZipCallback callback) {
        // The callback fires only after both unzip and delete succeed. Any exception, including
        // one thrown by the callback itself, is printed and swallowed, and onDone is not
        // called again.
        ImagePreloader.log(logTag, "upZip 解压 path = " + fileAbsolutePath);
        // 解压目标目录
        String targetFolder = adDetailBean.getFolderPath() + "/zip/";
        try {
            // When App.isNewZip is set, the target folder is emptied so that old extracted files
            // do not mix with the new ones. Otherwise the folder is only created.
            if (App.isNewZip) {
                FileUtils.clearDir(targetFolder);
            } else {
                FileUtils.createDir(targetFolder);
            }
            ZipUtils.unzip(fileAbsolutePath, targetFolder);
            // The archive is deleted only after unzip succeeds, so a failed extraction leaves the
            // archive on disk.
            FileUtils.deleteFile(fileAbsolutePath);
            callback.onDone(adDetailBean);
            ImagePreloader.log(logTag, "zip 删除");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 判断图片是否存在
     *
     * @return 是否存在
     */
    private boolean hasImageFile(ADDetailBean adDetailBean) {
        // For example, a relativePath of "ad/rest/42" and a fileName of "a.png" give
        // "ad/rest/42/a.png".
        String fullPath = adDetailBean.getRelativePath() + "/" + adDetailBean.getFileName();
        return existsLocal(fullPath);
    }

    @Override
    public void saveUpdateTime(ADDetailBean ad) {
        // This uses the same path as processZip, so both save the time under one key.
        saveLocalTime(ad, ad.getFolderPath() + "/zip");
    }

    /***********************************************************判断是否有zip end*******************************************/
    @Override
    public void finishCurrentAd() {
        curAdList.add(currentAd);
        // The ad moves from pending to finished. The whole list is saved once, only after the last
        // pending ad is done.
        pendingAds.remove(currentAd);

        if (pendingAds.size() == 0) {
            saveAdList();
        } else {
            pickPendingAd();
        }
    }

    /*****************************************获取广告数据*******************************/
    @Override
    public String getData() {
        // If nothing is cached, the default "" makes getData return an empty string.
        String data = RemoteConfig.getString(adCacheKey, "");
        if (!TextUtils.isEmpty(data)) {
            return parseAdDetail(data);
        }
        return "";
    }

    /**
     * 解析广告数据，返回第一个在有效期内且资源齐全的广告
     *
     * @param adDetail 广告信息
     * @return 广告信息
     */
    @Override
    public String parseAdDetail(String adDetail) {
        // A malformed string makes Gson throw JsonSyntaxException, and this method does not catch
        // it.
        List<ADDetailBean> ads = new Gson().fromJson(adDetail, new TypeToken<List<ADDetailBean>>() {
        }.getType());

        for (ADDetailBean ad : ads) {
            // Ads outside their start and end times are skipped before any file check.
            if (!DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                continue;
            }
            // The list order decides the result: the first in-range ad with a complete image and
            // zip is returned. This call also overwrites hasImage and hasZip.
            if (isFileComplete(ad)) {
                LocalADBean localAdInfo = new LocalADBean();
                // 只缓存这几个字段
                localAdInfo.setAdId(ad.getId());
                localAdInfo.setFolderPath(ad.getFolderPath());
                localAdInfo.setExposureUrl(ad.getExposureUrl());
                localAdInfo.setVertiserId(ad.getVertiserId());
                // The image stored is the vertical or landscape field, chosen by the current
                // orientation.
                localAdInfo.setImage(getImageUrl(ad));

                return new Gson().toJson(localAdInfo);
            }
        }

        // An empty string means that no cached ad is both in range and complete.
        return "";
    }

    /**
     * 获取图片路径
     *
     * @param ad 广告信息
     * @return 图片路径
     */
    @Override
    public String getImageUrl(ADDetailBean ad) {
        return App.getInstance().isVertical ? ad.getVerticalImage() : ad.getImage();
    }

    /**
     * 根据根路径设置图片路径
     *
     * @param ad   广告信息
     * @param root 根路径
     */
    @Override
    public void setLocalImage(ADDetailBean ad, String root) {
        // Same as prepareLocalImage, except the caller supplies the folder.
        if (App.getInstance().isVertical) {
            ad.setVerticalImage(root + "/" + ad.getFileName());
        } else {
            ad.setImage(root + "/" + ad.getFileName());
        }
    }

    /*****************************************获取广告数据end*******************************/

}
