/*
 * Shows an image ad in a centered dialog and reports its impression and clicks. onCreate first
 * builds the stats string statParam from the ad type, then loads the image with Glide. Impression
 * reporting runs only once the bitmap arrives, so a failed load reports nothing. A tap on the
 * image branches on the open type: type 2 opens the link in WebViewActivity, and type 1 opens,
 * installs or downloads the app, asking for confirmation in NetworkTipDialog on mobile data before
 * a download. Tracking goes to third-party URLs, AdTypeUtils stat calls or AnalyticsManager
 * events, depending on whether the ad is third-party, media or neither.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.plugin.babybusad.api.AdServiceHolder;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.plugin.parentcenter.bean.AdMediaBean;
import com.jalnoren.plugin.parentcenter.ui.activity.WebViewActivity;
import com.jalnoren.plugin.parentcenter.util.ParentCenterUtils;
import com.jalnoren.storage.sp.SpUtils;
import com.jalnoren.util.AdJumpUtils;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.util.ToastUtils;
import com.jalnoren.utils.net.ApiCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import retrofit2.Call;
import retrofit2.Response;

public class AdCommonDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private AdMediaBean adMedia;
    private ImageView  adImage;
    private ImageView  closeView;

    private static final float WIDTH_RATIO = 0.7f;
    /**
     * Stats string passed to stat reports, install and app jump; it stays null unless onCreate
     * builds it for an app ad with open type 1 or for a media ad.
     */
    private String statParam;

    public AdCommonDialog(@NonNull Context context, AdMediaBean adMedia) {
        super(context, R.style.Common_Dialog);

        this.context = context;
        this.adMedia = adMedia;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_adcommon);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // The back key closes the dialog, but a touch outside it does not.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is 70% of the display width; for example, 1080 px gives (int)(1080 * 0.7) = 756
        // px.
        getWindow().getAttributes().width = (int) (dm.widthPixels * WIDTH_RATIO);
        adImage = (ImageView) findViewById(R.id.iv_img);
        closeView = (ImageView) findViewById(R.id.iv_close);
        // statParam must be built here, before the image load starts, because reportPmAndShow and
        // the click paths read it.
        if (AdTypeUtils.isAppAd(adMedia.getAdType())) {
            buildAppStatParam();
        } else if (AdTypeUtils.isMediaAd(adMedia.getAdType())) {
            buildMediaStatParam();
        }
        // Impression reporting is tied to the image actually being delivered, and it runs before
        // the bitmap is set.
        Glide.with(context).load(adMedia.getAppImagePath()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                reportPmAndShow();
                adImage.setImageBitmap(resource);
            }
        });

        adImage.setOnClickListener(this);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The ad marker text is made visible only for third-party and app ads; for all other ads
        // it keeps the layout's default visibility.
        if (AdTypeUtils.isThirdAd(adMedia.getAdType())||AdTypeUtils.isAppAd(adMedia.getAdType())) {
            TextView tvAdStr = (TextView) findViewById(R.id.tv_ad_str);
            tvAdStr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only app ads opened by download (open type 1) get a statParam, of the form 3|ad|<adId>;
     * other app ads leave it null.
     */
    private void buildAppStatParam(){
        if(1==adMedia.getOpenType()){  //下载安装
            statParam = "3|ad|" + adMedia.getAdID();
        }
    }

    /**
     * Builds 3|<label>|<adId>. The label is a channel-jump marker when channel jump is on,
     * otherwise a fixed label for media type 2 or the AdTypeUtils age label for media type 3. When
     * none of these applies the string is left as just "3|".
     */
    private void buildMediaStatParam(){
        statParam = "3|";
        if(AdJumpUtils.isChannelJumpEnabled()){
            statParam = statParam + "跳转渠道" + "|";
            statParam = statParam + adMedia.getAdID() ;
        } else if ("2".equals(adMedia.getMediatype())) {
            statParam = statParam + "通龄" + "|";
            statParam = statParam + adMedia.getAdID();
        } else if ("3".equals(adMedia.getMediatype())) {
            String ageLabel = AdTypeUtils.getAgeLabel(adMedia.getMediaage());
            statParam = statParam + ageLabel + "|";
            statParam = statParam + adMedia.getAdID();
        }
        // This runs whatever branch was taken above: every media-type-3 ad stores its update time
        // under selfad_3_ plus its app key.
        if ("3".equals(adMedia.getMediatype())) {
            SpUtils.putValue("selfad_3_" + adMedia.getAppKey(), adMedia.getUpdateTime());
        }
    }

    /**
     * Impression report, called from the Glide callback. Third-party ads fire each non-empty URL
     * in the pm list. Media ads go through reportStat, and any ad that is not a media ad logs an
     * AnalyticsManager event labelled by getOpenTypeLabel.
     */
    private void reportPmAndShow() {
        if (AdTypeUtils.isThirdAd(adMedia.getAdType()) && adMedia.getPm() != null && adMedia.getPm().size() > 0) {
            for (String url : adMedia.getPm()) {
                if (!TextUtils.isEmpty(url)) {
                    sendTrackingUrl(url);
                }
            }
        }

        if (AdTypeUtils.isMediaAd(adMedia.getAdType())) {
            reportStat("49BAE5A8C624485529A70D17C52608D7", "a3396032e59b5a5e6e74227a83a9ec1c");
        } else {
            AnalyticsManager.getInstance().trackEvent("5C5221DE415146252C63C8F6F4B9F280"
                    , getOpenTypeLabel(), adMedia.getAdID(), true);
        }
    }

    /**
     * Click report that mirrors reportPmAndShow, using the cm list and the click keys. Afterwards
     * reportButtonEvent records which action was taken, though it only logs for media ads. It is
     * called only from startAppDownload.
     */
    private void reportCmAndDownload() {
        // 第三方的上报点击
        if (AdTypeUtils.isThirdAd(adMedia.getAdType()) && adMedia.getCm() != null && adMedia.getCm().size() > 0) {
            for (String url : adMedia.getCm()) {
                if (!TextUtils.isEmpty(url)) {
                    sendTrackingUrl(url);
                }
            }
        }
        // 自己的广告上报点击
        if (AdTypeUtils.isMediaAd(adMedia.getAdType())) {
            reportStat("E2CCFA1C70F65BD483BDEA9675753172", "3b3faecb821592fce401e1352e9ec0cc");
        } else {
            AnalyticsManager.getInstance().trackEvent("F85F2390E75C1B6D4F0CDFED82EB24CF"
                    , getOpenTypeLabel(), adMedia.getAdID(), true);
        }
        // 有新跳转渠道时将其上报
        if (AdJumpUtils.isChannelJumpEnabled()) {
            reportButtonEvent("跳转渠道");
        } else {
            reportButtonEvent("下载");
        }
    }

    /**
     * Third-party status takes precedence over the open type. Open types 0 to 3 map to fixed
     * labels, and any other value returns the empty string.
     */
    private String getOpenTypeLabel() {
        String label = "";
        if (AdTypeUtils.isThirdAd(adMedia.getAdType())) {
            label = "第三方广告";
        } else if (adMedia.getOpenType() == 0) {
            label = "不操作";
        } else if (1 == adMedia.getOpenType()) {
            label = "直接下载";
        } else if (2 == adMedia.getOpenType()) {
            label = "web链接";
        } else if (3 == adMedia.getOpenType()) {
            label = "视频链接";
        }
        return label;
    }

    /**
     * Asynchronous fire-and-forget request; success or failure is only logged, and nothing is
     * retried.
     */
    private void sendTrackingUrl(String url) {
        Call<String> call = AdServiceHolder.getAdService().sendTrack(url);
        call.enqueue(new ApiCallback<String>() {
            @Override
            protected void onSuccess(Call<String> call, Response<String> response) {
                ImagePreloader.log("onSuccess");
            }

            @Override
            protected void onError(String errorMsg) {
                ImagePreloader.log("onFail");
            }
        });
    }

    /**
     * The caller supplies both keys. The channel key is used while channel jump is enabled and the
     * normal key otherwise, each with the current statParam.
     */
    private void reportStat(String channelKey, String normalKey){
        if(AdJumpUtils.isChannelJumpEnabled()){
            AdTypeUtils.reportChannelStat(channelKey, statParam);
        } else {
            AdTypeUtils.reportNormalStat(normalKey, statParam);
        }
    }

    /**
     * Does nothing unless the open type is 1, and both the network dialog's continue callback and
     * the non-mobile path go through this guard. The jump is handed to AdJumpUtils first, then the
     * click is reported.
     */
    private void startAppDownload() {
        if (adMedia.getOpenType() == 1) {
            AdJumpUtils.handleAppJump(adMedia.getAppLink(), adMedia.getAppKey(), adMedia.getAppName(), statParam, adMedia.getOpenType());
            reportCmAndDownload();
        }
    }

    /**
     * Guards against a null adMedia and filters to media ads; other ads produce no button event.
     */
    private void reportButtonEvent(String buttonName) {
        if (adMedia != null && AdTypeUtils.isMediaAd(adMedia.getAdType())) {
            AnalyticsManager.getInstance().trackClickEvent("ZMT005", adMedia.getAppKey(), buttonName, "");
        }
    }

    /**
     * Uses the same guard as reportButtonEvent and records an install-click stat keyed by the app
     * key.
     */
    private void reportInstallClick() {
        if (adMedia != null && AdTypeUtils.isMediaAd(adMedia.getAdType())) {
            AnalyticsManager.getInstance().trackStat("67B93690-8309-0902-E8A7-450B7D5B8231", adMedia.getAppKey(), "");
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Only the ad image uses this listener; the close button has its own. Open types other than 1
     * and 2 do nothing on click, and the dialog stays open except after an installed app is
     * opened.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_img) {

            // Web link: logs the click with a third-party or web-link label, then opens the link
            // page. The extras carry the link, ad ID, a fixed ad type "1", the ad's own type and
            // the image path.
            if (adMedia.getOpenType() == 2) {
                if (!AdTypeUtils.isThirdAd(adMedia.getAdType())) {
                    AnalyticsManager.getInstance().trackEvent("F85F2390E75C1B6D4F0CDFED82EB24CF", "web链接", adMedia.getAdID(),
                            true);
                } else {
                    AnalyticsManager.getInstance().trackEvent("F85F2390E75C1B6D4F0CDFED82EB24CF",
                            "第三方广告", adMedia.getAdID(), true);
                }

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("web_activity", adMedia.getAppLink());
                intent.putExtra("Adid", adMedia.getAdID());
                intent.putExtra("adType", "1");
                intent.putExtra("ThirdAd", adMedia.getAdType());
                intent.putExtra("imgurl", adMedia.getAppImagePath());
                context.startActivity(intent);

            } else if (adMedia.getOpenType() == 1) {
                if (AdTypeUtils.isThirdAd(adMedia.getAdType())) {
                    AnalyticsManager.getInstance().trackEvent("F85F2390E75C1B6D4F0CDFED82EB24CF", "第三方广告", adMedia.getAdID(),
                            true);
                }
                // Logged before any branch, so it is counted even when the download is later
                // declined in NetworkTipDialog.
                reportInstallClick();
                if (!AppInstallUtils.isInstalled(adMedia.getAppKey())) {
                    // Already downloaded: installs directly with statParam, without needing the
                    // network.
                    if (AppInstallUtils.isDownloaded(adMedia.getAppKey())) {
                        reportButtonEvent("安装");
                        AppInstallUtils.installApp(adMedia.getAppKey(), statParam);
                    } else {
                        if (!ParentCenterUtils.isNetworkAvailable(context)) { //网络不给力
                            ToastUtils.show("当前网络不可用");
                        } else {
                            // On mobile data the user must confirm in NetworkTipDialog, which
                            // shows the app name and size, and cancelling does nothing. On other
                            // networks the download starts at once.
                            if (ParentCenterUtils.isMobileNetwork()) {
                                NetworkTipDialog dialog = new NetworkTipDialog(context, adMedia.getAppName(),
                                        adMedia.getAppSize(), new NetworkTipDialog.Listener() {
                                    @Override
                                    public void onContinue() {
                                        startAppDownload();
                                    }
                                    @Override
                                    public void onCancel(){

                                    }

                                });
                                dialog.show();
                            } else {
                                startAppDownload();
                            }
                        }
                    }
                } else {
                    reportButtonEvent("打开");
                    AppInstallUtils.openApp(adMedia.getAppKey(), false);
                    dismiss();
                }
            }
        }
    }
}
