/*
 * Tests the native banner, interstitial, mv interface and mv recommend loaders. The first test
 * runs them against a stub ad server and checks the saved lists, the downloaded files and the
 * answers. The other tests put lists into RemoteConfig directly and check each getter's fallback
 * order. Between getData calls they install or remove apps, blacklist an app or close the THIRD_AD
 * switch. The helpers build ads that are inside their showing time, write a position's package
 * with every section present, and register apps with Robolectric's package manager.
 */
package com.jalnoren.plugin.babybusad.loader;

import static com.jalnoren.testing.AdServer.NOW;
import static com.jalnoren.testing.AdServer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.jalnoren.app.App;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.AdServer;
import com.jalnoren.testing.Await;
import com.jalnoren.utils.RemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Native banner (17), interstitial (3), mv interface (16) and mv recommend (13) loaders. */
@RunWith(RobolectricTestRunner.class)
public class MediaPageLoadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** AdServer's ad, with its image under img/. */
    private static String ad(String id, String more) {
        // The window runs from NOW-3600 to NOW+3600, so the ad is showable while the test runs.
        return ad(id, NOW - 3600, NOW + 3600, more);
    }

    private static String ad(String id, long start, long end, String more) {
        // The image field comes before the caller's extra text, so more must be empty or start
        // with a comma.
        return AdServer.ad(id, start, end, ",\"image\":\"img/" + id + ".png\"" + more);
    }

    /** Serves the package of a position; the sections it leaves out are empty (a package has them all). */
    private static void pack(File data, int code, String json) throws Exception {
        // The file path uses the name the ad manager builds for the position code, so the server
        // serves the package at the path the loader requests.
        String name = AdShowManager.getInstance().buildAdUrl(code);
        // substring(1) drops the caller's opening brace, so {"ad":[x]} becomes the empty sections
        // followed by "ad":[x].
        write(data, "files/packages/" + name + "/" + name + ".json",
                "{\"ad\":[],\"thirdparty\":[],\"inde\":[],\"common\":[],\"specage\":[]," + json.substring(1));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static void install(String appKey) {
        // A PackageInfo that carries only the package name is enough for the shadow package
        // manager to report the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = appKey;
        shadowOf(App.get().getPackageManager()).installPackage(info);
    }

    @Test
    public void eachLoadReachesItsSavedListsAndTheGetterAnswersTheChosenAd() throws Exception {
        File data = tmp.newFolder();
        write(data, "apps.properties", "demo_app_key=demo_app_secret\n");
        // These files are served to the loaders: r1's image, and the content that the test later
        // finds unpacked as pre_paster/a.png in m1's folder.
        write(data, "files/img/r1.png", "png");
        write(data, "files/mv/m1/pre_paster/a.png", "png");
        // b2 starts in an hour, so it is saved but not answered; bt is the third-party fallback
        // with key k1.
        pack(data, 17, "{\"ad\":[" + ad("b1", "") + "," + ad("b2", NOW + 3600, NOW + 7200, "") + "],"
                + "\"thirdparty\":[" + ad("bt", ",\"thirdkey\":\"k1\"") + "]}");
        // i1's app is installed and i2 starts in an hour: the self ad s1 is answered.
        pack(data, 3, "{\"ad\":[" + ad("i1", "") + "," + ad("i2", NOW + 3600, NOW + 7200, "") + "],"
                + "\"common\":[" + ad("s1", ",\"mediaType\":\"2\"") + "]}");
        // m1 brings its zip and a material list naming a.png at position 1; mt is the third-party
        // fallback, and its key k2 later shows up in the answer.
        pack(data, 16, "{\"ad\":[" + ad("m1", ",\"adZip\":\"mv/m1.zip\",\"mvMaterialList\":"
                + "[{\"position\":\"1\",\"fileName\":\"a.png\"}]") + "],"
                + "\"thirdparty\":[" + ad("mt", ",\"thirdkey\":\"k2\",\"position\":\"1\"") + "]}");
        pack(data, 13, "{\"common\":[" + ad("r1", "") + "]}");
        // The app is installed before loading, so i1 does not fit when the interstitial is first
        // asked.
        install("app.i1");
        StubServer server = AdServer.startWithToken(data);
        try {

            BannerAdLoader banner = new BannerAdLoader();
            InterstitialAdLoader interstitial = new InterstitialAdLoader();
            MvInterfaceAdLoader mv = new MvInterfaceAdLoader();
            MvRecommendAdLoader recommend = new MvRecommendAdLoader();
            banner.load();
            interstitial.load();
            mv.load();
            recommend.load();
            // The loads finish in the background, so the test polls for one saved list per
            // position, for up to 20000 ms.
            assertTrue(Await.until(() -> !RemoteConfig.getString("thirdad_17", "").isEmpty()
                    && !RemoteConfig.getString("selfad_3_0", "").isEmpty()
                    && !RemoteConfig.getString("thirdad_16", "").isEmpty()
                    && !RemoteConfig.getString("selfad_13_0", "").isEmpty(), 20000));

            // Banner: shown from the picture host; b2 is saved ahead but not answered; then the third-party list.
            assertTrue(RemoteConfig.getString("ad_17", "").contains("\"b2\""));
            JsonObject b1 = json(banner.getData());
            assertEquals("b1", b1.get("adID").getAsString());
            assertEquals(server.host() + "img/b1.png", b1.get("appImagePath").getAsString());
            // With the own list removed, only the third-party list is left for the banner to
            // answer from.
            RemoteConfig.remove("ad_17");
            assertEquals("bt", json(banner.getData()).get("adID").getAsString());

            // Interstitial: the self list answers while no app ad fits; once i1's app is gone, i1.
            assertEquals("s1", json(interstitial.getData()).get("adID").getAsString());
            // Once its app is uninstalled, i1 fits again and is answered ahead of the self ad s1.
            shadowOf(App.get().getPackageManager()).removePackage("app.i1");
            assertEquals("i1", json(interstitial.getData()).get("adID").getAsString());

            // Mv interface: the ad zip is downloaded and unzipped into the ad's folder; without its
            // materials the third-party list answers.
            JsonObject m1 = json(mv.getData());
            assertEquals("m1", m1.get("adId").getAsString());
            File material = new File(m1.get("folderPath").getAsString(), "pre_paster/a.png");
            assertTrue(material.isFile());
            // Only the unpacked contents remain in the folder; the downloaded zip is expected to
            // be gone.
            assertFalse(new File(m1.get("folderPath").getAsString(), "m1.zip").exists());
            // Deleting the material leaves m1 incomplete, so the next answer is the third-party
            // mt.
            assertTrue(material.delete());
            JsonObject third = json(mv.getData());
            assertEquals("thirdad", third.get("adType").getAsString());
            assertTrue(third.toString().contains("_a=k2"));

            // Mv recommend: the first common ad, its image on disk.
            JsonObject r1 = json(recommend.getData());
            assertEquals("r1", r1.get("adId").getAsString());
            // The recommend answer gives a local file path for the image, not a URL.
            assertTrue(new File(r1.get("image").getAsString()).isFile());
        } finally {
            server.stop();
        }
    }

    @Test
    public void interstitialFallsFromBlacklistedAppAdsToThirdPartyThenSelfAds() {
        // x1 is an age ad whose app is on the blacklist; third-party ads need the switch open; the
        // self ad of an installed app and the expired one do not fit.
        RemoteConfig.putString("ad_3", "[" + ad("x1", ",\"adType\":\"ad\",\"mediaType\":\"3\"") + "]");
        RemoteConfig.putString("thirdad_3", "[" + ad("t1", ",\"adType\":\"thirdad\"") + "]");
        RemoteConfig.putString("selfad_3_0", "[" + ad("s-inst", ",\"adType\":\"selfad\"") + ","
                + ad("s-old", NOW - 7200, NOW - 60, ",\"adType\":\"selfad\"") + ","
                + ad("s-ok", ",\"adType\":\"selfad\"") + "]");
        install("app.s-inst");
        InterstitialAdLoader loader = new InterstitialAdLoader();
        assertEquals("x1", json(loader.getData()).get("adID").getAsString());
        // Blacklisting app.x1 at update time "1" removes x1, so the third-party t1 is answered
        // next.
        loader.addBlackApp("app.x1", "1");
        assertEquals("t1", json(loader.getData()).get("adID").getAsString());
        // With the THIRD_AD switch closed, t1 is skipped. s-inst's app is installed and s-old
        // ended a minute ago, which leaves s-ok.
        App.get().metaData.putBoolean("THIRD_AD", false);
        assertEquals("s-ok", json(loader.getData()).get("adID").getAsString());
        // With no self list left, nothing fits and getData returns an empty string.
        RemoteConfig.remove("selfad_3_0");
        assertEquals("", loader.getData());
    }

    @Test
    public void bannerAndMvRecommendSkipSelfAdsOfInstalledApps() {
        // "own" is a self ad and "app" is an app ad, both at position 17, and both apps are
        // installed below.
        RemoteConfig.putString("ad_17", "[" + ad("own", ",\"adType\":\"selfad\"") + ","
                + ad("app", ",\"adType\":\"ad\"") + "]");
        RemoteConfig.putString("selfad_13_0", "[" + ad("rec", ",\"adType\":\"selfad\"") + "]");
        MvRecommendAdLoader recommend = new MvRecommendAdLoader();
        assertEquals("rec", json(recommend.getData()).get("adId").getAsString());
        install("app.own");
        install("app.app");
        install("app.rec");
        // An app ad of the banner is answered even for an installed app.
        assertEquals("app", json(new BannerAdLoader().getData()).get("adID").getAsString());
        // rec is a self ad whose app is now installed, so the recommend loader has nothing to
        // answer.
        assertEquals("", recommend.getData());
    }

    @Test
    public void mvThirdPartyAnswerKeepsTwoAdsInTheirTimeWithSlotOneOrTwo() {
        // old has expired. Of a, b and c, the expected list holds only a and b, numbered 1 and 2
        // in that order even though b's own position is 3. c is left out.
        RemoteConfig.putString("thirdad_16", "[" + ad("old", NOW - 7200, NOW - 60, ",\"position\":\"1\"") + ","
                + ad("a", ",\"position\":\"1\",\"thirdAdUrl\":\"u-a\"") + ","
                + ad("b", ",\"position\":\"3\",\"thirdAdUrl\":\"u-b\"") + ","
                + ad("c", ",\"position\":\"1\"") + "]");
        JsonObject answer = json(new MvInterfaceAdLoader().getData());
        assertEquals("[{\"position\":\"1\",\"adId\":\"a\",\"thirdAdUrl\":\"u-a\"},"
                + "{\"position\":\"2\",\"adId\":\"b\",\"thirdAdUrl\":\"u-b\"}]", answer.get("mvMaterialList").toString());
    }
}
