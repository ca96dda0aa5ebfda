/*
 * Loads the ads for one ad position. It posts a signed request for the position's JSON package
 * list, downloads and unzips the package when the stored timestamps differ, parses it, and lets
 * the subclass pick candidates through loadAds within the self and new-ad quotas. The picked ads
 * are split by type into an ADDateBean for onDateLoaded. A chain over that bean then prepares
 * normal, third-party, then splash, general and age self ads one at a time, and saves the handled
 * lists, which getData later reads back to choose one ad. setPosition must run before load, since
 * it builds every key and file name.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.api.ApiSigner;
import com.jalnoren.app.App;
import com.jalnoren.app.AppPaths;
import com.jalnoren.bean.ADMediaBean;
import com.jalnoren.debug.log.ReportLog;
import com.jalnoren.plugin.babybusad.PluginJalnorenAd;
import com.jalnoren.plugin.babybusad.bean.ADDateBean;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.jalnoren.plugin.babybusad.bean.BlackAppBean;
import com.jalnoren.plugin.babybusad.bean.JsonInfoBean;
import com.jalnoren.plugin.babybusad.bean.RequestJsonBean;
import com.jalnoren.plugin.babybusad.bean.ThirdPartyADBean;
import com.jalnoren.plugin.babybusad.cache.AdCacheManager;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.plugin.babybusad.api.AdServiceHolder;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.AgeUtils;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.FileNameUtil;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.IoUtil;
import com.jalnoren.utils.NetUtil;
import com.jalnoren.utils.ParamUtil;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.SdCacheStore;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.UIUtil;
import com.jalnoren.utils.ZipUtils;
import com.jalnoren.utils.net.ApiCallback;
import com.jalnoren.utils.net.DownloadResult;
import com.jalnoren.utils.net.Downloader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 广告数据加载
 * <p/>
 * 请求json包列表，下载并解压json包，解析后筛选广告并下载各广告资源
 */
public abstract class AdDataManager {

    /**
     * Built by setPosition as "json_" plus the JSON file name. saveFolderTimestamp stores
     * "folderSeconds|updatetime" under it, and isAdFileUpdated and isFolderUpdated each compare
     * one half of that value.
     */
    protected String jsonKey;// json缓存标识
    /**
     * Built by setPosition as "bl_" plus the position. The blacklist JSON is kept under this key,
     * and the time the current round started is kept under this key plus "_create".
     */
    protected String blackListKey;// 黑名单在sharedpreferences保存的缓存标识
    protected String adCacheKey;// 广告list在sharedpreferences保存的缓存标识
    /**
     * Unlike most other keys, this one is always read and written through RemoteConfig, whatever
     * App.writeSDCard says, by isThirdAdSame and updateThirdAdList.
     */
    protected String thirdAdCacheKey;// 第三方广告list在sharedpreferences保存的缓存标识
    protected String independentSelfAdKey;// 独立自盟的广告在sharedpreferences保存的缓存标识
    /**
     * Holds generalShown as JSON under "selfad_<position>_0". selfAdKeyPrefix plus the user age
     * holds ageShown, so each age has its own list.
     */
    protected String selfAdCacheKey;// 自盟广告list在sharedpreferences保存的缓存标识
    protected String selfAdKeyPrefix;// 自盟广告在sharedpreferences保存的缓存标识前缀

    /**
     * Not assigned in this class. It names both the package folder (with the user age appended)
     * and each ad's relative folder (with the ad's ident appended).
     */
    protected String jsonPrefix;// json文件名称前缀
    /**
     * Recomputed by updateJsonPath on every load as the storage root plus relativePath. It is the
     * folder that gets unzipped into, timestamped and deleted.
     */
    private String folderPath;// 文件目录的外部存储路径
    /**
     * Always ends with "/", and readJsonFile relies on that when it appends the JSON file name
     * directly.
     */
    private String relativePath;// 文件的沙盒内部相对路径

    /**
     * Set by setPosition from AdShowManager.buildAdUrl. readJsonFile opens folderPath + this +
     * ".json".
     */
    private String jsonFileName;// json文件名称
    /**
     * Set by setPosition. Positions 3, 16, 17 and 18 bypass the network check in the
     * isDownloadAllowed helpers, and position 4 gets four self-ad slots instead of two.
     */
    protected int adPosition;// 当前广告位置

    /**
     * city and province come from the first entry of a successful list response. Until then they
     * are null, so matchesCity and matchesProvince return false.
     */
    protected String city;// 当前市
    protected String province;// 当前省
    protected String logTag;

    /**
     * The first entry of the latest package list. Its file becomes an absolute URL, and it carries
     * the relative and folder paths that downloadJsonZip and unzipAndRun use.
     */
    protected JsonInfoBean jsonInfo;
    protected ADDateBean dateBean;
    /**
     * pendingAds holds the normal ads still to prepare, and its head is the current ad. curAdList
     * collects the handled ones and is saved under adCacheKey.
     */
    protected List<ADDetailBean> pendingAds;
    protected List<ADDetailBean> curAdList;
    /**
     * Each self-ad queue (splashAds, generalAds, ageAds) is paired with a shown list.
     * distributeSelfAds creates both lists of a pair at the same time, and the handle*Done methods
     * move the current ad from the queue to its shown list.
     */
    protected List<ADDetailBean> selfAds;
    protected List<ADDetailBean> ageAds;
    protected List<ADDetailBean> splashShown;
    protected List<ADDetailBean> generalShown;
    protected List<ADDetailBean> ageShown;

    /**
     * 可用广告
     */
    protected List<ADDetailBean> selectedAds;
    /**
     * 广告
     */
    protected List<ADDetailBean> adSourceAds;
    /**
     * 自盟 1
     */
    protected List<ADDetailBean> selfAdsFirst;
    /**
     * 第三方数据源
     */
    protected List<ADDetailBean> thirdSourceAds;
    /**
     * thirdAds is the queue of third-party ads taken from the date bean, with currentAd always
     * taken from its head. thirdShown collects the handled ones for thirdAdCacheKey.
     */
    protected List<ADDetailBean> thirdAds;
    protected List<ADDetailBean> thirdShown;
    /**
     * 自盟 2
     */
    protected List<ADDetailBean> selfAdsSecond;
    /**
     * 自盟 3
     */
    protected List<ADDetailBean> appFilterAds;
    /**
     * 自盟数量
     */
    protected int selfAdCount;
    /**
     * 新增的数量
     */
    protected int newSelectedCount;
    /**
     * 可选择自盟数量
     */
    protected int selfSelectedCount;
    /**
     * 开屏
     */
    protected List<ADDetailBean> splashAds;
    /**
     * 通屏
     */
    protected List<ADDetailBean> generalAds;
    /**
     * The single ad the chain is working on. The prepare, download and handle methods all read it
     * and the pick methods replace it, so one ad's steps must finish before the next ad is picked.
     */
    protected ADDetailBean currentAd;
    /**
     * Set by parseAdDetail to the ad whose media JSON it returned.
     */
    protected ADDetailBean selectedAd;
    /**
     * 最大自盟数量
     */
    protected int maxSelfCount;
    /**
     * 最大新增数量
     */
    protected int maxNewCount;
    /**
     * 广告数量
     */
    protected int adCount;
    /**
     * 标记是否已经解析json
     */
    boolean jsonParsed;

    /**
     * parseLocalJson calls this after onJsonParsed and after resetting selectedAds, the quota
     * counters and the chain's lists. buildAdDateBean then reads selectedAds, so the selection
     * made here is what reaches onDateLoaded.
     */
    protected abstract void loadAds();

    /**
     * 开始广告的请求
     */
    public void load() {
        //更新json文件存放的地址
        updateJsonPath();
        //请求服务器获取JSON包
        requestAdData();
    }

    /**
     * 检测本地文件是否存在
     */
    private void checkLocalFile() {
        // Used as the fallback whenever the list request fails, returns a non-"1" status, or
        // reports an unchanged package. It parses the local package only when the folder exists
        // and its modified time still matches the stored record.
        boolean exits = false;
        try {
            // Existence is checked on the same storage that updateJsonPath chose for relativePath.
            if (App.writeSDCard) {
                exits = FileUtils.existsOnSd(relativePath);
            } else {
                exits = FileUtils.exists(relativePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImagePreloader.log(logTag, "exits =" + exits);

        // isFolderUpdated deletes the folder when the times differ. An existing but changed folder
        // is therefore removed here, and nothing is parsed.
        if (exits && !isFolderUpdated()) {
            parseLocalJson();
        }
    }

    /**
     * 更新json文件存放的地址
     */
    private void updateJsonPath() {
        ImagePreloader.log(logTag, "setJsonPathInfo = " + App.writeSDCard);
        // The user age is part of the folder name, so each age gets its own package folder. For
        // example, jsonPrefix "p" and age 3 on internal storage give "/bbdata/p3/".
        if (App.writeSDCard) {
            relativePath = PluginJalnorenAd.JSON_FOLDER_PUB + jsonPrefix + AdShowManager.getInstance().userAge + "/";
            folderPath = AppPaths.dirs.sdRoot + relativePath;
        } else {
            relativePath = "/bbdata/" + jsonPrefix + AdShowManager.getInstance().userAge + "/";
            folderPath = AppPaths.dirs.internalRoot + relativePath;
        }
        ImagePreloader.log(logTag, "relativePath = " + relativePath);
        ImagePreloader.log(logTag, "folderPath = " + folderPath);
    }

    /**
     * 请求服务器获取JSON包
     */
    private void requestAdData() {
        // The request goes to the promote URL, with the position's parameters signed by
        // AdShowManager and the app key and secret passed alongside.
        String url = AdShowManager.getInstance().promoteUrl;

        String data = AdShowManager.getInstance().buildSignedParams(adPosition);
        String appKey = ApiSigner.getInstance().getAppKey();
        String secret = ApiSigner.getInstance().getSecret();
        ImagePreloader.log(logTag, "url =" + url);
        ImagePreloader.log(logTag, "data =" + data);
        //获取json文件数据
        Call<String> call = AdServiceHolder.getPromoService().postRequest(url, data, appKey, secret);
        // The call is asynchronous. Every outcome except status "1" first tries the local package
        // and then reports a result code through onRequestResult.
        call.enqueue(new ApiCallback<String>() {
            @Override
            public void onSuccess(Call<String> call, Response<String> response) {
                try {
                    ImagePreloader.log(logTag, "response.body()=" + response.body());
                    // The body is decoded before Gson reads it. Any exception here, including a
                    // null bean, falls into the catch block, which reports "-995".
                    String decode = ApiSigner.getInstance().decodeResponse(response.body());
                    RequestJsonBean bean = new Gson().fromJson(decode, RequestJsonBean.class);
                    String list = new Gson().toJson(bean);
                    ImagePreloader.log(logTag, "list获取=" + list);
                    // Only status "1" carries a package list. handleJsonList then chooses between
                    // downloading the package and parsing the local one.
                    if ("1".equals(bean.getStatus())) {
                        ReportLog.write(logTag + "json获取=" + list);
                        ImagePreloader.log(logTag, "json status = 1");
                        handleJsonList(adPosition, bean.getData());
                    } else {
                        ImagePreloader.log(logTag, "json status = " + bean.getStatus());
                        //解析本地数据
                        checkLocalFile();
                        // Statuses 1007, 1008 and 1009 report "-997_" plus the status and ask
                        // AdShowManager to refresh its token. Status "0" reports "-994", and any
                        // other status reports "-996_" plus the status.
                        if ("1007".equals(bean.getStatus()) ||
                                "1008".equals(bean.getStatus()) ||
                                "1009".equals(bean.getStatus())) {
                            ImagePreloader.log(logTag, "list token异常");
                            onRequestResult("-997_" + bean.getStatus());
                            AdShowManager.getInstance().refreshToken();
                        } else if ("0".equals(bean.getStatus())) {//没有数据
                            ImagePreloader.log(logTag, "请求成功，无数据");
                            onRequestResult("-994");// 上报数据列表为空
                        } else {
                            onRequestResult("-996_" + bean.getStatus());// 上报json状态其他
                        }
                    }
                } catch (Exception e) {
                    ImagePreloader.log(logTag, "list获取异常");
                    //解析本地数据
                    checkLocalFile();
                    e.printStackTrace();
                    onRequestResult("-995");// 上报捕获异常
                }
            }

            @Override
            public void onError(String error) {
                //解析本地数据
                checkLocalFile();
                ImagePreloader.log("onFail === " + error);
                ImagePreloader.log(logTag, "list获取异常");
                // Only the text before the first underscore of the error is reported. For example,
                // "-2_timeout" reports "-2".
                onRequestResult(error.substring(0, error.indexOf("_")));// 上报列表失败报错列表
            }
        });
    }

    /**
     * 每个页面请求后上报
     *
     * @param error 上报的结果码
     */
    void onRequestResult(String error) {
        // 位置16时统计列表结果
        if (adPosition == 16) {
            // At position 16 an extra analytics event is sent before the result itself is
            // recorded.
            AnalyticsManager.getInstance().reportEvent("7D332AE1D5DE806CC733D6CECB7C3B4E");
        }
        // 向服务器上报列表请求的结果
        AdShowManager.getInstance().recordAdShown(error);
    }

    /**
     * 处理json包列表
     *
     * @param adPosition adPosition
     * @param jsonList   json包列表
     */
    private void handleJsonList(int adPosition, List<JsonInfoBean> jsonList) {
        // The click event is reported before the list is inspected. A null or empty list, or a
        // null first entry, ends the load here without any local fallback.
        AdShowManager.getInstance().reportClickEvent(adPosition);
        if (jsonList != null && jsonList.size() > 0) {
            if (jsonList.get(0) != null) {
                // Only the first package entry is used. Its province and city become the region
                // that filterByAppAndRegion matches against.
                jsonInfo = jsonList.get(0);
                province = jsonInfo.getProvince();
                city = jsonInfo.getCity();
                // The file path is made absolute with apiHost. The paths computed for this load
                // are stored on jsonInfo, so the later download and unzip use the same folder.
                jsonInfo.setFile(AdShowManager.getInstance().apiHost + jsonInfo.getFile());
                jsonInfo.setRelativePath(relativePath);
                jsonInfo.setFolderPath(folderPath);
                ImagePreloader.log(logTag, "mProvince = " + province);
                ImagePreloader.log(logTag, "mCity = " + city);
                ImagePreloader.log(logTag, "downloadUrl = " + jsonInfo.getFile());
                //检查文件是否与最新的版本一致
                if (isAdFileUpdated() || isFolderUpdated()) {
                    ImagePreloader.log(logTag, "要更新");
                    downloadJsonZip();
                } else {
                    ImagePreloader.log(logTag, "更新时间相同");
                    checkLocalFile();
                }
            }
        }
    }

    /**
     * 检查文件是否与最新的版本一致
     */
    private boolean isAdFileUpdated() {
        // Compares the update-time half of the stored "seconds|updatetime" value with the
        // server's. For example, stored "500|7" against server "8" deletes the folder and returns
        // true. No stored value also returns true.
        boolean needUpdate = true;
        String localTime = getLocalTimestamp();
        if (!TextUtils.isEmpty(localTime)) {
            // A stored value without exactly one "|" leaves localFileUpdateTime empty. It then
            // matches only when the server's update time is also empty.
            String[] split = localTime.split("\\|");
            String localFileUpdateTime = "";
            if (split.length == 2) {
                localFileUpdateTime = split[1];
            }
            String fileUpdateTime = jsonInfo.getUpdatetime();

            ImagePreloader.log(logTag, "文件更新时间 = " + fileUpdateTime);
            ImagePreloader.log(logTag, "本地文件更新时间 = " + localFileUpdateTime);

            if (!fileUpdateTime.equals(localFileUpdateTime)) {
                //删除文件记录，删除本地文件
                removeLocalResources(folderPath);
            } else {
                needUpdate = false;
            }
        }
        return needUpdate;
    }

    /**
     * 判断文件夹是否有更新
     */
    private boolean isFolderUpdated() {
        // Compares the seconds half with the folder's current modified time in whole seconds. A
        // missing folder has lastModified 0, so "0" fails to match a real record and the package
        // is downloaded again.
        boolean isUpdated = true;
        String localTime = getLocalTimestamp();
        if (!TextUtils.isEmpty(localTime)) {
            String[] results = localTime.split("\\|");
            String localModifyTime = "";
            if (results.length == 2) {
                localModifyTime = results[0];
            }
            // Integer division drops the milliseconds. For example, 500999 ms becomes "500", which
            // is how saveFolderTimestamp stores it.
            String currentLastModifyTime = "" + new File(folderPath).lastModified() / 1000;
            ImagePreloader.log(logTag, "当前文件夹时间 = " + currentLastModifyTime);
            ImagePreloader.log(logTag, "本地文件夹时间 = " + localModifyTime);
            if (!currentLastModifyTime.equals(localModifyTime)) {
                //删除文件记录，删除本地文件
                removeLocalResources(folderPath);
            } else {
                isUpdated = false;
            }
        }
        return isUpdated;
    }

    /**
     * 判断广告文件夹是否有更新
     */
    boolean isBeanFolderUpdated(ADDetailBean bean) {
        // Both halves must match: the folder's seconds and the ad's update time. Then the stored
        // seconds are copied onto the bean and false is returned. A missing record or any mismatch
        // deletes the ad's folder and returns true.
        boolean isUpdated = true;
        String localTime = readLocalTime(bean);
        if (!TextUtils.isEmpty(localTime)) {
            String[] results = localTime.split("\\|");
            String localModifyTime = "";
            String localUpdateTime = "";
            if (results.length == 2) {
                localModifyTime = results[0];
                localUpdateTime = results[1];
            }
            String currentLastModifyTime = "" + new File(bean.getFolderPath()).lastModified() / 1000;

            if (currentLastModifyTime.equals(localModifyTime) &&
                    bean.getUpdateTime().equals(localUpdateTime)) {
                bean.setModifiedTime(localModifyTime);
                isUpdated = false;
            } else {
                //删除文件记录，删除本地文件
                removeLocalResources(bean.getFolderPath());
            }
        } else {
            removeLocalResources(bean.getFolderPath());
        }
        return isUpdated;
    }

    /**
     * 获取json文件更新标记
     */
    private String getLocalTimestamp() {
        // The value comes from SdCacheStore when writing to SD and from RemoteConfig otherwise. An
        // empty value also deletes the package folder, so callers see it as needing an update.
        String localTime = "";
        if (App.writeSDCard) {
            localTime = SdCacheStore.getInstance().getString(jsonKey);
        } else {
            localTime = RemoteConfig.getString(jsonKey, "");
        }
        if (TextUtils.isEmpty(localTime)) {
            removeLocalResources(folderPath);
            localTime = "";
        }
        return localTime;
    }

    /**
     * 下载小包
     */
    private void downloadJsonZip() {
        // Everything is taken from jsonInfo. The file name is set from the URL's base name, and
        // the local relativePath shadows the field and is only logged.
        final String downloadUrl = jsonInfo.getFile();
        String fileName = FileNameUtil.baseNameOfUrl(jsonInfo.getFile());
        jsonInfo.setFileName(fileName);

        String relativePath = jsonInfo.getRelativePath();
        final String folderPath = jsonInfo.getFolderPath();

        ImagePreloader.log(logTag, "url = " + downloadUrl);
        ImagePreloader.log(logTag, "fileName = " + fileName);
        ImagePreloader.log(logTag, "relativePath = " + relativePath);

        // The download is queued from a new thread. Only STATUS_DONE continues, to unzipJson. A
        // failed download leaves the old state untouched and starts no local fallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Downloader.getInstance().enqueue(Downloader.getInstance().createTask(downloadUrl, null, null, folderPath), new Downloader.Listener() {
                    @Override
                    public void onResult(DownloadResult result) {
                        switch (result.status) {
                            case DownloadResult.STATUS_DONE:
                                ImagePreloader.log(logTag, "json zip下载成功");
                                unzipJson(result);
                                break;
                            case DownloadResult.STATUS_FAILED:
                                ImagePreloader.log(logTag, "json zip下载失败");
                                break;
                            case DownloadResult.STATUS_STARTED:
                                ImagePreloader.log(logTag, "json zip开始下载");
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 解压小包
     */
    private void unzipJson(DownloadResult result) {
        // The timestamp is saved only after extraction, so the stored seconds match the folder's
        // new modified time. Parsing is skipped when this instance has already parsed a package,
        // for example through checkLocalFile.
        unzipAndRun(result.zipBase, new UnzipCallback() {
            @Override
            public void onSuccess() {
                ImagePreloader.log(logTag, "json 解压成功");
                saveFolderTimestamp();
                if (!jsonParsed) {
                    //开始解析列表
                    parseLocalJson();
                }
            }

            @Override
            public void onError() {
                ImagePreloader.log(logTag, "json 解压失败");
            }
        });
    }

    /**
     * 保存文件夹时间
     */
    private void saveFolderTimestamp() {
        // Stores "folderSeconds|updatetime". For example, a folder modified at 500999 ms with
        // updatetime "7" stores "500|7".
        String lastModifiedSecond = "" + new File(folderPath).lastModified() / 1000;
        String value = lastModifiedSecond + "|" + jsonInfo.getUpdatetime();
        ImagePreloader.log(logTag, "key = " + jsonKey);
        ImagePreloader.log(logTag, "value = " + value);
        ImagePreloader.log(logTag, "App.writeSDCard = " + App.writeSDCard);
        if (App.writeSDCard) {
            SdCacheStore.getInstance().putString(jsonKey, value);
        } else {
            RemoteConfig.putString(jsonKey, value);
        }
    }

    /**
     * 如果小包已解压，则直接解析
     */
    final void parseLocalJson() {
        // The flag is set before reading, so even a failed parse counts as parsed. Any exception
        // deletes the package folder. The next load then finds the folder time "0" against the
        // stored record and downloads again.
        try {
            //标记已经解析
            jsonParsed = true;
            String jsonData = readJsonFile();
            ImagePreloader.log(logTag, "json数据: " + jsonData);
            // An empty or unreadable file produces no selection and no onDateLoaded call.
            if (!TextUtils.isEmpty(jsonData)) {
                ADJsonBean adJsonBean = new Gson().fromJson(jsonData, ADJsonBean.class);
                onJsonParsed(adJsonBean);
                // Each parse builds a fresh selection list, so isSelectionFull and the add methods
                // count only this load's ads.
                selectedAds = new ArrayList<>();
                // The quota counters belong to this selection, so a second load selects afresh.
                selfSelectedCount = 0;
                newSelectedCount = 0;
                // So do the lists the chain saves, or a second load saves the first load's ads again.
                curAdList = null;
                thirdShown = null;
                splashAds = splashShown = null;
                generalAds = generalShown = null;
                ageAds = ageShown = null;
                // The order matters: the subclass selects into selectedAds first, and
                // buildAdDateBean then groups that list.
                loadAds();
                buildAdDateBean();
            }
        } catch (Exception e) {
            removeLocalResources(folderPath);
            e.printStackTrace();
        }
    }

    /**
     * 读取json文件
     *
     * @return json内容
     */
    protected String readJsonFile() {
        // Lines are joined without separators. Any read error returns what was read so far, which
        // is "" when the file is missing. The readers are closed in the reverse order of opening.
        String jsonBlock = "";
        String filePath = folderPath + jsonFileName + ".json";
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            jsonBlock = "";
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line;

            while ((line = br.readLine()) != null) {
                jsonBlock += line;
            }
            ImagePreloader.log(jsonBlock);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(br);
            IoUtil.closeQuietly(isr);
            IoUtil.closeQuietly(fis);
        }
        return jsonBlock;
    }

    /**
     * Runs before the selection lists and counters are reset and before loadAds, so whatever it
     * prepares from the parsed bean is available to the selection.
     */
    protected abstract void onJsonParsed(ADJsonBean adJsonBean);

    /**
     * 将解析后的列表转成json列表
     */
    private void buildAdDateBean() {
        // Groups by the adType that addAdsOfType assigned, and ads of any other type are left out.
        // For example, [ad, selfad, selfad] gives one normal ad, two self ads and an empty
        // third-party list. An empty selection still reaches onDateLoaded, with an empty bean.
        ADDateBean adDateBean = new ADDateBean();

        if (hasItems(selectedAds)) {
            List<ADDetailBean> newAds = new ArrayList<>();
            List<ADDetailBean> selfAds = new ArrayList<>();
            List<ADDetailBean> thirdAds = new ArrayList<>();

            for (ADDetailBean ad : selectedAds) {
                if ("ad".equals(ad.getAdType())) {
                    newAds.add(ad);
                } else if ("selfad".equals(ad.getAdType())) {
                    selfAds.add(ad);
                } else if ("thirdad".equals(ad.getAdType())) {
                    thirdAds.add(ad);
                }
            }

            adDateBean.setAd(newAds);
            adDateBean.setThirtyPartyAd(thirdAds);
            adDateBean.setSelfad(selfAds);
            ImagePreloader.log(logTag, "adDateBean = " + new Gson().toJson(adDateBean));
        } else {
            ImagePreloader.log(logTag, "无满足条件广告");
        }
        onDateLoaded(adDateBean);
    }

    protected abstract void onDateLoaded(ADDateBean dateBean);

    /**
     * 先处理广告
     */
    protected void updateAd() {
        // Normal ads are tagged "ad" and count against the quotas like any other list passed
        // through addAdsOfType.
        if (hasItems(adSourceAds)) {
            addAdsOfType(adSourceAds, "ad");
        }
    }

    /**
     * There is no fullness check before the loop, but addAdsOfType checks fullness before each ad.
     */
    void updateThirdAd() {
        if (hasItems(thirdSourceAds)) {
            addAdsOfType(thirdSourceAds, "thirdad");
        }
    }

    /**
     * 判断自盟列表1
     */
    private void prepareSelfAdsFirst() {
        // Built-in apps are removed from selfAdsFirst itself, not from a copy, before the
        // remaining ads are tagged "selfad".
        if (hasItems(selfAdsFirst) && !isSelectionFull()) {
            removeBlockedApps(selfAdsFirst);
            addAdsOfType(selfAdsFirst, "selfad");
        }
    }

    /**
     * 判断自盟列表2
     */
    protected void prepareSelfAd() {
        if (hasItems(selfAdsSecond) && !isSelectionFull()) {
            removeBlockedApps(selfAdsSecond);
            addAdsOfType(selfAdsSecond, "selfad");
        }
    }

    /**
     * 判断自盟列表3
     */
    private void prepareSelfAdsThird() {
        // The blacklist is checked first because filterBlackList may clear it for a new round. The
        // removals below then drop built-in and still-blacklisted apps from appFilterAds itself.
        filterBlackList();
        if (hasItems(appFilterAds) && !isSelectionFull()) {
            removeBlockedApps(appFilterAds);
            removeBlackListedApps(appFilterAds);
            addAdsOfType(appFilterAds, "selfad");
        }
    }

    /**
     * In each of these scene helpers the call order sets the priority: earlier lists take the
     * quota slots before later ones can.
     */
    void loadSelfAdsAll() {
        //自盟列表就处理2次 配置屏蔽的和黑名单的
        prepareSelfAd();
        prepareSelfAdsThird();
    }

    void loadAdOnly() {
        updateAd();
    }

    void loadSelfOnly() {
        prepareSelfAd();
    }

    /**
     * Example at a position with two self slots and one new slot: if updateAd fills both self
     * slots and the new slot, the three self-ad lists find the selection full and add nothing.
     */
    void loadAllScenes() {
        updateAd();
        updateThirdAd();
        prepareSelfAdsFirst();
        prepareSelfAd();
        prepareSelfAdsThird();
    }

    void loadNoThird() {
        updateAd();
        prepareSelfAd();
        prepareSelfAdsThird();
    }

    /**
     * 过滤黑名单
     */
    private void filterBlackList() {
        // Nothing happens when no blacklist is stored. A stored blacklist is merged with the
        // built-in keys before the candidates are tested.
        boolean allBlocked = true;
        //获取黑名单列表
        List<BlackAppBean> blackAppList = getBlackList();

        List<String> blockedKeys = new ArrayList<>();

        if (blackAppList != null && blackAppList.size() != 0) {
            for (BlackAppBean black : blackAppList) {
                blockedKeys.add(black.getAppKey());
            }

            for (String appKey : AdShowManager.getInstance().builtInAppKeys) {
                blockedKeys.add(appKey);
            }

            // Duplicates are dropped by adding a key only when it is not yet present, so each key
            // appears once.
            List<String> uniqueKeys = new ArrayList<>();
            for (String key : blockedKeys) {
                if (Collections.frequency(uniqueKeys, key) < 1) {
                    uniqueKeys.add(key);
                }
            }

            for (ADDetailBean selfAd : appFilterAds) {
                boolean isBlocked = uniqueKeys.contains(selfAd.getAppKey());
                allBlocked = isBlocked && allBlocked;
            }

            // allBlocked starts true and is ANDed over every candidate. It stays true only when
            // every appFilterAds key is blacklisted or built in, and also when appFilterAds is
            // empty. In that case the blacklist is cleared, so the removeBlackListedApps call that
            // follows in prepareSelfAdsThird finds nothing to remove.
            if (allBlocked) {
                //没有可用自盟，进入下一轮
                rotateCycle();
            } else {
                //存在可用自盟，移除版本已更新的黑名单项
                removeStaleBlack(blackAppList);
            }
        }
    }

    /**
     * 移除与自盟版本不一致的黑名单项
     */
    private void removeStaleBlack(List<BlackAppBean> blackAppList) {
        // A blacklisted app whose candidate now has a different update time is taken off the list,
        // so a new version of that app can be shown again. The list is saved even when nothing
        // changed, and an emptied list deletes the key through saveBlackList.
        if (blackAppList.size() != 0) {
            for (ADDetailBean selfAd : appFilterAds) {
                Iterator<BlackAppBean> it = blackAppList.iterator();
                while (it.hasNext()) {
                    BlackAppBean blackAppBean = it.next();
                    //当前黑名单包名和自盟包一致
                    if (blackAppBean.getAppKey().equals(selfAd.getAppKey())) {
                        //当前黑名单版本和自盟版本不同
                        if (!blackAppBean.getUpdateTime().equals(selfAd.getUpdateTime())) {
                            it.remove();
                        }
                    }
                }
            }

            saveBlackList(blackAppList);
        }
    }

    /**
     * 为广告设置合盟类型
     */
    private void addAdsOfType(List<ADDetailBean> adList, String type) {
        // The type is set even on ads that end up not added. Ads in their time range use the self
        // quota, not-yet-started ads use the new quota, and ended ads are skipped. For example,
        // with 2 self and 1 new slots, three current ads fill two slots, and the third is dropped
        // while the loop goes on.
        for (ADDetailBean ad : adList) {
            if (isSelectionFull()) {
                break;
            }
            ad.setAdType(type);
            if (DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())) {
                addSelfAd(ad);
            } else if (AdTypeUtils.isNotStarted(ad.getStartTime())) {
                ImagePreloader.log(logTag, "未开始 ident==" + ad.getIdent());
                addNewAd(ad);
            }
        }
    }

    /**
     * 判断当前选择的广告是否到了最大广告数量
     */
    private boolean isSelectionFull() {
        // Full means exactly the sum of both quotas: 3 at most positions and 5 at position 4. A
        // null selectedAds counts as not full.
        int maxAdCount = maxSelfCount + maxNewCount;
        return selectedAds != null && selectedAds.size() == maxAdCount;
    }

    /**
     * 移除内置列表中的广告
     */
    private void removeBlockedApps(List<ADDetailBean> list) {
        // This changes the given list itself. A null or empty list is left alone, and each
        // built-in key removes every matching ad.
        for (String appKey : AdShowManager.getInstance().builtInAppKeys) {
            if (list != null && list.size() > 0) {
                Iterator<ADDetailBean> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ADDetailBean selfAd = iterator.next();
                    if (selfAd.getAppKey().equals(appKey)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 移除黑名单中的广告
     */
    private void removeBlackListedApps(List<ADDetailBean> list) {
        // Same removal for every stored blacklist entry. Nothing is removed when getBlackList
        // returns null.
        List<BlackAppBean> blackAppList = getBlackList();
        if (blackAppList != null && blackAppList.size() > 0) {
            for (BlackAppBean blackAppBean : blackAppList) {
                if (list != null && list.size() > 0) {
                    Iterator<ADDetailBean> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        ADDetailBean selfAd = iterator.next();
                        if (selfAd.getAppKey().equals(blackAppBean.getAppKey())) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加符合条件的自盟广告数据
     *
     * @param ad 符合条件的自盟广告数据
     */
    private void addSelfAd(ADDetailBean ad) {
        // The counter is reset by parseLocalJson. Once it reaches maxSelfCount, further in-range
        // ads are silently ignored.
        if (selfSelectedCount < maxSelfCount) {
            selfSelectedCount++;
            selectedAds.add(ad);
        }
    }

    /**
     * 添加符合条件的广告数据
     *
     * @param ad 符合条件的广告数据
     */
    public void addNewAd(ADDetailBean ad) {
        // Public, but it shares newSelectedCount and selectedAds with addAdsOfType, so extra calls
        // use up the same quota.
        if (newSelectedCount < maxNewCount) {
            newSelectedCount++;
            selectedAds.add(ad);
        }
    }

    /**
     * 筛选条件【是否恰当】不考虑是否安装
     */
    protected List<ADDetailBean> filterByAppAndRegion(List<ADDetailBean> sourceData) {
        // Returns a new list and leaves the source unchanged. The source must not be null. An ad
        // is kept when its showApps includes this app's package and its region matches.
        List<ADDetailBean> data = new ArrayList<>();
        if (sourceData.size() > 0) {
            data = new ArrayList<ADDetailBean>();
            for (ADDetailBean ad : sourceData) {
                if (matchesShowApps(ad.getShowApps()) && matchesRegion(ad)) {
                    data.add(ad);
                }
            }
        }
        return data;
    }

    /**
     * 筛选条件【是否恰当】不考虑是否安装
     * 不考虑地址条件
     */
    protected List<ADDetailBean> filterByAppOnly(List<ADDetailBean> sourceData) {
        // Same as filterByAppAndRegion without the region test, so every ad listing this package
        // is kept.
        List<ADDetailBean> data = new ArrayList<>();
        if (sourceData.size() > 0) {
            data = new ArrayList<ADDetailBean>();
            for (ADDetailBean ad : sourceData) {
                if (matchesShowApps(ad.getShowApps())) {
                    data.add(ad);
                }
            }
        }
        return data;
    }

    /**
     * 判断当前位置或网络是否允许下载
     */
    private boolean isDownloadAllowed(ADDetailBean ad) {
        // 特殊的位置不判断网络限制
        return (3 == adPosition) || (18 == adPosition) || (17 == adPosition) || canDownloadNow(ad);
    }

    /**
     * 判断当前位置或网络是否允许下载
     */
    boolean isDownloadAllowedExtended(ADDetailBean ad) {
        // 特殊的位置不判断网络限制
        return (3 == adPosition) || (18 == adPosition) || (17 == adPosition) || (16 == adPosition) || canDownloadNow(ad);
    }

    /**
     * 筛选条件【是否恰当】不考虑是否安装
     */
    protected List<ADDetailBean> filterByChannel(List<ADDetailBean> sourceData) {
        // Keeps ads that list this package and also list the app's channel.
        List<ADDetailBean> data = new ArrayList<>();
        if (sourceData.size() > 0) {
            data = new ArrayList<ADDetailBean>();
            for (ADDetailBean ad : sourceData) {
                if (matchesShowApps(ad.getShowApps()) && matchesChannel(ad.getChannel())) {
                    ImagePreloader.log(logTag, "inde ident = " + ad.getIdent());
                    data.add(ad);
                }
            }
        }
        return data;
    }

    /**
     * 判断渠道是否一致
     */
    private boolean matchesChannel(String channels) {
        // An empty channel list on the ad, or an empty app channel, means no match.
        boolean isChannelRight = false;
        if (!TextUtils.isEmpty(channels) &&
                !TextUtils.isEmpty(App.getInstance().channel)) {
            isChannelRight = containsValue(channels, App.getInstance().channel);
        }
        return isChannelRight;
    }

    /**
     * 判断应用是否符合显示条件
     *
     * @param showApps   包名
     * @return 是否合盟
     */
    protected boolean matchesShowApps(String showApps) {
        // An empty showApps or package name means no match, so ads without a target list are never
        // shown.
        boolean isAdAppFlag = false;
        if (!TextUtils.isEmpty(showApps) &&
                !TextUtils.isEmpty(App.getInstance().packageName)) {
            isAdAppFlag = containsValue(showApps, App.getInstance().packageName);
        }
        return isAdAppFlag;
    }

    /**
     * 判断地区
     */
    private boolean matchesRegion(ADDetailBean ad) {
        // A country field equal to that literal matches every location. Otherwise the list's city
        // or province must appear in the ad's comma-separated region lists.
        return "中国".equals(ad.getRegionCountry()) ||
                matchesCity(ad.getRegionCity()) ||
                matchesProvince(ad.getRegionProvince());
    }

    /**
     * 判断城市
     */
    private boolean matchesCity(String regionCity) {
        boolean isCityFlag = false;
        if (!TextUtils.isEmpty(city) &&
                !TextUtils.isEmpty(regionCity)) {
            isCityFlag = containsValue(regionCity, city);
        }
        return isCityFlag;
    }

    /**
     * 判断省份
     */
    private boolean matchesProvince(String regionProvince) {
        boolean isProvinceFlag = false;
        if (!TextUtils.isEmpty(province) &&
                !TextUtils.isEmpty(regionProvince)) {
            isProvinceFlag = containsValue(regionProvince, province);
        }
        return isProvinceFlag;
    }

    /**
     * 逗号分隔的字符串中是否包含指定值
     *
     * @param valueList 包含逗号的字符串
     * @param value     指定值
     * @return 是否包含
     */
    private boolean containsValue(String valueList, String value) {
        // Items are compared exactly, without trimming. For example, "a,b" contains "b", but "a,
        // b" does not, because its second item is " b".
        boolean isContainValue = false;
        String[] values = valueList.split(",");
        if (values.length > 0) {
            for (String item : values) {
                if (item.equals(value)) {
                    isContainValue = true;
                    break;// 退出循环
                }
            }
        }
        return isContainValue;
    }

    //wifi 无限制
    boolean canDownloadNow(ADDetailBean ad) {
        // Downloads are allowed on Wi-Fi, or on any network when the ad's dlNetType is "2". Every
        // other case is refused.
        boolean isDownload = false;
        // wifi打开
        if (NetUtil.isWifi()) {
            isDownload = true;
        }
        // 下载网络类型为"2"时不限网络
        else if (!TextUtils.isEmpty(ad.getDlNetType()) && "2".equals(ad.getDlNetType())) {
            isDownload = true;
        }
        return isDownload;
    }

    /**
     * 从日期数据中读取待显示的广告列表
     *
     * @param dateBean dateBean
     */
    protected void loadFromDateBean(ADDateBean dateBean) {
        // With normal ads, the chain starts at the head of pendingAds. With none, the third-party
        // list is skipped and the self ads come next.
        this.dateBean = dateBean;
        pendingAds = this.dateBean.getAd();
        if (pendingAds != null) {
            adCount = pendingAds.size();
        }
        if (adCount > 0) {
            curAdList = new ArrayList<>();
            pickPendingAd();
        } else {
            loadAgeAds();
        }
    }

    void loadThirdPartyAds() {
        // Only the head of thirdAds is requested here. Without third-party ads, the chain moves on
        // to the self ads.
        thirdAds = dateBean.getThirtyPartyAd();
        if (thirdAds != null && thirdAds.size() > 0) {
            fetchThirdAdInfo();
        } else {
            loadAgeAds();
        }
    }

    /**
     * 加载自盟广告
     */
    void loadAgeAds() {
        // Without self ads, saveAdList ends the chain by writing every handled list.
        selfAds = dateBean.getSelfad();
        if (selfAds != null) {
            selfAdCount = selfAds.size();
        }
        if (selfAdCount > 0) {
            distributeSelfAds();
        } else {
            saveAdList();
        }
    }

    /**
     * 只加载自盟广告
     *
     * @param adDateBean adDateBean
     */
    void loadAgeOrSaved(ADDateBean adDateBean) {
        // Without self ads this variant saves only the self-ad caches, leaving the normal and
        // third-party caches untouched.
        this.dateBean = adDateBean;
        selfAds = this.dateBean.getSelfad();
        if (selfAds != null) {
            selfAdCount = selfAds.size();
        }
        if (selfAdCount > 0) {
            distributeSelfAds();
        } else {
            updateAllAgeAds();
        }
    }

    /**
     * 普通广告处理
     */
    public void loadAdsFromDate(ADDateBean adDateBean) {
        // Unlike loadFromDateBean, this always starts a fresh curAdList, and with no ads it ends
        // by saving rather than by going to the self ads.
        this.dateBean = adDateBean;
        pendingAds = this.dateBean.getAd();
        curAdList = new ArrayList<>();

        if (pendingAds != null) {
            adCount = pendingAds.size();
        }
        if (adCount > 0) {
            pickPendingAd();
        } else {
            saveAdList();
        }
    }

    /**
     * 处理剩余广告
     */
    void pickPendingAd() {
        // The head stays in pendingAds until finishCurrentAd removes it, so a chain that stops
        // here leaves it pending.
        currentAd = pendingAds.get(0);
        prepareCurrentAd();
    }

    /**
     * 移动广告数据
     */
    protected void moveAdsToCurrent() {
        // Moves every pending ad to curAdList without downloading, rewriting each image to its
        // full URL through imageHost. The recursion goes one level per ad and then continues with
        // the third-party ads.
        if (pendingAds != null && pendingAds.size() > 0) {
            if (curAdList == null) {
                curAdList = new ArrayList<>();
            }
            currentAd = pendingAds.get(0);
            currentAd.setImage(buildImagePath(currentAd));
            pendingAds.remove(currentAd);
            curAdList.add(currentAd);
            ImagePreloader.log(logTag, "mCurAdList size = " + curAdList.size());
            moveAdsToCurrent();
        } else {
            moveThirdAds();
        }
    }

    /**
     * 移动第三方广告数据
     */
    protected void moveThirdAds() {
        // buildThirdAdUrl sets currentAd to the head of thirdAds, so removing currentAd removes
        // that head. After the last one, the self ads are loaded.
        if (thirdAds != null && thirdAds.size() > 0) {
            if (thirdShown == null) {
                thirdShown = new ArrayList<>();
            }
            buildThirdAdUrl();
            thirdAds.remove(currentAd);
            thirdShown.add(currentAd);
            moveThirdAds();
        } else {
            loadAgeAds();
        }
    }

    /**
     * 准备第三方广告数据
     */
    public void prepareThirdAd() {
        // Builds the head's URL and advances at once, without requesting the ad's details.
        buildThirdAdUrl();
        handleNextData();
    }

    /**
     * 获取第三方广告数据
     */
    public void fetchThirdAdInfo() {
        // A null body makes bean.toString throw, and the catch then moves on to the self ads, just
        // as a network failure does.
        buildThirdAdUrl();
        Callback<ThirdPartyADBean> callback = new Callback<ThirdPartyADBean>() {
            @Override
            public void onResponse(Call<ThirdPartyADBean> call, Response<ThirdPartyADBean> response) {
                try {
                    ThirdPartyADBean bean = response.body();
                    ImagePreloader.log("ThirdPartyADBean", bean.toString());
                    applyThirdAdInfo(bean);
                } catch (Exception e) {
                    e.printStackTrace();
                    loadAgeAds();
                }
            }

            @Override
            public void onFailure(Call<ThirdPartyADBean> call, Throwable t) {
                ImagePreloader.log("onFailure");
                loadAgeAds();
            }
        };
        AdServiceHolder.getAdService().fetchThirdAd(currentAd.getThirdAdUrl()).enqueue(callback);
    }

    /**
     * 创建第三方广告地址
     */
    public void buildThirdAdUrl() {
        // currentAd always becomes the head of thirdAds. The URL is ParamUtil's prefix followed by
        // "_t=24&_a=<thirdkey>&_pgn=..." with the parameters in the order of the concatenation
        // below.
        currentAd = thirdAds.get(0);

        String action = "_t=24" + "&";
        String _a = "_a=";
        if (currentAd != null) {
            _a = _a + currentAd.getThirdkey() + "&";
        }
        String appname = "_appname=" + AppInstallUtils.getAppName() + "&";
        String appversion = "_appversion=" + App.getInstance().appVersion + "&";
        String nt = "_nt=" + getNetType() + "&";
        String _o = "_o=" + getNetOperator() + "&";
        String osv = "_osv=" + UIUtil.getOsVersion() + "&";
        String dev = "_dev=" + UIUtil.getDeviceModel() + "&";
        String model = "_md=" + UIUtil.getDeviceModel() + "&";
        String pgn = "_pgn=" + App.getInstance().packageName + "&";
        String os = "_os=1" + "&";
        String action_w = "_w=" + UIUtil.getScreenWidth() + "&";
        String action_h = "_h=" + UIUtil.getScreenHeight() + "&";
        String imei = "";
        // An empty IMEI still writes "_imeio=&", so the parameter is always present.
        if (!TextUtils.isEmpty(UIUtil.getImei())) {
            imei = "_imeio=" + UIUtil.getImei() + "&";
        } else {
            imei = "_imeio=" + "&";
        }

        String mc = "_mc=" + UIUtil.getMacAddress() + "&";
        String android_id = "_aid=" + UIUtil.getAndroidId();

        String url = ParamUtil.getUrlPrefix() + action + _a + pgn + os + imei + mc + appname + appversion + nt +
                _o + osv + dev + model + action_w + action_h + android_id;
        ImagePreloader.log(logTag, "thirdad url = " + url);

        currentAd.setThirdAdUrl(url);
    }

    /**
     * 配置第三方广告数据
     */
    private void applyThirdAdInfo(ThirdPartyADBean bean) {
        // Only the first image is used. Without one, the ad is not prepared and the self ads
        // follow, as when the request fails.
        if (bean != null && bean.getImg() != null && !TextUtils.isEmpty(bean.getImg().get(0))) {
            String image = bean.getImg().get(0);
            // The response replaces the ad's fields. Because the ident becomes the response's
            // adid, the ad's folder and local keys follow that id.
            currentAd.setAdType("thirdad");
            currentAd.setImage(image);
            currentAd.setIdent(bean.getAdid());
            currentAd.setPm(bean.getPm());
            currentAd.setCm(bean.getCm());
            currentAd.setOpenUrl(bean.getLp());
            prepareCurrentAd();
        } else {
            loadAgeAds();
        }
    }

    /**
     * Buckets by media type "1", "2" and "3", and drops other types. The lists are appended to,
     * not replaced, which is why parseLocalJson clears them. Work starts with splash ads and falls
     * through to general, then age.
     */
    void distributeSelfAds() {
        if (hasItems(selfAds)) {
            for (ADDetailBean ad : selfAds) {
                if (isSplashAd(ad)) {
                    if (splashAds == null) {
                        splashAds = new ArrayList<>();
                        splashShown = new ArrayList<>();
                    }
                    splashAds.add(ad);
                } else if (isGeneralAd(ad)) {
                    if (generalAds == null) {
                        generalAds = new ArrayList<>();
                        generalShown = new ArrayList<>();
                    }
                    generalAds.add(ad);
                } else if (isAgeAd(ad)) {
                    if (ageAds == null) {
                        ageAds = new ArrayList<>();
                        ageShown = new ArrayList<>();
                    }
                    ageAds.add(ad);
                }
            }
            showNextSplash();
        }
    }

    /**
     * 处理剩余广告
     */
    void handleNextData() {
        ImagePreloader.log(logTag, "handleNextData");
        // Normal ads go back to the pending list. Every other type is routed by its media type, so
        // an ad of another media type goes to none of them.
        if ("ad".equals(currentAd.getAdType())) {
            finishCurrentAd();
        } else {
            handleNextMedia();
        }
    }

    /**
     * 处理剩余开屏、通屏和月龄广告
     * 根据广告类型处理
     */
    void handleNextMedia() {
        if (isSplashAd(currentAd)) {
            //如果是开屏
            handleSplashDone();
        } else if (isGeneralAd(currentAd)) {
            //如果是通屏
            handleGeneralDone();
        } else if (isAgeAd(currentAd)) {
            //如果是月龄
            handleAgeDone();
        }
    }

    /**
     * The caches are saved after every normal ad, so they reflect progress even if the chain stops
     * later.
     */
    public void finishCurrentAd() {
        curAdList.add(currentAd);
        pendingAds.remove(currentAd);
        saveAdList();
        if (pendingAds.size() == 0) {
            loadAgeAds();
        } else {
            pickPendingAd();
        }
    }

    /**
     * The ad is recorded as shown before it leaves the queue, and showNextSplash then takes the
     * new head.
     */
    private void handleSplashDone() {
        splashShown.add(currentAd);
        splashAds.remove(currentAd);
        showNextSplash();
    }

    private void handleGeneralDone() {
        generalShown.add(currentAd);
        generalAds.remove(currentAd);
        nextGeneral();
    }

    private void handleAgeDone() {
        ageShown.add(currentAd);
        ageAds.remove(currentAd);
        nextAge();
    }

    /**
     * 显示下一个开屏广告
     */
    private void showNextSplash() {
        // An empty splash queue falls through to general, then age, then saveAdList, so each path
        // through the chain ends with a save.
        if (hasItems(splashAds)) {
            currentAd = splashAds.get(0);
            prepareCurrentAd();
        } else {
            nextGeneral();
        }
    }

    void nextGeneral() {
        if (hasItems(generalAds)) {
            currentAd = generalAds.get(0);
            prepareCurrentAd();
        } else {
            nextAge();
        }
    }

    void nextAge() {
        if (hasItems(ageAds)) {
            currentAd = ageAds.get(0);
            prepareCurrentAd();
        } else {
            saveAdList();
        }
    }

    /**
     * Normal ads use the gg folder, third-party ads "/bbtad/", and self ads the zmt folder
     * (internal for splash). For example, third-party prefix "/bbtad/" with jsonPrefix "p" and
     * ident "9" gives internalRoot + "/bbtad/p9".
     */
    void prepareCurrentAd() {
        if (currentAd != null) {
            String relativePrefix = "";
            if (isAdTypeAd(currentAd)) {
                // gg info
                relativePrefix = App.writeSDCard ? PluginJalnorenAd.AD_FOLDER_PUB : "/v4bbgg/";
            } else if (AdTypeUtils.isThirdAd(currentAd.getAdType())) {
                // thirdad info
                relativePrefix = "/bbtad/";
            } else {
                // selfad info
                relativePrefix = isSdStorageAd(currentAd) ? PluginJalnorenAd.SELFAD_FOLDER_PUB : "/v4bbzmt/";
            }

            buildRelativePath(relativePrefix);

            String rootPath;
            // Only non-splash, non-third-party ads go to the SD root, matching isSdStorageAd and
            // buildLocalFolderPath.
            if (isSdStorageAd(currentAd) && !AdTypeUtils.isThirdAd(currentAd.getAdType())) {
                rootPath = AppPaths.dirs.sdRoot;
            } else {
                rootPath = AppPaths.dirs.internalRoot;
            }
            currentAd.setFolderPath(rootPath + currentAd.getRelativePath());

            // If the canonical file path does not lie under root plus prefix, the ad is skipped.
            // Nothing here calls handleNextData, so the chain stops at this ad.
            if (!isInsideFolder(rootPath + relativePrefix,
                    currentAd.getFolderPath() + "/" + currentAd.getFileName())) {
                ImagePreloader.log(logTag, "路径无效 ident = " + currentAd.getIdent());
                return;
            }

            downloadCurrentAd();
        }
    }

    /**
     * Splash ads stay on internal storage even when SD writing is on.
     */
    boolean isSdStorageAd(ADDetailBean ad) {
        return App.writeSDCard && !isSplashAd(ad);
    }

    /**
     * 判断路径是否位于指定文件夹之内
     */
    private boolean isInsideFolder(String baseFolder, String path) {
        // The separator is appended so that a sibling such as "/a/bc" does not pass as inside
        // "/a/b". An IOException counts as outside.
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 创建相对地址
     *
     * @param prefix 前缀
     */
    public void buildRelativePath(String prefix) {
        // The file name comes from the image URL, and the ad's folder is the prefix plus
        // jsonPrefix plus its ident.
        this.currentAd.setFileName(FileNameUtil.fileNameOfUrl(this.currentAd.getImage()));
        this.currentAd.setRelativePath(prefix + jsonPrefix + currentAd.getIdent());
    }

    /**
     * 检测本地是否已有当前广告的文件，没有则重新准备
     */
    protected void downloadCurrentAd() {
        // A complete file is handed to onFileExists, its update time is recorded, and the chain
        // advances. Otherwise the ad's folder is cleared on its storage and onFileMissing takes
        // over. Nothing here advances the chain on that path, and exceptions stop it.
        try {
            boolean complete = isFileComplete(currentAd);
            if (complete) {
                onFileExists(currentAd);
                saveUpdateTime(currentAd);
                handleNextData();
            } else {
                if (isSdStorageAd(currentAd) && !AdTypeUtils.isThirdAd(currentAd.getAdType())) {
                    FileUtils.deleteSdFolder(currentAd.getRelativePath() + "/");
                } else {
                    FileUtils.deleteFolder(currentAd.getRelativePath() + "/");
                }
                onFileMissing(currentAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void onFileMissing(ADDetailBean ad);

    protected abstract void onFileExists(ADDetailBean currentAd);

    /**
     * Non-third-party ads are complete when the file exists and the stored update time matches.
     * isUpdateNeeded runs even when the file exists, and deletes the folder on a mismatch.
     * Third-party ads are compared with the cached third-party list.
     */
    protected boolean isFileComplete(ADDetailBean ad) {
        boolean complete = false;
        try {
            //不是第三方合盟
            if (!AdTypeUtils.isThirdAd(ad.getAdType())) {

                boolean exits = isLocalFileExists(ad);
                boolean isUpdateNeeded = isUpdateNeeded(ad);
                ImagePreloader.log(logTag, "fileComplete exits = " + exits);
                ImagePreloader.log(logTag, "fileComplete result = " + isUpdateNeeded);

                complete = exits && !isUpdateNeeded;
            } else {
                //第三方合盟
                boolean isSame = isThirdAdSame(ad);
                ImagePreloader.log(logTag, "isThirdAd result = " + isSame);
                return isSame;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return complete;
    }

    /**
     * 第三方广告是否与本地一致
     */
    private boolean isThirdAdSame(ADDetailBean ad) {
        // Only the first cached third-party ad is compared. It matches when its stored original
        // image URL equals this ad's current image and its file still exists, and the ad is then
        // flagged as reusing that image.
        String localData = RemoteConfig.getString(thirdAdCacheKey, "");
        if (TextUtils.isEmpty(localData)) {
            return false;
        }

        List<ADDetailBean> localAds = new Gson().fromJson(localData,
                new TypeToken<List<ADDetailBean>>() {
                }.getType());
        ImagePreloader.log(logTag, "localData = " + localData);

        if (hasItems(localAds)) {
            ADDetailBean bean = localAds.get(0);
            if (bean != null) {
                //当同时满足条件时有效，对本地存储广告与当前获取的广告进行对照
                if (!TextUtils.isEmpty(bean.getThirdAdImage())
                        && !TextUtils.isEmpty(ad.getImage())
                        && TextUtils.equals(bean.getThirdAdImage(), ad.getImage())
                        && isLocalFileExists(bean)) {
                    ad.setSameThirdAdImage(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定文件是否存在
     *
     * @param ad ad
     * @return 是否存在
     */
    protected boolean isLocalFileExists(ADDetailBean ad) {
        String fileDir = ad.getRelativePath() + "/" + ad.getFileName();
        // Splash ads are stored internally even when SD writing is enabled (isSdStorageAd).
        if (AdTypeUtils.isThirdAd(ad.getAdType()) || !isSdStorageAd(ad)) {
            return existsThirdLocal(fileDir);
        } else {
            return existsLocal(fileDir);
        }
    }

    /**
     * Uses the SD or internal store according to App.writeSDCard alone. isLocalFileExists calls it
     * only for SD-stored ads.
     */
    boolean existsLocal(String fileDir) {
        boolean exits = false;
        try {
            if (App.writeSDCard) {
                exits = FileUtils.existsOnSd(fileDir);
            } else {
                exits = FileUtils.exists(fileDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exits;
    }

    /**
     * Always checks internal storage, which is where third-party and splash files are written.
     */
    private boolean existsThirdLocal(String fileDir) {
        boolean exits = false;
        try {
            exits = FileUtils.exists(fileDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exits;
    }

    /**
     * The reverse of isBeanFolderUpdated for a given folder: true only when both the seconds and
     * the update time match. Otherwise the folder is deleted.
     */
    boolean isLocalFileFresh(ADDetailBean ad, String folderPath) {
        boolean isFresh = false;

        String localTime = readLocalTime(ad);
        if (!TextUtils.isEmpty(localTime)) {
            String[] results = localTime.split("\\|");
            String localModifyTime = "";
            String localUpdateTime = "";
            if (results.length == 2) {
                localModifyTime = results[0];
                localUpdateTime = results[1];
            }

            String currentLastModifyTime = "" + new File(folderPath).lastModified() / 1000;
            if (currentLastModifyTime.equals(localModifyTime) &&
                    ad.getUpdateTime().equals(localUpdateTime)) {
                ad.setModifiedTime(localModifyTime);
                isFresh = true;
            } else {
                //删除文件记录，删除本地文件
                removeLocalResources(folderPath);
            }
        } else {
            removeLocalResources(folderPath);
        }

        return isFresh;
    }

    /**
     * 检查广告文件是否需要更新
     */
    boolean isUpdateNeeded(ADDetailBean ad) {
        // Compares the whole stored value with the ad's update time, which is the plain form
        // saveUpdateTime writes. For example, stored "7" and ad "7" means no update. A mismatch
        // deletes the ad's folder.
        boolean updateNeed = false;
        String localData = readLocalTime(ad);
        if (TextUtils.isEmpty(localData) || !ad.getUpdateTime().equals(localData)) {
            //删除文件记录，删除本地文件
            removeLocalResources(ad.getFolderPath());
            updateNeed = true;
        }
        return updateNeed;
    }

    /**
     * 更新广告列表
     */
    protected void saveAdList() {
        // The JSON is written only when it differs from the stored JSON. An empty list removes the
        // key. Each call then goes on to save the third-party and self-ad caches as well.
        ImagePreloader.log(logTag, "updateAd");
        if (hasItems(curAdList)) {//含有新盟
            String localData = RemoteConfig.getString(adCacheKey, "");
            String modifyData = new Gson().toJson(curAdList);
            if (!TextUtils.isEmpty(modifyData) && !localData.equals(modifyData)) {
                RemoteConfig.putString(adCacheKey, modifyData);
            }
        } else {
            RemoteConfig.remove(adCacheKey);
        }
        updateThirdAdList();
    }

    /**
     * 更新第三方广告列表
     */
    protected void updateThirdAdList() {
        ImagePreloader.log(logTag, "updateThirdAd");

        // Saves thirdShown, or removes the key when nothing was handled. It then moves on to the
        // self-ad caches.
        if (hasItems(thirdShown)) {// 含有第三方合盟
            String modifyData = new Gson().toJson(thirdShown);
            String localData = RemoteConfig.getString(thirdAdCacheKey, "");
            if (!TextUtils.isEmpty(localData) || !localData.equals(modifyData)) {
                RemoteConfig.putString(thirdAdCacheKey, modifyData);
            }
        } else {
            RemoteConfig.remove(thirdAdCacheKey);
        }
        updateAllAgeAds();
    }

    void updateAllAgeAds() {
        ImagePreloader.log(logTag, "upDateAllAge");

        // generalShown goes under the "_0" key, which loadAdData reads first.
        if (hasItems(generalShown)) {
            String localData = readLocalValue(selfAdCacheKey);
            String modifyData = new Gson().toJson(generalShown);
            if (!localData.equals(modifyData)) {
                writeLocalValue(selfAdCacheKey, modifyData);
            }
        } else {
            removeLocalValue(selfAdCacheKey);
        }
        updateOneAgeAds();
    }

    /**
     * 更新自盟广告列表,根据传过来的年龄判断
     */
    private void updateOneAgeAds() {
        ImagePreloader.log(logTag, "upDateOneAge");
        // The key follows the current user age. For example, position 4 and age 3 give
        // "selfad_4_3".
        String selfCacheKey = selfAdKeyPrefix + AdShowManager.getInstance().userAge;
        if (hasItems(ageShown)) {
            String localData = readLocalValue(selfCacheKey);
            String modifyData = new Gson().toJson(ageShown);
            if (!localData.equals(modifyData)) {
                writeLocalValue(selfCacheKey, modifyData);
            }
        } else {
            removeLocalValue(selfCacheKey);
        }
    }

    /**
     * Stored image paths are relative to imageHost.
     */
    protected String buildImagePath(ADDetailBean ad) {
        return AdShowManager.getInstance().imageHost + ad.getImage();
    }

    /**
     * Third-party images already hold a full URL, while the others get imageHost prepended. The
     * file keeps the URL's name because no file name is passed.
     */
    void startDownloadImage(final ADDetailBean ad, final String relativePath, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String imageUrl = "";
                if (AdTypeUtils.isThirdAd(ad.getAdType())) {
                    imageUrl = ad.getImage();
                } else {
                    imageUrl = buildImagePath(ad);
                }
                doDownload(ad, imageUrl, relativePath, buildLocalFolderPath(ad), callback);

            }
        }).start();
    }

    /**
     * The zip's file name is recorded on the ad before the download starts, and the URL is
     * imageHost plus the given zip path.
     */
    void downloadZip(final ADDetailBean ad, final String relativePath, final String zipName, final DownloadCallback callback) {
        ad.setZipName(FileNameUtil.fileNameOfUrl(zipName));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AdShowManager.getInstance().imageHost + zipName;
                doDownload(ad, url, relativePath, buildLocalFolderPath(ad), callback);
            }
        }).start();
    }

    /**
     * The video's file name is recorded from its URL before the download, and the URL is imageHost
     * plus the ad's video path.
     */
    void downloadVideo(final ADDetailBean ad, final String relativePath, final DownloadCallback callback) {
        ad.setVideoName(FileNameUtil.fileNameOfUrl(ad.getVideo()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AdShowManager.getInstance().imageHost + ad.getVideo();
                doDownload(ad, url, relativePath, buildLocalFolderPath(ad), callback);
            }
        }).start();
    }

    /**
     * Downloads the ad's image into its folder, saved under name + ".png" whatever the server calls
     * it, and keeps that as the ad's file name (CornerAd's "icon" is read back as icon.png).
     */
    void downloadFile(final ADDetailBean ad, final String name, final DownloadCallback callback) {
        final String fileName = name + ".png";
        ad.setFileName(fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                doDownload(ad, buildImagePath(ad), fileName, name, buildLocalFolderPath(ad), callback);
            }
        }).start();
    }

    /**
     * Downloads the ad's video into its folder, saved under name + ".mp4" whatever the server calls
     * it, and keeps that as the ad's video name (CornerAd's "video" is read back as video.mp4).
     */
    void downloadMedia(final ADDetailBean ad, final String name, final DownloadCallback callback) {
        final String videoName = name + ".mp4";
        ad.setVideoName(videoName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = AdShowManager.getInstance().imageHost + ad.getVideo();
                doDownload(ad, url, videoName, name, buildLocalFolderPath(ad), callback);
            }
        }).start();
    }

    /**
     * Passes a null file name, so the download keeps the name from the URL.
     */
    private void doDownload(final ADDetailBean ad, final String url, String relativePath, final String currentFolderPath, final DownloadCallback callback) {
        doDownload(ad, url, null, relativePath, currentFolderPath, callback);
    }

    /**
     * 根据网络环境是否符合条件下载
     *
     * @param fileName the name to save the file under; null keeps the URL's file name
     */
    private void doDownload(final ADDetailBean ad, final String url, String fileName, String relativePath, final String currentFolderPath, final DownloadCallback callback) {
        // When the network is not allowed, nothing is enqueued and the callback's onFailure is
        // called, with no result, so that the next ad is taken.
        if (canDownloadNow(ad)) {
            ImagePreloader.log(logTag, "开始下载 ident = " + ad.getIdent());
            ImagePreloader.log(logTag, "开始下载 url = " + url);
            //开始下载dialog监听
            callback.onStart(ad);
            // Only the done and failed results are handled, and other statuses are ignored.
            Downloader.getInstance().enqueue(Downloader.getInstance().createTask(url, fileName, relativePath, currentFolderPath), new Downloader.Listener() {

                @Override
                public void onResult(DownloadResult result) {
                    switch (result.status) {
                        case DownloadResult.STATUS_DONE:
                            // The image is rewritten to the local path before onSuccess, so the
                            // callback sees the downloaded file.
                            setLocalImage(ad, currentFolderPath);
                            ImagePreloader.log(logTag, "下载成功 ident = " + ad.getIdent());
                            callback.onSuccess(ad, result);
                            break;
                        case DownloadResult.STATUS_FAILED:
                            ImagePreloader.log(logTag, "下载失败 ident = " + ad.getIdent());
                            callback.onFailure(ad, result);
                            // Each failure also reports the download error code.
                            AdTypeUtils.reportDownloadError(result.errorCode + "");
                            break;
                    }
                }
            });
        } else {
            callback.onFailure(ad, null);
        }
    }

    /**
     * 添加本地资源
     *
     * @param ad         当前的广告
     * @param folderPath 本地文件夹路径
     */
    void setLocalImage(ADDetailBean ad, String folderPath) {
        // Third-party ads keep their remote URL in thirdAdImage, which isThirdAdSame compares on
        // the next load.
        if (AdTypeUtils.isThirdAd(ad.getAdType())) {
            ad.setThirdAdImage(ad.getImage());
        }
        ad.setImage(folderPath + "/" + ad.getFileName());
    }

    /**
     * @return 是否为开屏广告
     */
    private boolean isSplashAd(ADDetailBean ad) {
        // Media type "1" is the splash type, "2" general and "3" age, and distributeSelfAds and
        // handleNextMedia route ads by these values.
        return "1".equals(ad.getMediaType());
    }

    /**
     * @return 是否为通屏广告
     */
    private boolean isGeneralAd(ADDetailBean ad) {
        return "2".equals(ad.getMediaType());
    }

    /**
     * @return 是否为月龄广告
     */
    private boolean isAgeAd(ADDetailBean ad) {
        return "3".equals(ad.getMediaType());
    }

    /**
     * @return 是否为普通广告
     */
    private boolean isAdTypeAd(ADDetailBean ad) {
        return "ad".equals(ad.getAdType());
    }

    /**
     * 读取本地时间并返回
     *
     * @param ad ad
     * @return 本地文件时间
     */
    String readLocalTime(ADDetailBean ad) {
        // On SD, only "ad" and "selfad" types are looked up in their stores, and any other type
        // returns "". Callers treat "" as no record and delete the folder.
        String localTime = "";
        String key = buildLocalKey(ad);
        ImagePreloader.log(logTag, "getLocalTime key = " + key);
        if (App.writeSDCard) {
            if ("ad".equals(ad.getAdType())) {
                localTime = AdCacheManager.getInstance().getGgValue(key);
            } else if ("selfad".equals(ad.getAdType())) {
                localTime = AdCacheManager.getInstance().getZmtValue(key);
            }
        } else {
            localTime = RemoteConfig.getString(key, "");
        }
        return localTime;
    }

    /**
     * 更新已下载文件的标记
     *
     * @param ad ad
     */
    void saveUpdateTime(ADDetailBean ad) {
        // Third-party ads are skipped. The value is the plain update time, the form isUpdateNeeded
        // compares.
        if (!AdTypeUtils.isThirdAd(ad.getAdType())) {
            String updateTime = ad.getUpdateTime();
            String key = buildLocalKey(ad);
            if (App.writeSDCard) {
                if ("selfad".equals(ad.getAdType())) {
                    AdCacheManager.getInstance().putZmtEntry(key, updateTime);
                } else if ("ad".equals(ad.getAdType())) {
                    AdCacheManager.getInstance().putGgEntry(key, updateTime);
                }
            } else {
                RemoteConfig.putString(key, updateTime);
            }
        }
    }

    /**
     * 保存文件最后修改时间和广告更新时间
     *
     * @param ad 广告
     */
    void saveLocalTime(final ADDetailBean ad, String folderPath) {
        // Stores "seconds|updatetime", for example "500|7", and also sets the ad's modified time.
        // On SD it always goes to the gg store.
        String lastModifyTime = "" + new File(folderPath).lastModified() / 1000;
        ImagePreloader.log(logTag, "saveLocalTime path" + folderPath);
        ImagePreloader.log(logTag, "saveLocalTime time" + lastModifyTime);
        ad.setModifiedTime(lastModifyTime);
        String value = ad.getModifiedTime() + "|" + ad.getUpdateTime();
        String key = buildLocalKey(ad);
        if (App.writeSDCard) {
            AdCacheManager.getInstance().putGgEntry(key, value);
        } else {
            RemoteConfig.putString(key, value);
        }
    }

    /**
     * 创建本地存储当前广告的标识key
     *
     * @param ad ad
     * @return key
     */
    String buildLocalKey(ADDetailBean ad) {
        // For example, type "selfad", position 4 and ident "12" give "selfad_save_4_12".
        return ad.getAdType() + "_save_" + adPosition + "_" + ad.getIdent();
    }

    /**
     * 创建当前广告的本地文件夹路径
     *
     * @param ad ad
     * @return 本地文件夹路径
     */
    protected String buildLocalFolderPath(ADDetailBean ad) {
        // Mirrors the root choice in prepareCurrentAd, so downloads land in the folder that
        // prepareCurrentAd checked.
        String currentFolderPath;
        if (isSdStorageAd(ad) && !AdTypeUtils.isThirdAd(ad.getAdType())) {
            currentFolderPath = AppPaths.dirs.sdRoot + ad.getRelativePath();
        } else {
            currentFolderPath = AppPaths.dirs.internalRoot + ad.getRelativePath();
        }
        return currentFolderPath;
    }

    /**
     * 生成广告媒体信息json
     */
    protected String buildMediaJson(ADDetailBean ad) {
        // The image path is the ad's current image, which is the local file path once
        // setLocalImage or prepareLocalImage has run.
        ADMediaBean mediaBean = new ADMediaBean();
        mediaBean.setAdType(ad.getAdType());
        mediaBean.setMediaage(ad.getMediaAge());
        mediaBean.setVertiserId(ad.getVertiserId());
        mediaBean.setAppKey(ad.getAppKey());
        mediaBean.setAppName(ad.getAppName());
        mediaBean.setAppLink(ad.getOpenUrl());
        mediaBean.setAppImagePath(getImageUrl(ad));
        mediaBean.setOpenType(ad.getOpenType());
        mediaBean.setAdID(ad.getId());
        mediaBean.setMediatype(ad.getMediaType());
        mediaBean.setUpdateTime(ad.getUpdateTime());
        mediaBean.setExposure_url(ad.getExposureUrl());
        mediaBean.setAppSize(ad.getAppSize());
        mediaBean.setPm(ad.getPm());
        mediaBean.setCm(ad.getCm());
        mediaBean.setClick_url(ad.getClickUrl());
        String json = new Gson().toJson(mediaBean);
        ImagePreloader.log("str = " + json);
        return json;
    }

    /**
     * 读取存储一个值
     */
    String readLocalValue(String cacheKey) {
        // On SD this reads the zmt store, which is where writeLocalValue and removeLocalValue also
        // work.
        return App.writeSDCard ? AdCacheManager.getInstance().getZmtValue(cacheKey) : RemoteConfig.getString(cacheKey, "");
    }

    /**
     * 写入某个值
     */
    void writeLocalValue(String key, String value) {
        if (App.writeSDCard) {
            AdCacheManager.getInstance().putZmtEntry(key, value);
        } else {
            RemoteConfig.putString(key, value);
        }
    }

    /**
     * 移除某个值
     */
    void removeLocalValue(String cacheKey) {
        if (App.writeSDCard) {
            AdCacheManager.getInstance().removeZmtEntry(cacheKey);
        } else {
            RemoteConfig.remove(cacheKey);
        }
    }

    /**
     * 将进入黑名单的时间与当前时间做差，得到本轮自盟填充好的时间并上报
     */
    private void recordElapsed() {
        // Reports the seconds since the round started. For example, created "1000" and now "1600"
        // report 600. Nothing is reported without a stored creation time.
        long length = 0;
        String currentTime = "" + System.currentTimeMillis() / 1000;
        String createTime = readCreateTime();
        if (!TextUtils.isEmpty(createTime)) {
            length = Long.parseLong(currentTime) - Long.parseLong(createTime);
            AdTypeUtils.reportAdDuration(adPosition, length);
        }
    }

    /**
     * 读取黑名单创建时间
     */
    private String readCreateTime() {
        // The creation time is kept next to the blacklist, in the blacklist store on SD.
        String createKey = blackListKey + "_create";
        return App.writeSDCard ? AdCacheManager.getInstance().getBlistValue(createKey) : RemoteConfig.getString(createKey, "");
    }

    /**
     * 第一次创建黑名单时做的标记，用来记录盟时长
     */
    private void initCreateTime() {
        // Stored in seconds, in the same unit recordElapsed subtracts from.
        String currentTime = "" + System.currentTimeMillis() / 1000;
        String createKey = blackListKey + "_create";
        String created = readCreateTime();
        // Written only when absent, so the duration counts from the round's first blacklist
        // entry (rotateCycle removes it when the round ends).
        if (TextUtils.isEmpty(created)) {
            writeLocalKey(createKey, currentTime);
        }
    }

    /**
     * 添加一个黑名单app
     *
     * @param keyPackage keyPackage
     */
    private void addBlackAppInternal(String keyPackage, String updateTime) {
        //移除自盟生成的key
        String key = "selfad_" + adPosition + "_" + keyPackage;
        ImagePreloader.log(logTag, "addBlackList appkey =" + keyPackage);
        List<BlackAppBean> blackAppList;
        // The first entry starts a new list and marks the round's start. Later entries are
        // appended only when not already contained.
        String blackListJson = getBlackListJson();
        // 第一次轮转
        if (TextUtils.isEmpty(blackListJson)) {
            blackAppList = new ArrayList<>();
            blackAppList.add(new BlackAppBean(keyPackage, updateTime));

            //标记第一次创建的黑名单，用来记录本轮填充的时间
            initCreateTime();
            ImagePreloader.log(logTag, "blackList create");
        } else {
            blackAppList = getBlackList();
            if (blackAppList != null && blackAppList.size() > 0) {
                BlackAppBean blackAppBean = new BlackAppBean(keyPackage, updateTime);
                if (!blackAppList.contains(blackAppBean)) {
                    blackAppList.add(blackAppBean);
                }
            }
        }
        //清除自盟记录
        removeLocalKey(key);
        saveBlackList(blackAppList);
    }

    private void removeLocalKey(String key) {
        if (App.writeSDCard) {
            AdCacheManager.getInstance().removeBlistEntry(key);
        } else {
            RemoteConfig.remove(key);
        }
    }

    /**
     * 读取黑名单的数据
     *
     * @return json格式的黑名单数据
     */
    public String getBlackListJson() {
        // An empty string means no blacklist. getBlackList turns that into null.
        return App.writeSDCard ? AdCacheManager.getInstance().getBlistValue(blackListKey) : RemoteConfig.getString(blackListKey, "");
    }

    /**
     * 保存（更新）黑名单数据
     */
    protected void saveBlackList(List<BlackAppBean> blackAppList) {
        // An empty list removes the key rather than storing "[]", so getBlackListJson returns
        // empty again.
        if (blackAppList == null || blackAppList.size() == 0) {
            removeLocalKey(blackListKey);
        } else {
            String blackJson = new Gson().toJson(blackAppList);
            writeLocalKey(blackListKey, blackJson);
        }
    }

    /**
     * Used for the blacklist and its creation time, both in the blacklist store on SD.
     */
    private void writeLocalKey(String key, String value) {
        if (App.writeSDCard) {
            AdCacheManager.getInstance().putBlistEntry(key, value);
        } else {
            RemoteConfig.putString(key, value);
        }
        ImagePreloader.log("saveLocalBlackList 1111");
    }

    /**
     * 轮次更新
     */
    private void rotateCycle() {
        // The duration is reported before the creation time is deleted, because recordElapsed
        // reads it.
        ImagePreloader.log(logTag, "轮转时长");
        recordElapsed();
        removeLocalKey(blackListKey);
        removeLocalKey(blackListKey + "_create");
    }

    /**
     * 返回最新的自盟广告json字符串
     *
     * @return 广告json
     */
    public String getData() {
        return loadAdData();
    }

    String loadAdData() {
        // The all-ages cache is tried first. When it yields no usable ad, the current age's cache
        // is used.
        String selfCacheValue = readLocalValue(selfAdCacheKey);
        String adData = "";
        if (!TextUtils.isEmpty(selfCacheValue)) {
            adData = parseAdDetail(selfCacheValue);
            if (!TextUtils.isEmpty(adData)) {
                return adData;
            }
        }

        return getDataForOneAge();
    }

    /**
     * 返回最新的匹配年龄自盟广告json字符串
     *
     * @return 月龄广告json
     */
    protected String getDataForOneAge() {
        // Reads "selfad_<position>_<age>" and returns "" when nothing there is usable.
        String age = getAppAge();
        String selfData4OneAge = readLocalValue(selfAdKeyPrefix + age);
        ImagePreloader.log(logTag, "getData4OneAge = age " + age);
        ImagePreloader.log(logTag, "getData4OneAge = localData " + selfData4OneAge);
        if (!TextUtils.isEmpty(selfData4OneAge)) {
            String adData = parseAdDetail(selfData4OneAge);
            if (!TextUtils.isEmpty(adData)) {
                return adData;
            }
        }

        return "";
    }

    /**
     * 获取以用户为准的应用年龄
     */
    protected String getAppAge() {
        // When no user age is known, the stored app age is used instead.
        String age = AgeUtils.getUserAge();
        if (TextUtils.isEmpty(age)) {
            //使用容灾的应用年龄
            age = "" + App.getInstance().prefs.getInt("APP_AGE");
        }
        return age;
    }

    /**
     * 解析存入的json，查询合适的广告
     */
    protected String parseAdDetail(String data) {
        // Returns the media JSON of the first ad in its time range whose file exists. Third-party
        // and independent ads qualify at once. Others also need their app not installed and not
        // blacklisted. selectedAd is set to the same ad, and "" means none qualified.
        String adData = "";
        List<ADDetailBean> ads = new Gson().fromJson(data,
                new TypeToken<List<ADDetailBean>>() {
                }.getType());

        for (ADDetailBean bean : ads) {
            if (DateUtil.isInTimeRange(bean.getStartTime(), bean.getEndTime())) {
                boolean isExists = isLocalFileExists(bean);
                if (isExists) {
                    if (AdTypeUtils.isThirdAd(bean.getAdType()) ||
                            AdTypeUtils.isIndependentAd(bean.getAdType())) {
                        selectedAd = bean;
                        adData = buildMediaJson(bean);
                        break;
                    }
                    boolean isBlackList = isBlackListed(bean);
                    boolean isInstall = AppInstallUtils.isInstalled(bean.getAppKey());
                    if (!isInstall && !isBlackList) {
                        selectedAd = bean;
                        adData = buildMediaJson(bean);
                        break;
                    }
                }
            }
        }
        return adData;
    }

    /**
     * 设置广告的本地图片路径
     *
     * @param ad ad
     */
    public void prepareLocalImage(ADDetailBean ad) {
        // Third-party ads keep their remote URL first. The image then points at the ad's local
        // folder plus the file name taken from that URL.
        if (AdTypeUtils.isThirdAd(ad.getAdType())) {
            ad.setThirdAdImage(ad.getImage());
        }
        ad.setFileName(FileNameUtil.fileNameOfUrl(ad.getImage()));
        ImagePreloader.log(logTag, "bean.FileName = " + ad.getFileName());
        ad.setImage(buildLocalFolderPath(ad) + "/" + ad.getFileName());
    }

    /**
     * @return 广告的图片地址
     */
    String getImageUrl(ADDetailBean ad) {
        return ad.getImage();
    }

    /**
     * @return 视频的网络地址
     */
    String getVideoPath(ADDetailBean ad) {
        // Only open type "3" has a video URL. Every other type returns "".
        if ("3".equals(ad.getOpenType())) {
            return AdShowManager.getInstance().imageHost + ad.getVideo();
        } else {
            return "";
        }
    }

    /**
     * @return 获取当前应该显示的广告URL
     */
    String getDisplayUrl(ADDetailBean ad) {
        // Third-party ads are shown from their request URL, and all others from their image.
        return AdTypeUtils.isThirdAd(ad.getAdType()) ? ad.getThirdAdUrl() : ad.getImage();
    }

    /**
     * 判断appkey是否被记录在黑名单中
     */
    boolean isBlackListed(ADDetailBean ad) {
        // Only age ads (media type "3") are filtered. Every other type counts as not blacklisted.
        boolean isBlackApp = false;
        //仅过滤月龄广告
        if (!"3".equals(ad.getMediaType())) {
            return isBlackApp;
        }
        String keyPackage = ad.getAppKey();
        List<BlackAppBean> blackAppList = getBlackList();
        if (blackAppList != null && blackAppList.size() > 0) {
            for (BlackAppBean blackAppBean : blackAppList) {
                if (keyPackage.equals(blackAppBean.getAppKey())) {
                    isBlackApp = true;
                    break;
                }
            }
        }
        return isBlackApp;
    }

    /**
     * 读取黑名单列表
     *
     * @return 黑名单集合
     */
    private List<BlackAppBean> getBlackList() {
        // Returns null, not an empty list, for a missing or empty blacklist, and callers check for
        // null.
        String blackListJson = getBlackListJson();
        if (!TextUtils.isEmpty(blackListJson)) {
            List<BlackAppBean> blackAppList = new Gson().fromJson(blackListJson, new TypeToken<List<BlackAppBean>>() {
            }.getType());
            if (blackAppList != null && blackAppList.size() > 0) {
                return blackAppList;
            }
        }
        return null;
    }

    /**
     * 添加黑名单app
     *
     * @param keyPackage 包名
     */
    public void addBlackApp(String keyPackage, String updateTime) {
        addBlackAppInternal(keyPackage, updateTime);
    }

    /**
     * The zip path is given without its extension and is unzipped into jsonInfo's folder. The zip
     * is deleted before onSuccess. An exception thrown inside onSuccess also reaches onError.
     */
    private void unzipAndRun(String zip, final UnzipCallback unzipCallback) {
        ImagePreloader.log(logTag, "upZip4Json zip 解压 path = " + zip);
        try {
            ZipUtils.unzip(zip + ".zip", jsonInfo.getFolderPath());
            FileUtils.deleteFile(zip + ".zip");
            unzipCallback.onSuccess();
            ImagePreloader.log(logTag, "json zip 删除");
        } catch (Exception e) {
            unzipCallback.onError();
            e.printStackTrace();
        }
    }

    /**
     * unzipJson implements this to save the folder timestamp and parse after a successful
     * extraction.
     */
    abstract class UnzipCallback {
        public abstract void onSuccess();

        public abstract void onError();
    }

    /**
     * 解压广告zip
     *
     * @param bean     当前持有的广告
     * @param zipBase  路径
     * @param callback callback
     */
    void unzipSingle(String zipBase, ADDetailBean bean, ZipCallback callback) {
        // Unzips into the ad's own folder and deletes the zip before calling onDone. An exception
        // thrown by onDone also lands in the catch and advances the chain.
        ImagePreloader.log(logTag, "upZip 解压 path = " + zipBase);
        try {
            // On failure the callback is not called; handleNextData moves on without it.
            ZipUtils.unzip(zipBase + ".zip", bean.getFolderPath());

            FileUtils.deleteFile(zipBase + ".zip");
            callback.onDone(bean);
            ImagePreloader.log("zip 删除");
        } catch (Exception e) {
            e.printStackTrace();
            handleNextData();
        }
    }

    abstract class ZipCallback {
        public abstract void onDone(ADDetailBean bean);
    }

    /**
     * onFailure gets a null result when the network check refused the download.
     */
    abstract class DownloadCallback {
        public abstract void onStart(ADDetailBean bean);

        public abstract void onSuccess(ADDetailBean bean, DownloadResult result);

        public abstract void onFailure(ADDetailBean bean, DownloadResult result);
    }

    /**
     * 移除本地资源
     */
    public void removeLocalResources(String filePath) {
        // Both storage modes delete the same path, and the SD mode also logs it.
        if (App.writeSDCard) {
            ImagePreloader.log(logTag, "removeLocalResources = " + filePath);
            FileUtils.deleteFile(filePath);
        } else {
            FileUtils.deleteFile(filePath);
        }
    }

    /**
     * 获取广告类型标签
     *
     * @param ad ad
     */
    private String getMediaLabel(ADDetailBean ad) {
        // Media type "1" and "2" get fixed labels, and "3" gets AdTypeUtils' label for the ad's
        // age. Any other type gives "".
        String type = "";
        String mediaAge = ad.getMediaAge();
        String mediaType = ad.getMediaType();
        switch (mediaType) {
            case "1":
                type = "独立开屏";
                break;
            case "2":
                type = "通龄";
                break;
            case "3":
                type = AdTypeUtils.getAgeLabel(mediaAge);
                break;
        }
        return type;
    }

    /**
     * @param array 集合
     * @return 返回 集合中是否有item
     */
    boolean hasItems(List<ADDetailBean> array) {
        // Null and empty lists are treated alike throughout the chain.
        return (array != null) && !array.isEmpty();
    }

    /**
     * @param dataKey 表名
     * @return 从sp中的值
     */
    String getLocalAdList(String dataKey) {
        // Always reads from RemoteConfig, then picks an ad with the same rules as getData.
        String data = RemoteConfig.getString(dataKey, "");
        if (!TextUtils.isEmpty(data)) {
            return parseAdDetail(data);
        }
        return "";
    }

    /**
     * 上报每个弹出窗口
     */
    void reportWithLabel(String clickId, ADDetailBean ad) {
        // The event carries the media label, so reports are grouped by splash, general or age.
        String type = getMediaLabel(ad);
        AnalyticsManager.getInstance().reportAdEvent(clickId, type, ad.getId());
    }

    /**
     * 上报每个弹出窗口展示
     */
    public void recordAdShown(String eventId, ADDetailBean ad) {
        // Only the event id and the ad's id are reported.
        AnalyticsManager.getInstance().reportAdShow(eventId, ad.getId());
    }

    /**
     * 获取网络运营商
     */
    private int getNetOperator() {
        // Three operator codes map to 1, 2 and 3, and anything else, including no SIM, gives 0.
        int operator = 0;
        String code = UIUtil.getSimOperator(App.getInstance());
        if ("46000".equals(code)) {
            operator = 1;
        } else if ("46001".equals(code)) {
            operator = 2;
        } else if ("46003".equals(code)) {
            operator = 3;
        }
        return operator;
    }

    /**
     * 获取网络类型
     */
    private int getNetType() {
        // Wi-Fi, 2G, 3G and 4G map to 1 to 4, and any other name gives 0.
        int netType = 0;
        String netTypeName = NetUtil.getNetType();
        if ("WIFI".equals(netTypeName)) {
            netType = 1;
        } else if ("2G".equals(netTypeName)) {
            netType = 2;
        } else if ("3G".equals(netTypeName)) {
            netType = 3;
        } else if ("4G".equals(netTypeName)) {
            netType = 4;
        }
        return netType;
    }

    /**
     * 设置广告位置
     *
     * @param adPosition adPosition
     */
    protected void setPosition(int adPosition) {
        // Position 4, for example, gives "ad_4", "thirdad_4", "selfad_4_0", prefix "selfad_4_" and
        // "bl_4". The quotas are set last.
        this.adPosition = adPosition;
        adCacheKey = "ad_" + adPosition;
        thirdAdCacheKey = "thirdad_" + adPosition;
        selfAdCacheKey = "selfad_" + adPosition + "_0";// "0"标识不同年龄 匹配自盟的标记
        selfAdKeyPrefix = "selfad_" + adPosition + "_";
        independentSelfAdKey = "selfad_independent_" + adPosition;// 独立自盟标识
        blackListKey = "bl_" + adPosition;// 黑名单的标识
        jsonFileName = AdShowManager.getInstance().buildAdUrl(adPosition);
        jsonKey = "json_" + jsonFileName;
        ImagePreloader.log(logTag, "mJsonZipName =" + jsonFileName);

        setPackageLimits(adPosition);
    }

    /**
     * 每轮最大自盟值
     */
    private void setPackageLimits(int adPosition) {
        // Each load accepts one not-yet-started ad. Position 4 takes four current ads and other
        // positions take two, so the selection is full at 5 or 3.
        this.maxNewCount = 1;
        if (4 == adPosition) {
            this.maxSelfCount = 4;
        } else {
            this.maxSelfCount = 2;
        }
    }

    /**
     * 记录广告的展示标记（AdShowManager.dispatchShowTime分发到各位置）
     * <p/>
     * The show counts of AdShowManager are kept per ad position (1 startup, 2 shutdown, 4 corner):
     * mark "3" (shown) counts one more show of the ad, mark "4" (shows full) drops its count.
     *
     * @param id   广告id
     * @param mark 展示标记
     */
    public void recordShowTime(String id, String mark) {
        // Marks other than "3" and "4" are ignored.
        if (AdShowManager.ShowStatus.THREE.equals(mark)) {
            AdShowManager.getInstance().addShowTime(id, adPosition);
        } else if (AdShowManager.ShowStatus.FOUR.equals(mark)) {
            AdShowManager.getInstance().removeShowTime(id, adPosition);
        }
    }

    /**
     * @return 是否为图片广告：广告文件（文件名取自图片地址）是可解码的图片格式
     */
    boolean isImageAd(ADDetailBean ad) {
        // The suffix test ignores case, and a null file name is never an image.
        String name = ad.getFileName() == null ? "" : ad.getFileName().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp");
    }

    /**
     * 自盟广告是否可用
     * <p/>
     * The self-ad rule of parseAdDetail, without its local file check (some positions show the
     * image from its URL): in its time range, its app not installed and not blacklisted.
     */
    boolean isSelfAdValid(ADDetailBean ad) {
        // No adType check is made here. The blacklist test applies only to age ads, as in
        // isBlackListed.
        return DateUtil.isInTimeRange(ad.getStartTime(), ad.getEndTime())
                && !AppInstallUtils.isInstalled(ad.getAppKey())
                && !isBlackListed(ad);
    }
}
