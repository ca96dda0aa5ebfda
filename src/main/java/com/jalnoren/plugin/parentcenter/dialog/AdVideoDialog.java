/*
 * Shows a video ad's cover in a centered dialog and starts AdVideoActivity when the cover is
 * tapped. When offline, a tap shows a toast instead, unless AdPlayChecker.canPlay allows the ad.
 * On mobile data without that allowance, an inline warning with a continue button appears first.
 * While shown, the dialog is registered on EventBus and switches to its replay state when an
 * AdPlayedEvent for the same ad arrives.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnoren.util.ToastUtils;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.plugin.parentcenter.bean.AdMediaBean;
import com.jalnoren.plugin.parentcenter.video.AdPlayChecker;
import com.jalnoren.plugin.parentcenter.event.AdPlayedEvent;
import com.jalnoren.plugin.parentcenter.util.ParentCenterUtils;
import com.jalnoren.plugin.parentcenter.ui.activity.AdVideoActivity;
import com.jalnoren.analytics.AnalyticsManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import de.greenrobot.event.EventBus;

public class AdVideoDialog extends Dialog {
    private Context       context;
    private AdMediaBean   adMedia;
    private ImageView     imgView;
    private ImageView closeView;
    private TextView tvTime;//视频时间
    private ImageView playIcon;
    private RelativeLayout rlVideoReplay;
    private RelativeLayout rlNetPlay;
    private TextView tvTipInfo;
    private TextView tvContinue;

    private static final float WIDTH_RATIO = 0.7f;

    public AdVideoDialog(
            @NonNull Context context,
            AdMediaBean adMedia) {
        super(context, R.style.Common_Dialog);

        this.context = context;
        this.adMedia = adMedia;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_advideo);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        // Width is 70% of ParentCenterUtils.getScreenWidth(); for example, 1080 gives 756 px.
        getWindow().getAttributes().width = (int) (ParentCenterUtils.getScreenWidth() * WIDTH_RATIO);
        imgView = (ImageView) findViewById(R.id.iv_img);
        closeView = (ImageView) findViewById(R.id.iv_close);
        tvTime = (TextView) findViewById(R.id.tv_time);
        playIcon = (ImageView) findViewById(R.id.iv_play);
        rlVideoReplay = (RelativeLayout) findViewById(R.id.rl_video_replay);
        rlNetPlay = (RelativeLayout) findViewById(R.id.rl_netplay);
        tvTipInfo = (TextView) findViewById(R.id.tv_tipinfo);
        tvContinue = (TextView) findViewById(R.id.tv_continue);

        tvTime.setText(ParentCenterUtils.formatVideoTime(adMedia.getVideoTime()));

        // Both sizes arrive as strings and must parse as integers, or Integer.parseInt throws and
        // onCreate fails. Zero or negative values keep the layout's own size.
        int height = Integer.parseInt(adMedia.getImageHeight());
        int width = Integer.parseInt(adMedia.getImageWidth());
        if (height > 0 && width > 0) {
            // Scale the cover to the dialog width, keeping its aspect ratio
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
            params.width = ((int) (ParentCenterUtils.getScreenWidth() * WIDTH_RATIO) - ParentCenterUtils.dpToPx(34.0F));
            // Example: a 1080 px screen at density 3 gives 756 - 102 = 654 px wide, and a 400 by
            // 300 cover then gets 300 * 654 / 400 = 490 px high after integer division.
            params.height = height * params.width / width;
            imgView.setLayoutParams(params);
        }

        Glide.with(context).load(adMedia.getAppImagePath()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                imgView.setImageBitmap(resource);
                // The impression event is sent only after the cover bitmap has loaded.
                AnalyticsManager.getInstance().trackEvent("5C5221DE415146252C63C8F6F4B9F280", "视频链接", adMedia.getAdID(), true);
            }
        });

        // The warning text is filled in once here; rlNetPlay stays hidden until handlePlayClick
        // needs it.
        tvTipInfo.setText("正在使用非WiFi网络，播放将产生流量费用\n视频时长" + ParentCenterUtils.formatVideoTime(adMedia.getVideoTime()));

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is logged before the network check, so blocked taps are counted too.
                AnalyticsManager.getInstance().trackEvent("F85F2390E75C1B6D4F0CDFED82EB24CF", "视频链接", adMedia.getAdID(), true);
                if (!ParentCenterUtils.isNetworkAvailable(context) && !AdPlayChecker.canPlay(adMedia.getAdID())) {
                    ToastUtils.show("网络不给力！请检查网络设置");
                } else {
                    handlePlayClick();
                }
            }
        });

        // Continue repeats the offline check because the network may have dropped while the
        // warning was shown.
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ParentCenterUtils.isNetworkAvailable(context) && !AdPlayChecker.canPlay(adMedia.getAdID())) {
                    ToastUtils.show("网络不给力！请检查网络设置");
                } else {
                    openVideoActivity();
                    rlNetPlay.setVisibility(View.GONE);
                }
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void handlePlayClick() {
        // canPlay lets the ad skip the mobile-data warning.
        if (ParentCenterUtils.isMobileNetwork() && !AdPlayChecker.canPlay(adMedia.getAdID())) {
            rlNetPlay.setVisibility(View.VISIBLE);
        } else {
            openVideoActivity();
        }
    }

    private void openVideoActivity(){
        Intent intent = new Intent(context,AdVideoActivity.class);
        intent.putExtra("url", adMedia.getVideo());
        intent.putExtra("Adid", adMedia.getAdID());
        intent.putExtra("iqyId", adMedia.getIqyId());
        intent.putExtra("video_type", adMedia.getVideoType());
        intent.putExtra("ad_type", "1");
        // context must be an Activity: it is cast below to turn off the transition animation, and
        // any other Context type throws ClassCastException.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0,0);
    }

    /**
     * Called by EventBus on the main thread while the dialog is registered. Only an event whose
     * non-empty adId matches this ad switches to the replay view and hides the play icon and data
     * warning.
     */
    public void onEventMainThread(AdPlayedEvent event) {
        if (!TextUtils.isEmpty(event.adId) && event.adId.equals(adMedia.getAdID())) {
            rlVideoReplay.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.GONE);
            rlNetPlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        super.show();
        // Registration lasts from show to dismiss, so events posted while the dialog is not
        // showing are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getDefault().unregister(this);
    }
}
