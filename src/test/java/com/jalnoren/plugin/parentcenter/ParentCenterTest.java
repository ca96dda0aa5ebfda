/*
 * Opens the parent-center ad dialogs, the exit dialog, the time popup and ActivityBoonAdapter rows
 * on a plain Activity. They are fed beans parsed by Gson from single-quoted JSON in which HOST/
 * stands for the stub server. setUp writes a real PNG for image loads and serves the temp
 * directory, so URLs resolve under its files folder. The network state is switched with network()
 * before each tap, because the views decide on click between a toast, a data warning and going
 * ahead. Results are read from the next started intent, toasts, the latest dialog, the Analytics
 * log, the stub's hits and bean fields.
 */
package com.jalnoren.plugin.parentcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnoren.app.AppPaths;
import com.jalnoren.plugin.parentcenter.adapter.ActivityBoonAdapter;
import com.jalnoren.plugin.parentcenter.bean.ActivityBoonBean;
import com.jalnoren.plugin.parentcenter.bean.AdMediaBean;
import com.jalnoren.plugin.parentcenter.dialog.AdCommonDialog;
import com.jalnoren.plugin.parentcenter.dialog.AdVideoDialog;
import com.jalnoren.plugin.parentcenter.dialog.NetworkTipDialog;
import com.jalnoren.plugin.parentcenter.dialog.RecommendUpdateDialog;
import com.jalnoren.plugin.parentcenter.dialog.TimeSelectPopup;
import com.jalnoren.plugin.parentcenter.event.AdPlayedEvent;
import com.jalnoren.plugin.parentcenter.event.BoonClickEvent;
import com.jalnoren.plugin.parentcenter.ui.activity.AdVideoActivity;
import com.jalnoren.plugin.parentcenter.ui.activity.WebViewActivity;
import com.jalnoren.plugin.parentcenter.widget.PileLayout;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The parent-center dialogs, the time popup and the boon list, each opened in an Activity on input
 * made for it; images come from the stub server, the network state from Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentCenterTest {

    /**
     * The stub server and the host activity are rebuilt for each test in setUp.
     */
    private StubServer stub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        File files = new File(Files.createTempDirectory("pc").toFile(), "files/img");
        files.mkdirs();
        // A real 4x4 PNG is written so image loads decode to a drawable; the non-null drawable
        // waits depend on it.
        Bitmap png = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(files, "ad.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Serves the directory two levels above img. For example, HOST/img/ad.png reads
        // files/img/ad.png, and HOST/game.apk reads files/game.apk.
        stub = StubServer.start(0, files.getParentFile().getParentFile());
        // setup() takes the activity through create, start and resume, so dialogs shown on it have
        // a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** -1 offline, else the type of the connected network. */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected NetworkInfo of the given
        // ConnectivityManager type is installed.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Intent started() {
        // Robolectric removes the intent it returns, so each call consumes one start. A null
        // result proves a tap started nothing new.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AdMediaBean media(String json) {
        // The host replaces "HOST/" including the slash, and every apostrophe becomes a double
        // quote. JSON given here therefore cannot contain an apostrophe inside a value.
        return new Gson().fromJson(json.replace("HOST/", stub.host()).replace('\'', '"'), AdMediaBean.class);
    }

    @Test
    public void imageAdShowsTheImageThenCountsTheImpressionAndOpensItsWebPage() {
        // A "thirdad" ad with openType 2 that opens its link in the web page and lists one
        // tracking URL under pm.
        AdCommonDialog dialog = new AdCommonDialog(activity, media("{'adType':'thirdad','openType':2,'adID':'7',"
                + "'appLink':'http://web/page','appImagePath':'HOST/img/ad.png','pm':['HOST/track/pm7']}"));
        dialog.show();
        ImageView image = dialog.findViewById(R.id.iv_img);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_ad_str).getVisibility());
        // Waits for the image to load and for exactly one recorded hit, which the next line checks
        // is the tracking URL.
        assertTrue(Await.until(() -> image.getDrawable() != null && stub.hits().size() == 1, 5000));
        assertTrue(stub.hits().get(0).startsWith("GET /track/pm7"));
        // The impression is also logged under Analytics with a fixed event id.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("5C5221DE415146252C63C8F6F4B9F280")));

        image.performClick();
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://web/page", intent.getStringExtra("web_activity"));
        assertEquals("7", intent.getStringExtra("Adid"));
        assertEquals("thirdad", intent.getStringExtra("ThirdAd"));
        assertEquals(stub.host() + "img/ad.png", intent.getStringExtra("imgurl"));
        // The page is built from the very intent the tap started, and the WebView is the first
        // child of its content root, so this checks the link is loaded.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://web/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void appAdDownloadsThenInstallsThenOpensAndAsksFirstOnMobileData() throws Exception {
        // The package is served at HOST/game.apk as two bytes.
        Files.write(new File(stub.data(), "files/game.apk").toPath(), new byte[]{'P', 'K'});
        AdCommonDialog dialog = new AdCommonDialog(activity, media("{'adType':'ad','openType':1,'adID':'8',"
                + "'appKey':'com.example.game','appName':'Game','appSize':'12M','appLink':'HOST/game.apk',"
                + "'appImagePath':'HOST/img/ad.png'}"));
        dialog.show();
        View image = dialog.findViewById(R.id.iv_img);
        // The download is saved under sdRoot/apk with the appKey as its file name.
        File apk = new File(AppPaths.dirs.sdRoot + "/apk/com.example.game.apk");

        network(-1);
        image.performClick();
        assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());

        // On mobile data the tap shows NetworkTipDialog instead of downloading.
        network(ConnectivityManager.TYPE_MOBILE);
        image.performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof NetworkTipDialog);
        tip.dismiss();
        // Dismissing the tip without continuing starts no download, so no file appears within 300
        // ms.
        assertFalse(Await.until(apk::exists, 300));

        // On wifi the tap fetches the package where AppInstallUtils looks; the next tap installs it.
        network(ConnectivityManager.TYPE_WIFI);
        image.performClick();
        assertTrue(Await.until(apk::isFile, 5000));
        // The downloading tap starts no activity.
        assertNull(started());
        // With the file present, the tap starts an install intent for it and logs APP_INSTALL.
        image.performClick();
        Intent install = started();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("APP_INSTALL")));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        // Once the shadow package manager lists the package, the tap takes the installed branch
        // and the dialog closes.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        image.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoAdPlaysThroughAdVideoActivityAndOffersReplayForItsOwnAdOnly() {
        AdVideoDialog dialog = new AdVideoDialog(activity, media("{'adType':'ad','openType':3,'adID':'v1',"
                + "'videoTime':'95','imageWidth':'640','imageHeight':'360','appImagePath':'HOST/img/ad.png',"
                + "'video':'/sdcard/v1.mp4'}"));
        dialog.show();
        ImageView cover = dialog.findViewById(R.id.iv_img);
        View netTip = dialog.findViewById(R.id.rl_netplay);
        View replay = dialog.findViewById(R.id.rl_video_replay);
        // videoTime is in seconds: 95 = 1×60 + 35, shown as "01:35".
        assertEquals("01:35", ((TextView) dialog.findViewById(R.id.tv_time)).getText().toString());
        assertTrue(Await.until(() -> cover.getDrawable() != null, 5000));

        network(-1);
        cover.performClick();
        // Offline, the video dialog shows a different toast text from the common dialog's.
        assertEquals("网络不给力！请检查网络设置", ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        cover.performClick();
        // On mobile data this dialog shows an inline tip inside itself rather than a separate
        // dialog, and starts nothing.
        assertEquals(View.VISIBLE, netTip.getVisibility());
        assertNull(started());
        dialog.findViewById(R.id.tv_continue).performClick();
        assertEquals(View.GONE, netTip.getVisibility());
        network(ConnectivityManager.TYPE_WIFI);
        // On wifi the tap starts AdVideoActivity with the video path and ad id.
        cover.performClick();
        Intent intent = started();
        assertEquals(AdVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/sdcard/v1.mp4", intent.getStringExtra("url"));
        assertEquals("v1", intent.getStringExtra("Adid"));

        EventBus.getDefault().post(new AdPlayedEvent("v2"));
        // A played event for another ad id leaves this dialog's replay layer hidden.
        assertEquals(View.GONE, replay.getVisibility());
        Activity player = Robolectric.buildActivity(AdVideoActivity.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Fires the player's completion with a null player. Completing playback in the player
        // built from the same intent shows this dialog's replay layer, hides its play icon and
        // finishes the player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_play).getVisibility());
        assertTrue(player.isFinishing());
        dialog.dismiss();
    }

    @Test
    public void exitConfirmCallsTheListenerOnlyOnExit() {
        // A one-element array so the lambda can increment it.
        int[] exits = {0};
        RecommendUpdateDialog dialog = new RecommendUpdateDialog(activity, () -> exits[0]++);
        dialog.show();
        // Cancel closes the dialog without calling the listener. The same dialog is shown again
        // below to check exit.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertEquals(0, exits[0]);
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.tv_exit).performClick();
        assertEquals(1, exits[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timePopupListsTheTimesHighlightsTheSelectedOneAndHandsOnATap() {
        List<String> picked = new ArrayList<>();
        // Three times, with "20" as the selected one.
        TimeSelectPopup popup = new TimeSelectPopup(activity, Arrays.asList("10", "20", "30"), 100, "20");
        popup.setOnSelectListener(picked::add);
        RecyclerView list = (RecyclerView) popup.getContentView();
        // With no window to lay it out, the list is measured and laid out at 600x900 by hand so
        // that its rows are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 900);
        assertEquals(3, list.getChildCount());
        TextView second = (TextView) list.getChildAt(1);
        assertEquals("20", second.getText().toString());
        // The selected row's colour differs from the others', checked on the third row.
        assertEquals(0xff676767, second.getCurrentTextColor());
        assertEquals(0xff9a9a9a, ((TextView) list.getChildAt(2)).getCurrentTextColor());
        list.getChildAt(2).performClick();
        // Only the tapped time reaches the listener.
        assertEquals(Arrays.asList("30"), picked);
    }

    /** Creates and binds the row at the position, as the list would. */
    private View row(ActivityBoonAdapter adapter, int position) {
        // A throwaway parent with a layout manager. The view type of the position selects the row
        // kind, so each kind gets its own layout.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * EventBus of this package finds handlers by the method name onEvent; the events are collected
     * for checking.
     */
    public static class Subscriber {
        final List<BoonClickEvent> events = new ArrayList<>();

        public void onEvent(BoonClickEvent event) {
            events.add(event);
        }
    }

    @Test
    public void boonListBindsItsThreeRowKindsAndActsOnEachClick() throws Exception {
        Files.write(new File(stub.data(), "files/a2.apk").toPath(), new byte[]{'P', 'K'});
        // Five beans at positions 0–4: a type-2 boon, a type-3 post, a web ad, an app ad with
        // openType 1 and a video ad with openType 3.
        List<ActivityBoonBean> boons = new Gson().fromJson(("["
                + "{'id':'b1','type':'2','title':'Walk','title_show':'1','img':'b1.png','url':'http://web/b1',"
                + "'readcount':'12','user_count':'5','user_headimgurl':['u1.png','u2.png']},"
                + "{'id':'b2','type':'3','img':'i2','url':'u2','postid':'p2','user_headimgurl':[]},"
                + "{'id':'a1','ad_type':'thirdad','openType':2,'title':'Ad','img':'i3','url':'http://web/a1'},"
                + "{'id':'a2','ad_type':'ad','openType':1,'url':'HOST/a2.apk','appKey':'com.example.a2',"
                + "'appName':'A2','appSize':'3M'},"
                + "{'id':'v1','ad_type':'ad','openType':3,'url':'http://web/v1.mp4','video_time':'01:35'}]")
                .replace('\'', '"').replace("HOST/", stub.host()),
                new TypeToken<List<ActivityBoonBean>>() { }.getType());
        ActivityBoonAdapter adapter = new ActivityBoonAdapter(activity, boons);
        // Wifi first, so the first taps go straight through.
        network(ConnectivityManager.TYPE_WIFI);

        View boon = row(adapter, 0);
        assertEquals("12", ((TextView) boon.findViewById(R.id.tv_readcount)).getText().toString());
        assertEquals(View.VISIBLE, boon.findViewById(R.id.tv_title).getVisibility());
        // user_count 5 shows with a suffix, and the two head image URLs give two children in the
        // pile.
        assertEquals("5人参与", ((TextView) boon.findViewById(R.id.tv_activitynum)).getText().toString());
        assertEquals(2, ((PileLayout) boon.findViewById(R.id.pl_headicons)).getChildCount());
        boon.performClick();
        Intent intent = started();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://web/b1", intent.getStringExtra("web_activity"));

        View posted = row(adapter, 1);
        assertEquals(View.GONE, posted.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.INVISIBLE, posted.findViewById(R.id.tv_activitynum).getVisibility());
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        // Posting reaches the subscriber during the click on this thread, so the event is already
        // there after unregistering.
        posted.performClick();
        EventBus.getDefault().unregister(subscriber);
        assertEquals("p2", subscriber.events.get(0).postid);

        row(adapter, 2).performClick();
        intent = started();
        assertEquals("thirdad", intent.getStringExtra("ThirdAd"));
        assertEquals("a1", intent.getStringExtra("Adid"));

        View video = row(adapter, 4);
        // This video_time is shown as given, unlike the dialog's seconds.
        assertEquals("01:35", ((TextView) video.findViewById(R.id.tv_time)).getText().toString());
        video.performClick();
        intent = started();
        assertEquals(AdVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("ad_type"));

        network(ConnectivityManager.TYPE_MOBILE);
        video.performClick();
        // On mobile data the row shows its inline tip, marks the bean with play type 2 and starts
        // nothing.
        assertEquals(View.VISIBLE, video.findViewById(R.id.rl_netplay).getVisibility());
        assertEquals(2, boons.get(4).getPlaytype());
        assertNull(started());
        // Continue starts the player for v1 and resets the bean's play type to 0.
        video.findViewById(R.id.tv_continue).performClick();
        assertEquals("v1", started().getStringExtra("Adid"));
        assertEquals(0, boons.get(4).getPlaytype());

        // The app row is created at its own position after the tap checks above.
        View app = row(adapter, 3);
        network(-1);
        for (View offline : new View[] {boon, video, app}) {
            // Resetting before each tap keeps the previous row's toast from satisfying the check.
            ShadowToast.reset();
            offline.performClick();
            assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
        }
        // None of the offline taps started anything.
        assertNull(started());

        // The app's download asks first on mobile data, then fetches the package; the next tap installs it.
        network(ConnectivityManager.TYPE_MOBILE);
        app.performClick();
        // Continue on the tip dialog starts the download.
        assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkTipDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue).performClick();
        File apk = new File(AppPaths.dirs.sdRoot + "/apk/com.example.a2.apk");
        assertTrue(Await.until(apk::isFile, 5000));
        app.performClick();
        assertEquals(Uri.fromFile(apk), started().getData());
    }
}
