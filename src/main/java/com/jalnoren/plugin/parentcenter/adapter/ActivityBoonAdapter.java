/*
 * Binds a list of ActivityBoonBean entries into a RecyclerView as three row kinds: plain activity
 * rows, image ad rows and video ad rows. getItemViewType picks the kind for each entry and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills each holder and sets a
 * click listener whose action depends on the bean's type or open type: opening WebViewActivity,
 * posting a BoonClickEvent on EventBus, starting AdVideoActivity, or going through
 * handleAppDownload and openAdTarget for app ads. Video rows keep their overlay state in the
 * bean's playtype, so a click can change it and call notifyItemChanged to redraw the row. Clicks
 * that go on to open something also log an AnalyticsManager event.
 */
package com.jalnoren.plugin.parentcenter.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnoren.app.App;
import com.jalnoren.analytics.AnalyticsManager;
import com.jalnoren.util.AdJumpUtils;
import com.jalnoren.utils.AdTypeUtils;
import com.jalnoren.utils.AppInstallUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.util.ToastUtils;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.plugin.parentcenter.bean.ActivityBoonBean;
import com.jalnoren.plugin.parentcenter.video.AdPlayChecker;
import com.jalnoren.plugin.parentcenter.dialog.NetworkTipDialog;
import com.jalnoren.plugin.parentcenter.event.BoonClickEvent;
import com.jalnoren.plugin.parentcenter.util.ParentCenterUtils;
import com.jalnoren.plugin.parentcenter.ui.activity.AdVideoActivity;
import com.jalnoren.plugin.parentcenter.ui.activity.WebViewActivity;
import com.jalnoren.plugin.parentcenter.widget.CircleImageView;
import com.jalnoren.plugin.parentcenter.widget.PileLayout;
import com.jalnoren.plugin.parentcenter.widget.RoundedImageView;
import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ActivityBoonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, load images with Glide and start activities; video rows cast it to
     * Activity for overridePendingTransition, so those rows need an Activity context or the cast
     * throws ClassCastException.
     */
    private Context context;
    /**
     * Held by reference, not copied: getItemCount and every bind read it directly, so the caller's
     * later edits appear once the matching notify call is made.
     */
    private List<ActivityBoonBean> boons;
    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder; any value
     * other than TYPE_AD and TYPE_AD_VIDEO inflates the plain activity row.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;
    private static final int TYPE_AD_VIDEO = 2;
    private LayoutInflater inflater;

    public ActivityBoonAdapter(@NonNull Context context, List<ActivityBoonBean> boons) {
        this.context = context;
        this.boons = boons;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Each view type gets its own holder class, and onBindViewHolder branches on that class
        // rather than on the type value.
        if (viewType == TYPE_AD) {
            View view = inflater.inflate(R.layout.item_activityboon_ad, parent, false);
            holder = new ImageTitleViewHolder(view);
        } else if (viewType == TYPE_AD_VIDEO) {
            View view = inflater.inflate(R.layout.item_activityboon_advideo, parent, false);
            holder = new VideoViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_activityboon, parent, false);
            holder = new ActivityBoonViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        // A null or empty ad type marks an ordinary activity row; otherwise open type 3 selects
        // the video layout and every other open type selects the image ad layout, so the ad click
        // handler never receives open type 3.
        if (!TextUtils.isEmpty(boons.get(position).getAd_type())) {
            type = boons.get(position).getOpenType() == 3 ? TYPE_AD_VIDEO : TYPE_AD;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder class matches the view type chosen in getItemViewType, so each branch reads
        // the bean at the same position with its own layout.
        if (holder instanceof ActivityBoonViewHolder) {
            final ActivityBoonBean boon = boons.get(position);
            ((ActivityBoonViewHolder) holder).tvReadCount.setText(boon.getReadcount());
            // The title shows only when title_show is exactly "1"; any other value, including
            // empty or null, hides it with GONE so the layout closes the gap.
            if (TextUtils.isEmpty(boon.getTitle_show()) || !"1".equals(boon.getTitle_show())) {
                ((ActivityBoonViewHolder) holder).tvTitle.setVisibility(View.GONE);
            } else {
                ((ActivityBoonViewHolder) holder).tvTitle.setText(boon.getTitle());
                ((ActivityBoonViewHolder) holder).tvTitle.setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE keeps the count's space in the layout when no user count
            // is given.
            if (TextUtils.isEmpty(boon.getUser_count())) {
                ((ActivityBoonViewHolder) holder).tvActivityNum.setVisibility(View.INVISIBLE);
            } else {
                ((ActivityBoonViewHolder) holder).tvActivityNum.setText(context.getString(R.string.boon_activitnum, boon.getUser_count()));
                ((ActivityBoonViewHolder) holder).tvActivityNum.setVisibility(View.VISIBLE);
            }
            // The avatar list must not be null, since size() is called on it directly; an empty
            // list leaves the pile empty.
            int size = boon.getUser_headimgurl().size();
            ((ActivityBoonViewHolder) holder).plHeadIcons.removeAllViews();
            for (int i = 0; i < size; i++) {
                // Inflated with attachToRoot false and added by hand, so the item_praise root,
                // cast to CircleImageView, becomes the child.
                CircleImageView imageView = (CircleImageView) inflater.inflate(R.layout.item_praise, ((ActivityBoonViewHolder) holder).plHeadIcons, false);
                Glide.with(context).load(boon.getUser_headimgurl().get(i)).into(imageView);
                ((ActivityBoonViewHolder) holder).plHeadIcons.addView(imageView);
            }

            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) ((ActivityBoonViewHolder) holder)
                    .ivImg.getLayoutParams();
            // Width is 1489 scaled by screenScale minus 76 dp, and height is 0.4 of that. For
            // example, screenScale 0.5 and 76 dp at 3x density (228 px) give width (int)(744.5 −
            // 228) = 516 and height (int)206.4 = 206. The same sizing repeats in the other two
            // branches.
            imgParams.width = (int) (1489 * App.getInstance().screenScale - ParentCenterUtils.dpToPx(76));
            imgParams.height = (int) (imgParams.width * 0.4f);
            ((ActivityBoonViewHolder) holder).ivImg.setLayoutParams(imgParams);
            Glide.with(context).load(ParentCenterUtils.getImageUrl(boon.getImg()))
                    .asBitmap()
                    .placeholder(R.mipmap.iv_speial_default)
                    .error(R.mipmap.iv_speial_default)
                    .into(((ActivityBoonViewHolder) holder).ivImg);
            // A new listener is set on every bind, replacing the one from the holder's previous
            // row so the captured boon matches this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline taps only show a toast; no analytics event is sent.
                    if (!ParentCenterUtils.isNetworkAvailable(context)) {
                        ToastUtils.show("当前网络不可用");
                    } else {
                        String type = boon.getType();
                        // Logged for every online tap, including types that lead to no further
                        // action.
                        AnalyticsManager.getInstance().onClickEvent("028fdbe8fe28411881b716050c423f9f", boon.getId());
                        if (!TextUtils.isEmpty(type)) {
                            // Type "2" opens the URL in WebViewActivity and also passes the image;
                            // "3" posts a BoonClickEvent for an EventBus subscriber; any other or
                            // empty type does nothing.
                            switch (type) {
                                case "2":
                                    Intent intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtra("web_activity", boon.getUrl());
                                    intent.putExtra("imgurl", boon.getImg());
                                    context.startActivity(intent);
                                    break;
                                case "3":
                                    postBoonClickEvent(boon);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        } else if (holder instanceof ImageTitleViewHolder) {
            // Ad rows are sized the same way as plain rows but crop the image with centerCrop.
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) ((ImageTitleViewHolder) holder)
                    .ivImg.getLayoutParams();
            imgParams.width = (int) (1489 * App.getInstance().screenScale - ParentCenterUtils.dpToPx(76));
            imgParams.height = (int) (imgParams.width * 0.4f);
            ((ImageTitleViewHolder) holder).ivImg.setLayoutParams(imgParams);
            final ActivityBoonBean boon = boons.get(position);
            ((ImageTitleViewHolder) holder).tvTitle.setText(boon.getTitle());
            Glide.with(context).load(ParentCenterUtils.getImageUrl(boon.getImg()))
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.mipmap.iv_speial_default)
                    .error(R.mipmap.iv_speial_default)
                    .into(((ImageTitleViewHolder) holder).ivImg);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // Open type 1 takes the download path, 2 opens a web page, and any other open
                    // type is ignored by this row.
                    switch (boon.getOpenType()) {
                        case 1:
                            AnalyticsManager.getInstance().onEvent("5CD1F8424AB8F1EB202A1E5DF032BCCB", "直接下载", boon
                                    .getId(), true);
                            // Third-party ads that carry a URL open it as a web page without the
                            // ThirdAd extra; all others go to handleAppDownload, which decides by
                            // install, download and network state.
                            if (AdTypeUtils.isThirdAd(boon.getAd_type()) && !TextUtils.isEmpty(boon.getUrl())) {
                                intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("web_activity", boon.getUrl());
                                context.startActivity(intent);
                            } else {
                                handleAppDownload(boon);
                            }
                            break;
                        case 2:
                            // Unlike open type 1, the web-link path refuses to start while
                            // offline.
                            if (!ParentCenterUtils.isNetworkAvailable(context)) {
                                ToastUtils.show("当前网络不可用");
                            } else {
                                intent = new Intent(context, WebViewActivity.class);
                                // The ThirdAd extra and the analytics label are the only
                                // differences between third-party and other web ads; URL, image
                                // and Adid are passed either way.
                                if (AdTypeUtils.isThirdAd(boon.getAd_type())) {
                                    intent.putExtra("ThirdAd", "thirdad");
                                    AnalyticsManager.getInstance().onEvent("5CD1F8424AB8F1EB202A1E5DF032BCCB",
                                            "第三方广告", boon.getId(), true);
                                } else {
                                    AnalyticsManager.getInstance().onEvent("5CD1F8424AB8F1EB202A1E5DF032BCCB",
                                            "web链接", boon.getId(), true);
                                }
                                intent.putExtra("web_activity", boon.getUrl());
                                intent.putExtra("imgurl", boon.getImg());
                                intent.putExtra("Adid", boon.getId());
                                context.startActivity(intent);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        } else if (holder instanceof VideoViewHolder) {
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) ((VideoViewHolder) holder)
                    .ivImg.getLayoutParams();
            imgParams.width = (int) (1489 * App.getInstance().screenScale - ParentCenterUtils.dpToPx(76));
            imgParams.height = (int) (imgParams.width * 0.4f);
            ((VideoViewHolder) holder).ivImg.setLayoutParams(imgParams);
            final ActivityBoonBean boon = boons.get(position);
            ((VideoViewHolder) holder).tvTime.setText(boon.getVideo_time());
            // The cover URL is handed to ImagePreloader before Glide loads the same URL into the
            // holder.
            ImagePreloader.preload(ParentCenterUtils.getImageUrl(boon.getImg()));
            Glide.with(context).load(ParentCenterUtils.getImageUrl(boon.getImg()))
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.mipmap.iv_speial_default)
                    .error(R.mipmap.iv_speial_default)
                    .into(((VideoViewHolder) holder).ivImg);
            ((VideoViewHolder) holder).tvTipInfo.setText("正在使用非WiFi网络，"
                    + "播放将产生流量费用\n视频时长" + boon.getVideo_time());
            // playtype chooses the overlay: 0 shows the play icon, 1 the replay panel, 2 the
            // mobile-data prompt in rlNetPlay. Any other value leaves whatever visibility the
            // recycled holder already had.
            switch (boon.getPlaytype()) {
                case 0:
                    ((VideoViewHolder) holder).rlVideoReplay.setVisibility(View.GONE);
                    ((VideoViewHolder) holder).ivPlay.setVisibility(View.VISIBLE);
                    ((VideoViewHolder) holder).rlNetPlay.setVisibility(View.GONE);
                    break;
                case 1:
                    ((VideoViewHolder) holder).rlVideoReplay.setVisibility(View.VISIBLE);
                    ((VideoViewHolder) holder).ivPlay.setVisibility(View.GONE);
                    ((VideoViewHolder) holder).rlNetPlay.setVisibility(View.GONE);
                    break;
                case 2:
                    ((VideoViewHolder) holder).rlVideoReplay.setVisibility(View.GONE);
                    ((VideoViewHolder) holder).ivPlay.setVisibility(View.GONE);
                    ((VideoViewHolder) holder).rlNetPlay.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // The row click and the tvContinue click below share one launch sequence but check
            // different conditions before it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ParentCenterUtils.isNetworkAvailable(context) && !AdPlayChecker.canPlay(boon.getId())) {
                        ToastUtils.show("当前网络不可用");
                    } else if (!AdPlayChecker.canPlay(boon.getId()) && ParentCenterUtils.isMobileNetwork()) {
                        ((VideoViewHolder) holder).rlNetPlay.setVisibility(View.VISIBLE);
                        // Storing playtype 2 in the bean and then calling notifyItemChanged makes
                        // the rebind show the mobile-data prompt and keep it after recycling; the
                        // setVisibility call just before shows it at once.
                        boon.setPlaytype(2);
                        notifyItemChanged(position);
                    } else if (!ParentCenterUtils.isNetworkAvailable(context) && !AdPlayChecker.canPlay(boon.getId())) {
                        ToastUtils.warn("网络不给力！请检查网络设置");
                    } else {
                        // This is reached when canPlay is true, or when online with
                        // isMobileNetwork false.
                        AnalyticsManager.getInstance().onEvent("5CD1F8424AB8F1EB202A1E5DF032BCCB",
                                "视频链接", boon.getId(), true);
                        // Both the url and iqyId extras carry the bean's URL, and ad_type is fixed
                        // to "2". overridePendingTransition(0, 0) right after startActivity turns
                        // off the switch animation and needs context to be an Activity.
                        Intent intent = new Intent(context, AdVideoActivity.class);
                        intent.putExtra("url", boon.getUrl());
                        intent.putExtra("Adid", boon.getId());
                        intent.putExtra("iqyId", boon.getUrl());
                        intent.putExtra("video_type", boon.getVideo_type());
                        intent.putExtra("ad_type", "2");
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(0, 0);
                    }
                }
            });
            ((VideoViewHolder) holder).tvContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the row click, this skips the isMobileNetwork check and only
                    // needs network or canPlay.
                    if (!ParentCenterUtils.isNetworkAvailable(context) && !AdPlayChecker.canPlay(boon.getId())) {
                        ToastUtils.warn("网络不给力！请检查网络设置");
                    } else {
                        // Resetting playtype to 0 makes the row show the play icon, not the
                        // prompt, the next time it is bound.
                        boon.setPlaytype(0);
                        AnalyticsManager.getInstance().onEvent("5CD1F8424AB8F1EB202A1E5DF032BCCB",
                                "视频链接", boon.getId(), true);
                        Intent intent = new Intent(context, AdVideoActivity.class);
                        intent.putExtra("url", boon.getUrl());
                        intent.putExtra("Adid", boon.getId());
                        intent.putExtra("iqyId", boon.getUrl());
                        intent.putExtra("video_type", boon.getVideo_type());
                        intent.putExtra("ad_type", "2");
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(0, 0);
                    }

                }
            });
        }
    }

    /**
     * Sends id, image, URL and post id to any EventBus subscriber of BoonClickEvent; the adapter
     * does nothing else for type "3".
     */
    private void postBoonClickEvent(ActivityBoonBean boon) {
        EventBus.getDefault().post(new BoonClickEvent(boon.getId(), boon.getImg(), boon.getUrl(), boon.getPostid()));
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the list must not be null; an empty list shows no rows.
        return boons.size();
    }

    /**
     * Holder for plain activity rows: read count, optional title, participant count, avatar pile
     * and cover image.
     */
    class ActivityBoonViewHolder extends RecyclerView.ViewHolder {
        public ActivityBoonViewHolder(View view) {
            super(view);
            tvReadCount = (TextView) view.findViewById(R.id.tv_readcount);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvActivityNum = (TextView) view.findViewById(R.id.tv_activitynum);
            plHeadIcons = (PileLayout) view.findViewById(R.id.pl_headicons);
            ivImg = (RoundedImageView) view.findViewById(R.id.iv_img);
        }

        TextView tvReadCount;
        TextView tvActivityNum;
        TextView tvTitle;
        PileLayout plHeadIcons;
        RoundedImageView ivImg;
    }

    /**
     * 广告
     */
    private class ImageTitleViewHolder extends RecyclerView.ViewHolder {
        public ImageTitleViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            ivImg = (RoundedImageView) itemView.findViewById(R.id.iv_img);
        }

        TextView tvTitle;
        RoundedImageView ivImg;
    }

    /**
     * Holder for video ad rows; ivPlay, rlVideoReplay and rlNetPlay are the three overlays
     * switched by playtype, and tvContinue gets its own click listener that starts playback.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        RoundedImageView ivImg;
        ImageView ivPlay;
        RelativeLayout rlVideoReplay, rlNetPlay;
        TextView tvTipInfo, tvContinue;

        public VideoViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            ivImg = (RoundedImageView) itemView.findViewById(R.id.iv_img);
            ivPlay = (ImageView) itemView.findViewById(R.id.iv_play);
            rlVideoReplay = (RelativeLayout) itemView.findViewById(R.id.rl_video_replay);
            rlNetPlay = (RelativeLayout) itemView.findViewById(R.id.rl_netplay);
            tvTipInfo = (TextView) itemView.findViewById(R.id.tv_tipinfo);
            tvContinue = (TextView) itemView.findViewById(R.id.tv_continue);
        }
    }

    /**
     * Installed apps are opened directly. When online, a cached download opens at once; when
     * isMobileNetwork is true, NetworkTipDialog asks first and shows the app name and size;
     * otherwise the target opens at once. When offline, only an already downloaded app proceeds,
     * through downloadApp; otherwise a warning is shown.
     */
    private void handleAppDownload(final ActivityBoonBean boon) {
        if (!AppInstallUtils.isInstalled(boon.getAppKey())) {
            if (ParentCenterUtils.isNetworkAvailable(context)) {
                if (AppInstallUtils.isDownloaded(boon.getAppKey())) {//本地缓存
                    openAdTarget(boon);
                } else if (ParentCenterUtils.isMobileNetwork()) {//非wifi
                    // onCancel is empty, so dismissing the dialog leaves the ad untouched.
                    new NetworkTipDialog(context, boon.getAppName(), boon.getAppSize(), new NetworkTipDialog.Listener() {
                        @Override
                        public void onContinue() {
                            openAdTarget(boon);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();
                } else {
                    openAdTarget(boon);
                }
            } else {
                if (AppInstallUtils.isDownloaded(boon.getAppKey())) {
                    AppInstallUtils.downloadApp(boon.getAppKey());
                } else {
                    ToastUtils.warn("当前网络不可用");
                }
            }
        } else {
            AppInstallUtils.openApp(boon.getAppKey(), false);
        }
    }

    /**
     * Builds a click message of "18|ad|" plus the ad id and passes it to
     * AdJumpUtils.handleAppJump, together with the URL, app key, app name and open type.
     */
    private void openAdTarget(ActivityBoonBean boon) {
        String clickMsg = "18|ad|" + boon.getId();
        AdJumpUtils.handleAppJump(boon.getUrl(), boon.getAppKey(), boon.getAppName(), clickMsg, boon.getOpenType());
    }
}
