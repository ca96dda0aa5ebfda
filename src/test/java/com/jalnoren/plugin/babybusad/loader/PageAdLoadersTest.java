/*
 * Runs the corner, unlock, welcome and welfare banner loaders against a stub server and checks the
 * files left on disk, the lists saved in RemoteConfig and each getter's answer. A second network
 * test checks that a failed or network-barred download only skips that ad, and the rest of the
 * same list still loads. The last two tests cover two things without the server: how welfare
 * banner positions are shared between own and third-party ads, and that the welfare config is
 * saved only when it is complete. Here pack writes the package JSON exactly as given, so each test
 * lists the sections it needs.
 */
package com.jalnoren.plugin.babybusad.loader;

import static com.jalnoren.testing.AdServer.NOW;
import static com.jalnoren.testing.AdServer.ad;
import static com.jalnoren.testing.AdServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoren.app.App;
import com.jalnoren.plugin.babybusad.bean.WelfareAdBean;
import com.jalnoren.plugin.babybusad.cache.AdCacheManager;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.AdServer;
import com.jalnoren.testing.Await;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.RemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Corner (4), unlock (9), welcome (11) and welfare banner (18) loaders, the welfare config, and
 * loads that go on past an ad whose download fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAdLoadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void pack(File data, int code, String json) throws Exception {
        // The path uses the name the ad manager builds for the code, which is the path the loader
        // requests.
        String name = AdShowManager.getInstance().buildAdUrl(code);
        write(data, "files/packages/" + name + "/" + name + ".json", json);
    }

    @Test
    public void eachLoadDownloadsItsPackageAndFilesAndTheGetterAnswersTheChosenAd() throws Exception {
        File data = tmp.newFolder();
        write(data, "apps.properties", "demo_app_key=demo_app_secret\n");
        // The server offers these files under its own names; the checks below find them under the
        // loaders' names and folders.
        write(data, "files/pic/corner1.png", "png");
        write(data, "files/vid/clip7.mp4", "mp4");
        write(data, "files/res/u1/index.html", "unlock");
        write(data, "files/res/w1/index.html", "welcome");
        write(data, "files/res/w2/index.html", "later");
        pack(data, 4, "{\"ad\":[" + ad("c1", ",\"openType\":\"3\",\"image\":\"pic/corner1.png\",\"video\":\"vid/clip7.mp4\"") + "]}");
        // unlockUrl is not a file; the test only expects it to come back in the unlock answer.
        pack(data, 9, "{\"ad\":[" + ad("u1", ",\"qzip\":\"res/u1.zip\",\"unlockUrl\":\"http://unlock/u1\"") + "]}");
        // w2 starts in an hour: it is prepared ahead but not answered yet.
        pack(data, 11, "{\"ad\":[" + ad("w1", ",\"pzip\":\"res/w1.zip\",\"pmaterial\":\"pm-w1\"") + ","
                + ad("w2", NOW + 3600, NOW + 7200, ",\"pzip\":\"res/w2.zip\"") + "]}");
        // Own feed-own takes position 1 and third-party feed-third takes position 2, so both fit
        // into one answer.
        pack(data, 18, "{\"ad\":[" + ad("feed-own", ",\"image\":\"res/f.png\",\"position\":\"1\"") + "],"
                + "\"thirdparty\":[" + ad("feed-third", ",\"thirdkey\":\"k1\",\"position\":\"2\"") + "]}");
        StubServer server = AdServer.startWithToken(data);
        try {

            CornerAd corner = new CornerAd();
            UnlockAd unlock = new UnlockAd();
            WelcomeAd welcome = new WelcomeAd();
            WelfareBannerLoader feed = new WelfareBannerLoader();
            corner.load();
            unlock.load();
            welcome.load();
            feed.load();
            // The feed condition looks for feed-third itself, so the wait lasts until the
            // third-party list has arrived, not just the own one.
            assertTrue(Await.until(() -> !corner.getData().isEmpty() && !unlock.getData().isEmpty()
                    && !welcome.getData().isEmpty() && feed.getData().contains("feed-third"), 20000));

            // Expected paths are built from the app's files directory, under v4bbgg with a folder
            // per position and per ad id.
            String root = App.get().getFilesDir().getAbsolutePath();
            // Corner: whatever the server calls them, the icon is saved as icon.png and, for open
            // type 3, the video as video.mp4 in the ad's folder, where the answer points.
            JsonObject cornerAd = JsonParser.parseString(corner.getData()).getAsJsonObject();
            assertEquals("c1", cornerAd.get("id").getAsString());
            assertEquals(new File(root, "v4bbgg/welcomere/c1/icon.png").getPath(), cornerAd.get("image").getAsString());
            assertTrue(new File(cornerAd.get("image").getAsString()).isFile());
            assertTrue(new File(cornerAd.get("folderPath").getAsString(), cornerAd.get("videoName").getAsString()).isFile());
            // Unlock and welcome: the zips are unpacked into the ad's folder and removed.
            assertEquals("unlock", read(new File(root, "v4bbgg/unlock/u1/index.html")));
            assertFalse(new File(root, "v4bbgg/unlock/u1/u1.zip").exists());
            assertTrue(unlock.getData().contains("http://unlock/u1"));
            assertEquals("welcome", read(new File(root, "v4bbgg/welcome/w1/index.html")));
            assertTrue(welcome.getData().contains("pm-w1"));
            // w2 is in the saved list ahead of its start time, which is why ad_11 contains it.
            assertTrue(RemoteConfig.getString("ad_11", "").contains("\"w2\""));
            // Welfare banner: its own and third-party lists are saved and answered together.
            assertTrue(RemoteConfig.getString("ad_18", "").contains("feed-own"));
            assertTrue(RemoteConfig.getString("thirdad_18", "").contains("feed-third"));
            assertTrue(feed.getData().contains("feed-own") && feed.getData().contains("feed-third"));

            // Without its folder the welcome ad no longer fits, and w2 has not started: "".
            FileUtils.deleteFile(root + "/v4bbgg/welcome/w1");
            // If w2 had already started, this answer would not be empty; it is empty only because
            // w2 is still an hour away.
            assertEquals("", welcome.getData());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDownloadThatFailsOrMayNotRunOnThisNetworkLetsTheLoadGoOnToTheNextAd() throws Exception {
        File data = tmp.newFolder();
        write(data, "apps.properties", "demo_app_key=demo_app_secret\n");
        write(data, "files/img/i1.png", "png");
        write(data, "files/img/c2.png", "png");
        write(data, "files/res/u2/index.html", "unlock");
        write(data, "files/mv/m2/pre_paster/a.png", "png");
        // The third-party answer for key k-none has an empty image entry, so t1 has no picture to
        // download.
        write(data, "thirdad/k-none.json", "{\"adid\":\"901\",\"img\":[\"\"]}");
        // This text of all-empty sections is used with replace to swap one empty section for a
        // filled one.
        String empty = "\"ad\":[],\"thirdparty\":[],\"inde\":[],\"common\":[],\"specage\":[]";
        // Startup: a1's image is missing, and the third-party answer t1 has none: i1 is still saved.
        pack(data, 1, "{\"ad\":[" + ad("a1", NOW + 3600, NOW + 7200, ",\"image\":\"img/none.png\",\"verticalImage\":\"img/none.png\"")
                + "],\"thirdparty\":[" + ad("t1", ",\"thirdkey\":\"k-none\"") + "],\"inde\":["
                + ad("i1", ",\"channel\":\"A001\",\"mediaType\":\"1\",\"image\":\"img/i1.png\",\"verticalImage\":\"img/i1.png\"") + "]}");
        // Shutdown: c1 may only be downloaded on WiFi (the test's network is mobile).
        pack(data, 2, "{" + empty.replace("\"common\":[]", "\"common\":[" + ad("c1", ",\"image\":\"img/c1.png\",\"mediaType\":\"2\",\"dlNetType\":\"1\"")
                + "," + ad("c2", ",\"image\":\"img/c2.png\",\"mediaType\":\"2\"") + "]") + "}");
        // res/none.zip has no content on the server, while u2's zip comes from res/u2.
        pack(data, 9, "{\"ad\":[" + ad("u1", ",\"qzip\":\"res/none.zip\"") + "," + ad("u2", ",\"qzip\":\"res/u2.zip\"") + "]}");
        String material = ",\"mvMaterialList\":[{\"position\":\"1\",\"fileName\":\"a.png\"}]";
        // Like u1, m1 points at a zip with no content, and m2 follows it with a zip that works.
        pack(data, 16, "{" + empty.replace("\"ad\":[]", "\"ad\":[" + ad("m1", ",\"adZip\":\"mv/none.zip\"" + material)
                + "," + ad("m2", ",\"adZip\":\"mv/m2.zip\"" + material) + "]") + "}");
        StubServer server = AdServer.startWithToken(data);
        try {
            StartupAdLoader startup = new StartupAdLoader();
            ShutdownAdLoader shutdown = new ShutdownAdLoader();
            UnlockAd unlock = new UnlockAd();
            MvInterfaceAdLoader mv = new MvInterfaceAdLoader();
            startup.load();
            shutdown.load();
            unlock.load();
            mv.load();
            // Every condition names the ad that follows a failing one, so it holds only if each
            // load got past its failure.
            assertTrue(Await.until(() -> startup.getData().contains("\"i1\"") && shutdown.getData().contains("\"c2\"")
                    && unlock.getData().contains("\"u2\"") && mv.getData().contains("\"m2\""), 20000));
        } finally {
            server.stop();
        }
    }

    /**
     * Reads the whole file as UTF-8 text, which the test compares with what it wrote.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void welfareBannerLetsThirdPartyAdsFillOnlyFreePositionsWhileTheSwitchIsOpen() {
        // own-black is blacklisted (an age ad whose app is on the blacklist), so position 1 stays
        // free; own-2 takes position 2; an expired own ad is never answered.
        RemoteConfig.putString("ad_18", "[" + ad("own-black", ",\"mediaType\":\"3\",\"position\":\"1\"") + ","
                + ad("own-2", ",\"position\":\"2\"") + ","
                + ad("own-old", NOW - 3600, NOW - 60, ",\"position\":\"3\"") + "]");
        RemoteConfig.putString("thirdad_18", "[" + ad("third-1", ",\"position\":\"1\"") + ","
                + ad("third-2", ",\"position\":\"2\"") + "]");
        WelfareBannerLoader feed = new WelfareBannerLoader();
        // The blacklist entry uses update time "1", the same as the ad's, so own-black is
        // excluded.
        feed.addBlackApp("app.own-black", "1");

        String json = feed.getData();
        // third-1 fills position 1, which own-black has left free. third-2 is dropped because
        // own-2 holds position 2.
        assertTrue(json.contains("own-2") && json.contains("third-1"));
        assertFalse(json.contains("own-black") || json.contains("third-2") || json.contains("own-old"));

        App.get().metaData.putBoolean("THIRD_AD", false);
        // With the switch closed, third-party ads never fill a position, even a free one.
        json = feed.getData();
        assertTrue(json.contains("own-2"));
        assertFalse(json.contains("third-1"));

        // With the own list removed and the switch still closed, the feed has nothing to answer.
        RemoteConfig.remove("ad_18");
        assertEquals("", feed.getData());
    }

    @Test
    public void welfareConfigIsSavedOnlyOnceCompleteAndAnswersItsFirstBean() {
        // The cache map is loaded and ad_14 removed, so no welfare config saved earlier can answer
        // for this test.
        AdCacheManager.getInstance().loadGgMap();
        AdCacheManager.getInstance().removeGgEntry("ad_14");
        Gson gson = new Gson();
        // A null entry stops the list short of its count: nothing is saved.
        WelfareAdUtil.loadData(gson.fromJson("{\"list\":[{\"id\":\"a\"},null]}", WelfareAdBean.DataBean.class));
        assertEquals("", WelfareAdUtil.getFirstWelfareJson());

        // Both beans are present, so the list reaches its count and is saved under ad_14.
        WelfareAdUtil.loadData(gson.fromJson("{\"list\":[{\"id\":\"w-first\"},{\"id\":\"w-second\"}]}",
                WelfareAdBean.DataBean.class));
        assertTrue(AdCacheManager.getInstance().getGgValue("ad_14").contains("w-second"));
        // The first bean comes back with adType "ad" added to its fields.
        assertEquals("{\"id\":\"w-first\",\"adType\":\"ad\"}", WelfareAdUtil.getFirstWelfareJson());
    }
}
