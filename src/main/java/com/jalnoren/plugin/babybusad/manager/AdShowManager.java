/*
 * Coordinates the app's ad slots, each keyed by an integer ad code. The singleton's constructor
 * fills the package, platform, age and host fields and, on the new version, loads the cache maps.
 * loadAllAds or loadAdByType then sends an open event, creates the slot's loader on first use and
 * calls its load, while getAdConfig returns that loader's data as a string. Show reports go to the
 * startup or corner loader's current selection. Per-id show counts for types 1, 2 and 4 are kept
 * as one JSON document under SHOW_COMMON_TIME in AdCacheManager's slist, which is read, changed
 * and rewritten whole on each update.
 */
package com.jalnoren.plugin.babybusad.manager;

import android.text.TextUtils;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.app.App;
import com.jalnoren.bean.DefaultDataBean;
import com.jalnoren.helper.ad.DefaultAdHelper;
import com.jalnoren.helper.ad.SpUtils;
import com.jalnoren.managers.DefaultDataManager;
import com.jalnoren.managers.Features;
import com.jalnoren.managers.TokenManager;
import com.jalnoren.plugin.babybusad.bean.ShowComBean;
import com.jalnoren.plugin.babybusad.bean.ShowTimeBean;
import com.jalnoren.plugin.babybusad.cache.AdCacheManager;
import com.jalnoren.plugin.babybusad.loader.BannerAdLoader;
import com.jalnoren.plugin.babybusad.loader.CornerAd;
import com.jalnoren.plugin.babybusad.loader.InterstitialAdLoader;
import com.jalnoren.plugin.babybusad.loader.MvInterfaceAdLoader;
import com.jalnoren.plugin.babybusad.loader.MvRecommendAdLoader;
import com.jalnoren.plugin.babybusad.loader.RestAdLoader;
import com.jalnoren.plugin.babybusad.loader.ShutdownAdLoader;
import com.jalnoren.plugin.babybusad.loader.StartupAdLoader;
import com.jalnoren.plugin.babybusad.loader.UnlockAd;
import com.jalnoren.plugin.babybusad.loader.WelcomeAd;
import com.jalnoren.plugin.babybusad.loader.WelfareAdUtil;
import com.jalnoren.plugin.babybusad.loader.WelfareBannerLoader;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.AgeUtils;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.NumberUtil;
import com.jalnoren.utils.RemoteConfig;
import com.jalnoren.utils.UIUtil;
import com.jalnoren.utils.UrlUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description :广告展示管理类
 */
public class AdShowManager {


    //广局变量定义
    private String packageName;//包名
    private String platform;//平台类型
    /**
     * platformCode is used by both buildAdUrl and buildSignedParams.
     */
    private int platformCode;//平台码
    private String appKey;//appKey
    /**
     * Comes from AgeUtils, or when that is empty from the APP_AGE meta-data int as text. It feeds
     * the signed params and the rule suffix of codes outside buildAdUrl's fixed list.
     */
    public String userAge;//用户年龄
    public List<String> builtInAppKeys;//内置应用的appKey

    //各种展示规则
    private StartupAdLoader startupAd;//开机屏
    /**
     * Each loader field stays null until its ensure method runs on the first request or read for
     * its code. reportAdShow and dispatchShowTime use the fields directly, so they depend on that
     * earlier call.
     */
    private ShutdownAdLoader shutdownAd;//关机屏
    private InterstitialAdLoader welcomeAd;//欢迎页
    private CornerAd commonAd;//通用类型
    private UnlockAd popupAd;//解锁弹窗
    private RestAdLoader splashAd;//开屏广告
    private WelcomeAd bannerAd;//二级页banner
    private MvRecommendAdLoader interstitialAd;//视频插屏广告
    private MvInterfaceAdLoader rewardAd;//视频奖励广告
    private BannerAdLoader nativeAd;//二级页信息流
    private WelfareBannerLoader feedAd;//首页信息流

    // 域名
    public String apiHost; //域名 (测试/正式)
    /**
     * Both this and apiHost switch to fixed beta hosts when App.get().debug is set, and otherwise
     * come from UrlUtils.
     */
    public String imageHost; //图片域名
    /**
     * Built from UrlUtils.getPromoteHost plus a fixed path.
     */
    public String promoteUrl;//联运域名

    /**
     * The constructor runs init, so host, age and built-in app fields are filled before getInstance
     * first returns.
     */
    private AdShowManager() {
        init();
    }

    /*============================================== 单例 =============================================*/

    public static synchronized AdShowManager getInstance() {
        // SingletonHolder is initialised only when first touched here. Class initialisation runs
        // the constructor, and so init and the cache loads, exactly once.
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final AdShowManager instance = new AdShowManager();
    }

    // 创建联运URL
    private String buildActivityUrl() {
        return UrlUtils.getActivityHost() + "index.php/api/Activity/get_last_time/platform/";
    }// 接口地址跟联运地址不一样

    // 创建联运URL
    private String buildPromoteUrl() {
        return UrlUtils.getPromoteHost() + "api.php/v4/get_promote";
    }

    /**
     * 加载启动之后所有的广告类型
     *
     * @throws Exception
     */
    public void loadAllAds() throws Exception {
        // Each call reports its open event before loading. Codes 10, 11 and 9 load
        // unconditionally. Code 3 needs the ParentCenter plugin plus its switch, 18 needs only
        // ParentCenter, 13 needs the VideoOl plugin plus its switch, 16 needs only VideoOl, and
        // the rest need their AdTypeUtils switch.
        if (AdTypeUtils.isStartupEnabled()) {
            //开屏
            loadAdByType(1);
        }
        if (AdTypeUtils.isShutdownEnabled()) {
            //关屏
            loadAdByType(2);
        }
        if (Features.getInstance().hasPlugin("ParentCenter")) {
            if (AdTypeUtils.isWelcomeEnabled()) {
                //欢迎页
                loadAdByType(3);
            }
        }
        if (AdTypeUtils.isCornerEnabled()) {
            //公用角标
            loadAdByType(4);
        }
        // 开屏，Banner广告，插屏广告
        loadAdByType(10);
        loadAdByType(11);
        loadAdByType(9);
        if (Features.getInstance().hasPlugin("VideoOl") && AdTypeUtils.isVideoInterstitialEnabled()) {
            // 插屏广告
            loadAdByType(13);
        }
        if (Features.getInstance().hasPlugin("VideoOl")) {//激励视频
            loadAdByType(16);
        }
        if (AdTypeUtils.isNativeEnabled()) {
            //首页信息流
            loadAdByType(17);
        }
        if (Features.getInstance().hasPlugin("ParentCenter")) {
            //福利专区banner
            loadAdByType(18);
        }


    }


    /**
     * 开始加载启动相关广告
     */
    private void init() {
        // appKey, platformCode and userAge must be set here before buildAdUrl or buildSignedParams
        // can build correct strings, which is why the constructor calls init.
        packageName = App.get().getPackageName();
        platform = "2";
        platformCode = UIUtil.getPlatformCode();
        appKey = App.get().appKey;
        //初始化用户年龄
        userAge = AgeUtils.getUserAge();
        // Bundle.getInt returns 0 for a missing key, so in that case userAge becomes "0".
        if (TextUtils.isEmpty(userAge)) {
            userAge = App.get().metaData.getInt("APP_AGE") + "";
        }
        //初始化内置应用
        builtInAppKeys = AdTypeUtils.getBuiltInAppKeys();
        //创建请求地址
        apiHost = buildAdHost();
        imageHost = buildPicHost();

        //http地址
        promoteUrl = buildPromoteUrl();
        //初始化请求
        startAdSdk();
    }


    // 创建有规则的URL
    public String buildAdUrl(int adCode) {
        //平台_平台码_广告位码_差异化变量
        final String rule;
        // Codes 9, 10, 11, 16, 17 and 18 share a rule with no suffix, 13 always ends in _0, and
        // every other code appends userAge. With platformCode 5 and userAge "3", code 11 gives
        // "2_5_11", 13 gives "2_5_13_0" and 1 gives "2_5_1_3".
        if (11 == adCode
                || 9 == adCode
                || 10 == adCode
                || 16 == adCode
                || 18 == adCode
                || 17 == adCode) {
            //banner,解锁弹窗,开屏,激励视频，信息流
            rule = platform + "_" + platformCode + "_" + adCode;
        } else if (13 == adCode) {
            rule = platform + "_" + platformCode + "_" + adCode + "_" + 0;
        } else {
            rule = platform + "_" + platformCode + "_" + adCode + "_" + userAge;
        }
        return rule;
    }

    public String getAdConfig(int adCode) {
        String config = "";
        // Each branch except 14 creates the slot's loader if needed and returns its current data,
        // even if that loader was never loaded. Code 14 reads the welfare JSON directly, and
        // unlisted codes return an empty string.
        switch (adCode) {
            case 1://startup
                config = getStartupAdData();
                break;
            case 2://shutdown
                config = getShutdownAdData();
                break;
            case 3://welcome
                config = getWelcomeAdData();
                break;
            case 4://corner
                config = getCommonAdData();
                break;
            case 9://popup
                config = getPopupAdData();
                break;
            case 10://restop
                config = getSplashAdData();
                break;
            case 11://welcome_banner
                config = getBannerAdData();
                break;
            case 13://interstitial
                config = getInterstitialAdData();
                break;
            case 16://reward
                config = getRewardAdData();
                break;
            case 17://native
                config = getNativeAdData();
                break;
            case 18://feed
                config = getFeedAdData();
                break;
            case 14://福利配置
                config = getWelfareSetting();
                break;
        }

        return config;
    }

    // 启动广告SDK
    private void startAdSdk() {
        // Only the new version loads the three cache maps. Otherwise show marks live in
        // RemoteConfig, as readShowTime and writeShowTime choose by the same flag.
        if (App.isNewVersion) {//版本不同初始化不同
            initAdSdk();
        } else {
            emptyInit();
        }
    }

    // 创建广告请求Host
    private String buildAdHost() {
        return !App.get().debug ? UrlUtils.getAdminHost() : "http://beta.admin.baby-bus.com/";
    }

    // 创建图片请求Host
    private String buildPicHost() {
        if (App.get().debug) {
            return "http://beta-pic.baby-bus.com/";
        } else {
            return UrlUtils.getPicHost();
        }
    }

    // 最新版启动
    private void initAdSdk() {
        // The three loads share one try, so an exception in an earlier load skips the later ones.
        // The error is printed and construction continues.
        try {
            AdCacheManager.getInstance().loadZmtMap();
            AdCacheManager.getInstance().loadGgMap();
            AdCacheManager.getInstance().loadBlistMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 空初始化
    private void emptyInit() {
    }


    /*============================================== 加密 =============================================*/

    /**
     * 列表加密
     *
     * @param data
     * @return
     */
    private String encodeList(String data) {
        // Wraps the text as the single "list" field of a JSON object and encrypts that JSON
        // through TokenManager. On JSONException an empty string is returned.
        String encrypted = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", data);
            encrypted = TokenManager.getInstance().encrypt(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * 创建签名参数
     * <p>
     * 应用包名|请求平台|应用AppKey|平台码|广告位码|年龄
     * <p>
     * 应用包名
     * 请求平台    (android=2)
     * 应用AppKey
     * 平台码
     * 广告位码
     *
     * @return
     */
    public String buildSignedParams(int adCode) {
        // Example: package pkg, appKey k, platformCode 5, ad code 1 and userAge 3 give
        // "pkg|2|k|5|1|3" before encryption. The plain string is logged first.
        String params = packageName + "|" + platform + "|" + appKey + "|" + platformCode + "|" + adCode + "|" + userAge;
        ImagePreloader.logWithTag("请求参数===", params);
        return encodeList(params);
    }


    /*============================================ 加载 ============================================*/

    // 加载广告
    public void loadAdByType(int adCode) {

        //打开广告槽统计 添加维度信息
        reportOpenEvent(adCode);
        // The open event is sent before the switch. Codes that have a loader but no event id (9,
        // 11, 13, 16) load without an event, and unknown codes do neither.
        switch (adCode) {
            case 1:
                requestStartup();//startup:开屏屏
                break;
            case 2:
                requestShutdown();//shutdown:关屏
                break;
            case 3:
                requestWelcome();//welcome:欢迎屏
                break;
            case 4:
                requestCommon();//corner:角标
                break;
            case 9:
                requestPopup();//popup:解锁弹窗
                break;
            case 10:
                requestSplash();//Splash:开屏广告
                break;
            case 11:
                requestBanner();//堡垒二级页banner
                break;
            case 13:
                //视频插屏广告
                requestInterstitial();
                break;
            case 16:
                //视频激励广告
                requestReward();
                break;
            case 17:
                //堡垒二级页信息流广告
                requestNative();
                break;
            case 18:
                //堡垒首页信息流广告
                requestFeed();
                break;
            default:
                break;
        }
    }

    /** Always asks for a new token, as when the server refused the one held (1007/1008/1009). */
    public void refreshToken() {
        TokenManager.getInstance().refreshToken();
    }

    //检查token
    public void checkToken() {
        ImagePreloader.log("Token异常");
        // Logs on every call. Only an invalid token triggers a refresh here, unlike refreshToken.
        if (!TokenManager.getInstance().isTokenValid()) {
            TokenManager.getInstance().refreshToken();
        }
    }


    private void requestStartup() {
        // Each request method ensures its loader exists before load, so a later get for the same
        // code reads the same instance.
        ensureStartup();
        startupAd.load();
    }

    private void requestShutdown() {
        ensureShutdown();
        shutdownAd.load();
    }

    private void requestWelcome() {
        ensureWelcome();
        welcomeAd.load();
    }

    private void requestCommon() {
        ensureCommon();
        commonAd.load();
    }

    private void requestPopup() {
        ensurePopup();
        popupAd.load();
    }

    private void requestSplash() {
        ensureSplash();
        splashAd.load();
    }

    private void requestBanner() {
        ensureBanner();
        bannerAd.load();
    }

    private void requestInterstitial() {
        ensureInterstitial();
        interstitialAd.load();
    }

    private void requestReward() {
        ensureReward();
        rewardAd.load();
    }

    private void requestNative() {
        ensureNative();
        nativeAd.load();
    }

    private void requestFeed() {
        ensureFeed();
        feedAd.load();
    }

    /**
     * 这里不包含福利广告，福利广告独立加载
     */
    private void reportOpenEvent(int adCode) {
        try {
            // Only codes 1, 2, 3, 4, 10, 17 and 18 have an event id; other codes leave it empty
            // and nothing is sent. Any exception from analytics is printed and swallowed so
            // loading continues.
            String eventId = "";
            switch (adCode) {
                case 1:
                    //startup:开屏屏
                    eventId = "4950e0197dda4cdba1c94d89b03ea76c";
                    break;
                case 2:
                    //shutdown:关屏
                    eventId = "91e4395532e74a0eb3a9f1877997b489";
                    break;
                case 3:
                    //welcome:欢迎屏
                    eventId = "7E293CF60D301983C7A0994AD134459E";
                    break;
                case 4:
                    //corner:角标
                    eventId = "8fd27063390a48629653a6b5b8d51413";
                    break;
                case 10:
                    //Splash:开屏广告
                    eventId = "8fdb61240a864bea9200cfdc806b515d";
                    break;
                case 17:
                    //堡垒首页信息流广告
                    eventId = "CB78ED37E11F3540852272C95DB00CE9";
                    break;
                case 18:
                    //堡垒二级页信息流
                    eventId = "DB21A2E97950B51E22A6047C3B91FC52";
                    break;
                default:

            }
            if (!TextUtils.isEmpty(eventId)) {
                AnalyticsManager.getInstance().sendEventWithValue(eventId, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开广告槽统计,这里不包含福利广告，福利广告独立加载
     *
     * @param adCode
     */
    public void reportClickEvent(int adCode) {
        try {
            // Uses the same codes as reportOpenEvent plus 16, each with its own event id, sent
            // through sendEvent without a value.
            String eventId = "";
            switch (adCode) {
                case 1:
                    //startup:开屏屏
                    eventId = "57e20c9ca05e43b083d31fe9ba1ea892";
                    break;
                case 2:
                    //shutdown:关屏
                    eventId = "451a3d761d764689a4e1fb6eee2ec9a6";
                    break;
                case 3:
                    //welcome:欢迎屏
                    eventId = "5B129DBA4839F5985BC5CC531EF33E72";
                    break;
                case 4:
                    //corner:角标
                    eventId = "f8d6740619ea4355a1b9f5ca60cd5706";
                    break;
                case 10:
                    //Splash:开屏广告
                    eventId = "00e329e266154f608df85f5855a08816";
                    break;
                case 17:
                    //堡垒首页信息流广告
                    eventId = "7B6F0C36EB4B8B35C3FA97295B75183D";
                    break;
                case 16:
                    //激励视频
                    eventId = "B3DA27F44100EDA484ADA8EB2648D2DC";
                    break;
                case 18:
                    //堡垒二级页信息流
                    eventId = "E360DB7709456DE52313529E27A61BC2";
                    break;
            }
            if (!TextUtils.isEmpty(eventId)) {
                AnalyticsManager.getInstance().sendEvent(eventId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开屏或插屏广告槽统计
     *
     * @param url
     * @param adCode
     */
    public void reportAdEvent(String url, int adCode) {
        try {
            // Only codes 1 and 3 get a label. The url itself is the event id and the label is the
            // value, and nothing is sent if either is empty.
            String label = "";
            switch (adCode) {
                case 1:
                    label = "开屏";
                    break;
                case 3:
                    label = "插屏";
                    break;
            }
            if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(url)) {
                AnalyticsManager.getInstance().sendEventWithValue(url, label);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 通用广告标记
    public void recordAdShown(String ggId) {
        AdTypeUtils.markShown(ggId);
    }

    /*============================================= 获取 ===========================================*/

    //popup 获取get
    private String getCommonAdData() {
        ensureCommon();
        return commonAd.getData();
    }


    //Splash 获取get
    private String getSplashAdData() {
        ensureSplash();
        return splashAd.getData();
    }


    //bander 获取get
    private String getBannerAdData() {
        ensureBanner();
        return bannerAd.getData();
    }

    /**
     * 获取插屏数据
     *
     * @return
     */
    private String getInterstitialAdData() {
        ensureInterstitial();
        return interstitialAd.getData();
    }

    /**
     * 福利中心配置
     *
     * @return
     */
    private String getWelfareSetting() {
        return WelfareAdUtil.getFirstWelfareJson();
    }


    /**
     * 激励广告get
     *
     * @return
     */
    private String getRewardAdData() {
        ensureReward();
        return rewardAd.getData();
    }

    /**
     * 激励广告get
     *
     * @return
     */
    private String getNativeAdData() {
        ensureNative();
        return nativeAd.getData();
    }

    /**
     * 首页广告
     *
     * @return
     */
    private String getFeedAdData() {
        ensureFeed();
        return feedAd.getData();
    }


    //unlock 获取get
    private String getPopupAdData() {
        ensurePopup();
        return popupAd.getData();
    }

    //关机屏 获取get
    private String getShutdownAdData() {
        ensureShutdown();
        return shutdownAd.getData();
    }

    // startup 获取get
    private String getStartupAdData() {
        ensureStartup();
        return startupAd.getData();
    }

    //welcome 获取get
    private String getWelcomeAdData() {
        ensureWelcome();
        return welcomeAd.getData();
    }

    /*========================================= 私有方法 =======================================*/

    public void reportAdShow(int adCode) {
        // Code 1 reports the startup loader's selection as type 1. Every other code reads
        // commonAd's selection whatever code was passed. Nothing happens when the relevant loader
        // has not been created yet.
        if (adCode == 1) {
            //统计接口
            if (startupAd != null) {
                reportToServer(
                        1,
                        startupAd.getSelectedOpenUrl(),
                        startupAd.getSelectedId()
                );
            }
        } else {
            if (commonAd != null) {
                String adId = commonAd.getSelectedId();
                // An open type of "5" marks the welfare area, whose shows are passed to
                // noopReport and so are not reported.
                if (!TextUtils.isEmpty(commonAd.getSelectedOpenType())
                        && "5".equals(commonAd.getSelectedOpenType())) {// 福利专区
                    noopReport(commonAd.getSelectedSourceCode(), adId);
                } else {// pupup
                    // Popup shows are reported with type 4 only when getSelectedSourceCode is empty
                    // and getSelectedOpenUrl is not.
                    if (TextUtils.isEmpty(commonAd.getSelectedSourceCode())
                            && !TextUtils.isEmpty(commonAd.getSelectedOpenUrl())) {
                        reportToServer(
                                4,
                                commonAd.getSelectedOpenUrl(),
                                adId
                        );
                    }
                }
            }
        }
    }

    // 统计id
    public void reportWithId(String adName) {
        AppInstallUtils.reportAd(adName, 8460);
    }

    /***
     * 不统计
     */
    private void noopReport(String adName, String ggTime) {
    }

    /**
     * 上报广告展示
     */
    private void reportToServer(int type, String reportUrl, String ggTime) {
        SpUtils.report(type, reportUrl, ggTime);
    }

    /**
     * 将广告ID写入文件
     *
     * @param mark value：1=on、2=off、3=已展示
     */
    public void writeShowTime(String key, String mark) {
        ImagePreloader.log("writeShowTime = " + key);
        // A key seen for the first time is only marked "1" and not dispatched. A key already
        // marked "1" is dispatched with mark, and any other stored mark is left alone. Storage is
        // AdCacheManager's blist on the new version and RemoteConfig otherwise, matching
        // readShowTime.
        String storedMark = readShowTime(key);
        if (TextUtils.isEmpty(storedMark)) {
            if (App.isNewVersion) {
                AdCacheManager.getInstance().putBlistEntry(key, ShowStatus.ONE);
            } else {
                RemoteConfig.putString(key, ShowStatus.ONE);
            }
        } else if (ShowStatus.ONE.equals(storedMark)) {
            try {
                // Errors from dispatch, including a target loader that has not been created yet,
                // are caught and logged here.
                dispatchShowTime(key, mark);
            } catch (Exception e) {
                e.printStackTrace();
                ImagePreloader.logError("key is error");
            }
        }
    }


    /**
     * 读取广告ID的展示标记
     */
    public String readShowTime(String key) {
        return App.isNewVersion ? AdCacheManager.getInstance().getBlistValue(key) : RemoteConfig.getString(key, "");
    }

    /**
     * 分发需要处理的广告
     *
     * @param key
     * @param mark
     */
    public void dispatchShowTime(String key, String mark) {
        // The key is split on underscores: the second part is the ad type and the third the id,
        // and keys with fewer than three parts are ignored. For example "a_4_77" calls
        // commonAd.recordShowTime("77", mark). Types other than 1 to 4 do nothing, and the target
        // loader must already exist.
        String[] keys = key.split("_");
        if (keys.length >= 3) {
            String type = keys[1];
            String id = keys[2];
            if (1 == NumberUtil.parseInt(type)) {
                startupAd.recordShowTime(id, mark);
            } else if (2 == NumberUtil.parseInt(type)) {
                shutdownAd.recordShowTime(id, mark);
            } else if (3 == NumberUtil.parseInt(type)) {
                welcomeAd.recordShowTime(id, mark);
            } else if (4 == NumberUtil.parseInt(type)) {
                commonAd.recordShowTime(id, mark);
            }
        }
    }


    /**
     * 关闭广告
     *
     * @return
     */
    public boolean isAdDisabled() {
        return false;
    }


    /**
     * 加载通用型默认图
     */
    public void loadDefaultAd() {
        // Only the first default entry is shown. A null or empty list, or a null first entry,
        // falls back to DefaultAdHelper.showNoData.
        List<DefaultDataBean> dataBeans = DefaultDataManager.getInstance().getDefaultData();
        if (dataBeans != null && dataBeans.size() > 0 && dataBeans.get(0) != null) {
            showDefaultAd(dataBeans.get(0));
        } else {
            DefaultAdHelper.showNoData();
        }
    }

    /**
     * 展示通用型默认图
     *
     * @param bean
     */
    private void showDefaultAd(DefaultDataBean bean) {
        if (bean != null) {
            // The message joins 2, a fixed label and the app key with pipes; for app key k it is
            // "2|默认图|k".
            String message = "2|" + "默认图" + "|" + bean.getAppKey();
            DefaultAdHelper.show(
                    bean.getImage(),
                    bean.getOpenUrl(),
                    bean.getAppKey(),
                    bean.getAppName(),
                    message,
                    1,
                    0
            );
        }
    }

    /**
     * 当广告展示之后,添加到common的展示标志
     *
     * @param id
     */
    public void addShowTime(String id, int type) {
        ImagePreloader.log("addComShowTime = " + id + "====" + type);
        // A missing or "{}" document starts a new ShowComBean. Otherwise the stored JSON is
        // parsed, the id's entry in the type's list is added or incremented, and the whole bean is
        // written back.
        String json = AdCacheManager.getInstance().getSlistValue("SHOW_COMMON_TIME");
        ShowComBean comBean;
        ShowTimeBean timeBean = new ShowTimeBean();
        timeBean.setId(id);
        if (TextUtils.isEmpty(json) || "{}".equals(json)) {
            comBean = new ShowComBean();
        } else {
            comBean = new Gson().fromJson(json, ShowComBean.class);
        }
        applyShowTime(comBean, timeBean, type);
    }


    /**
     * 播放到如果是不没有的,就直接添加一个,如果已经存在的
     * 用次数添加+1
     *
     * @param comBean
     * @param timeBean
     * @param type
     */
    private void applyShowTime(ShowComBean comBean, ShowTimeBean timeBean, int type) {
        // Types 1, 2 and 4 map to the startup, shutdown and welcomere lists. Any other type leaves
        // the lists unchanged but still rewrites the bean.
        if (1 == type) {
            comBean.setStartup(addTimeToList(timeBean, comBean.getStartup()));
        } else if (2 == type) {
            comBean.setShutdown(addTimeToList(timeBean, comBean.getShutdown()));
        } else if (4 == type) {
            comBean.setWelcomere(addTimeToList(timeBean, comBean.getWelcomere()));
        }
        saveShowTime(comBean);
    }

    /**
     * 添加时间到列表
     */
    private List<ShowTimeBean> addTimeToList(ShowTimeBean showTimeBean, List<ShowTimeBean> timeBeenList) {
        // A null or empty list goes to appendNewShowTime, which creates the list if needed.
        // Otherwise incrementShowTime searches the list by id.
        if (timeBeenList == null || timeBeenList.size() <= 0) {
            timeBeenList = appendNewShowTime(showTimeBean, timeBeenList);
        } else {
            timeBeenList = incrementShowTime(showTimeBean, timeBeenList);
        }
        return timeBeenList;
    }

    /**
     * 添加新的展示,只在第一次展示的时候才会走到这里
     *
     * @param timeBean
     * @param listData
     * @return
     */
    private List<ShowTimeBean> appendNewShowTime(ShowTimeBean timeBean, List<ShowTimeBean> listData) {
        if (listData == null) {
            listData = new ArrayList<ShowTimeBean>();
        }
        // ShowStatus.ONE is reused here as the count "1".
        timeBean.setTime(ShowStatus.ONE);//1次
        listData.add(timeBean);
        return listData;
    }

    /**
     * 展示+1
     *
     * @param timeBean
     * @param listData
     * @return
     */
    private List<ShowTimeBean> incrementShowTime(ShowTimeBean timeBean, List<ShowTimeBean> listData) {
        // i counts entries that do not match, so it reaches the list size, and the new entry is
        // appended, only when every entry misses. Example: with [A:2, B:1], adding B makes B "2";
        // adding C sees A and B miss, i reaches 2 and C is appended with "1". The break is
        // required because the list was changed inside the for-each, and the next iteration would
        // throw ConcurrentModificationException.
        int i = 0;
        for (ShowTimeBean bean : listData) {
            if (timeBean.getId().equals(bean.getId())) {
                // Stored counts must be numeric text. Otherwise Integer.parseInt throws
                // NumberFormatException, which nothing on this path catches.
                bean.setTime((Integer.parseInt(bean.getTime()) + 1) + "");
            } else {
                i++;
                if (i == listData.size()) {
                    timeBean.setTime(ShowStatus.ONE);
                    listData.add(timeBean);
                    // 已遍历到最后一项，添加后结束遍历
                    break;
                }
            }
        }

        return listData;
    }

    /**
     * 当广告展示满了,就直接删除common中当前类型下的这个id
     *
     * @param id
     * @param type
     */
    public void removeShowTime(String id, int type) {
        // Nothing happens when no document is stored or it is "{}". Otherwise the entry is removed
        // from the type's list and the bean is rewritten.
        String json = AdCacheManager.getInstance().getSlistValue("SHOW_COMMON_TIME");
        ShowComBean comBean;
        if (!TextUtils.isEmpty(json) && !"{}".equals(json)) {
            comBean = new Gson().fromJson(json, ShowComBean.class);
            if (comBean != null) {
                removeFromBean(comBean, id, type);
            }
        }
    }

    /**
     * 从Bean里面删除
     *
     * @param comBean
     * @param id
     * @param type
     */
    private void removeFromBean(ShowComBean comBean, String id, int type) {
        if (1 == type) {
            comBean.setStartup(removeShowTimeById(id, comBean.getStartup()));
        } else if (2 == type) {
            comBean.setShutdown(removeShowTimeById(id, comBean.getShutdown()));
        } else if (4 == type) {
            comBean.setWelcomere(removeShowTimeById(id, comBean.getWelcomere()));
        }
        saveShowTime(comBean);
    }

    /**
     * 从列表中删掉当前ID
     *
     * @param id
     * @param timeBeenList
     * @return
     */
    private List<ShowTimeBean> removeShowTimeById(String id, List<ShowTimeBean> timeBeenList) {
        // Returns null for a null or empty list or an empty id, and the caller stores that null as
        // the type's list. Otherwise every matching entry is removed in place through the
        // iterator, which avoids ConcurrentModificationException.
        if (timeBeenList == null || timeBeenList.isEmpty() || TextUtils.isEmpty(id)) {
            return null;
        }
        Iterator<ShowTimeBean> iterator = timeBeenList.iterator();
        while (iterator.hasNext()) {
            ShowTimeBean timeBean = iterator.next();
            if (!TextUtils.isEmpty(timeBean.getId()) && timeBean.getId().equals(id)) {
                //找到了这个对象
                iterator.remove();
            }
        }
        return timeBeenList;

    }

    /**
     * 获取当前广告对应的展示数量
     *
     * @param id   广告的id
     * @param type 哪一类的广告
     * @return 返回string类型的次数
     */
    public String getShowCount(String id, int type) {
        // Returns "0" when nothing is stored, when the bean parses to null, or when the id is
        // absent. A stored count that is not a number, including null, makes parseInt throw and
        // the result becomes "1". Parsing and re-formatting turns "07" into "7".
        String json = AdCacheManager.getInstance().getSlistValue("SHOW_COMMON_TIME");
        String count;
        ShowComBean comBean;
        if (!TextUtils.isEmpty(json) && !"{}".equals(json)) {
            comBean = new Gson().fromJson(json, ShowComBean.class);
            if (comBean == null) {
                count = "0";
            } else {
                try {
                    count = "" + Integer.parseInt(getShowCountByType(comBean, id, type));//获取数量
                } catch (Exception e) {
                    e.printStackTrace();
                    count = "1";
                }
            }
        } else {
            count = "0";
        }
        return count;
    }

    /**
     * 根据类型获取当前ID的数量
     *
     * @param comBean
     * @param id
     * @param type
     * @return
     */
    private String getShowCountByType(ShowComBean comBean, String id, int type) {
        String count = "0";
        if (1 == type) {
            count = getShowCountById(id, comBean.getStartup());
        } else if (2 == type) {
            count = getShowCountById(id, comBean.getShutdown());
        } else if (4 == type) {
            count = getShowCountById(id, comBean.getWelcomere());
        }
        return count;
    }

    /**
     * 根据当前ID获取这个ID对应的数量
     *
     * @param id
     * @param timeBeenList
     * @return
     */
    private String getShowCountById(String id, List<ShowTimeBean> timeBeenList) {
        // Returns the first matching entry's time string as stored, or "0" when no entry has this
        // id.
        String count;
        if (timeBeenList == null || timeBeenList.isEmpty() || TextUtils.isEmpty(id)) {
            count = "0";
        } else {
            if (timeBeenList.size() > 0) {
                for (ShowTimeBean timeBean : timeBeenList) {
                    if (!TextUtils.isEmpty(timeBean.getId())
                            && timeBean.getId().equals(id)) {
                        return timeBean.getTime();
                    }
                }
            }
            count = "0";
        }
        return count;
    }

    /**
     * 展示类型
     */
    public class ShowType {
        public static final String ZERO = "0";//其他
        public static final String TWO = "2";//默认图
        public static final String ONE = "1";//推广
        public static final String THREE = "3";//联运
        public static final String FOUR = "4";//启动
    }


    /**
     * 展示位置
     */
    public class ShowPosition {
        public static final String ONE = "1";//启动页
        public static final String THREE = "3";//二级页
        public static final String TWO = "2";//欢迎页 首页
    }

    /**
     * 展示状态
     */
    public class ShowStatus {
        /**
         * These marks are compared as strings. writeShowTime stores ONE on a key's first sighting,
         * and the show-count code reuses ONE as the count 1.
         */
        public static final String ZERO = "0";//其他
        public static final String TWO = "2";//关闭
        public static final String ONE = "1";//开启，但是未展示
        public static final String THREE = "3";//广告已展示
        public static final String FOUR = "4";//广告展示满
        public static final String FIVE = "5";//广告点击
    }


    /**
     * 写入通用列表,记录开启的广告,已经开启了多少次,等等
     */
    private void saveShowTime(ShowComBean comBean) {
        // The whole bean is serialised and overwrites the single SHOW_COMMON_TIME entry. A null
        // bean leaves the stored entry untouched.
        if (comBean == null) {
            return;
        }
        String json = new Gson().toJson(comBean);
        AdCacheManager.getInstance().putSlistEntry("SHOW_COMMON_TIME", json);
    }

    /**
     * 创建启动管理器
     */
    private void ensureStartup() {
        // Like the other ensure methods, this creates the loader once and keeps it for later
        // calls. There is no locking around the null check.
        if (startupAd == null) {
            startupAd = new StartupAdLoader();
        }
    }


    /**
     * 创建关机屏管理器
     */
    private void ensureShutdown() {
        if (shutdownAd == null) {
            shutdownAd = new ShutdownAdLoader();
        }
    }

    /**
     * 创建欢迎屏管理器
     */
    private void ensureWelcome() {
        if (welcomeAd == null) {
            welcomeAd = new InterstitialAdLoader();
        }
    }

    /**
     * 创建其他位置管理器
     */
    private void ensureCommon() {
        if (commonAd == null) {
            commonAd = new CornerAd();
        }
    }

    /**
     * 创建其他位置管理器
     */
    private void ensurePopup() {
        if (popupAd == null) {
            popupAd = new UnlockAd();
        }
    }

    /**
     * 开屏广告
     */
    private void ensureSplash() {
        if (splashAd == null) {
            splashAd = new RestAdLoader();
        }
    }

    /**
     * 二级页banner
     */
    private void ensureBanner() {
        if (bannerAd == null) {
            bannerAd = new WelcomeAd();
        }
    }

    /**
     * 视频插屏广告
     */
    private void ensureInterstitial() {
        if (interstitialAd == null) {
            interstitialAd = new MvRecommendAdLoader();
        }
    }

    /**
     * 激励广告
     */
    private void ensureReward() {
        if (rewardAd == null) {
            rewardAd = new MvInterfaceAdLoader();
        }
    }

    /**
     * 二级页信息流广告
     */
    private void ensureNative() {
        if (nativeAd == null) {
            nativeAd = new BannerAdLoader();
        }
    }

    /**
     * 福利中心banner广告
     */
    private void ensureFeed() {
        // feedAd serves code 18 on both the load path and the getAdConfig path.
        if (feedAd == null) {
            feedAd = new WelfareBannerLoader();
        }
    }
}
