/*
 * Tests the startup, shutdown and rest loaders at positions 1, 2 and 10. A network test serves
 * packages built with ad and pkg, waits for the saved lists, and then removes lists one at a time
 * to check each getter's fallback order. The other tests call onJsonParsed and loadAds directly to
 * check expiry, quota and filtering by app, region and channel. A further test checks which
 * storage root isLocalFileExists searches when SD writing is on. Ad times are in seconds since the
 * epoch, given as offsets from the current time.
 */
package com.jalnoren.plugin.babybusad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnoren.app.App;
import com.jalnoren.app.AppPaths;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.AdServer;
import com.jalnoren.testing.Await;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.RemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The loaders of positions 1 (startup), 2 (shutdown) and 10 (rest) and the selection rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartupShutdownRestLoaderTest {

    /**
     * These bytes are written for every image file the server offers, including t900.png.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * One day in seconds, because ad start and end times are counted in seconds.
     */
    private static final long DAY = 86400;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An ad of the package format, shown from start to end (seconds from now); key/value pairs override. */
    private static JsonObject ad(String id, long start, long end, String... keyValues) {
        // Times are in seconds, so start -60 means the ad began a minute ago and DAY means it ends
        // a day from now.
        long now = System.currentTimeMillis() / 1000;
        JsonObject ad = new JsonObject();
        // Every ad gets its own app key com.other.<id>, two images img/<id>.png and img/<id>v.png,
        // updateTime "1", the app in showApps, a country region and dlNetType "2". keyValues are
        // added afterwards and replace a default of the same key, because addProperty overwrites
        // it.
        String[] fields = {"id", id, "ident", id, "appKey", "com.other." + id, "image", "img/" + id + ".png",
                "verticalImage", "img/" + id + "v.png", "startTime", "" + (now + start), "endTime", "" + (now + end),
                "updateTime", "1", "showApps", "com.jalnoren.app", "regionCountry", "中国", "dlNetType", "2"};
        for (int i = 0; i < fields.length; i += 2) {
            ad.addProperty(fields[i], fields[i + 1]);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            ad.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return ad;
    }

    private static JsonObject pkg(Object... sectionsAndAds) {
        JsonObject pkg = new JsonObject();
        // Every section starts empty, so the package has all five even when the caller names only
        // some of them.
        for (String section : new String[]{"ad", "thirdparty", "inde", "common", "specage"}) {
            pkg.add(section, new JsonArray());
        }
        String section = null;
        // A String switches the current section and each JsonObject after it goes into that
        // section; for example pkg("ad", a, b, "inde", c) gives ad [a, b] and inde [c].
        for (Object item : sectionsAndAds) {
            if (item instanceof String) {
                section = (String) item;
            } else {
                pkg.getAsJsonArray(section).add((JsonObject) item);
            }
        }
        return pkg;
    }

    private static String ids(List<ADDetailBean> ads) {
        StringBuilder text = new StringBuilder();
        for (ADDetailBean ad : ads) {
            // Entries read as "id:adType" separated by spaces, for example "later1:ad now1:ad".
            // adType shows as null where the loader has not set it, as in the filtering lists.
            text.append(text.length() > 0 ? " " : "").append(ad.getId()).append(":").append(ad.getAdType());
        }
        return text.toString();
    }

    private static void put(File data, String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        // Parent folders are created so that nested paths such as files/packages/<name>/ can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Serves the package of a position, and the two images of each of its ads. */
    private static void serve(File data, int code, JsonObject pkg) throws Exception {
        String name = AdShowManager.getInstance().buildAdUrl(code);
        put(data, "files/packages/" + name + "/" + name + ".json", pkg.toString().getBytes(StandardCharsets.UTF_8));
        // Both images of every ad in every section are written, so only what a test sets up on
        // purpose can fail to download.
        for (String section : pkg.keySet()) {
            for (int i = 0; i < pkg.getAsJsonArray(section).size(); i++) {
                String id = pkg.getAsJsonArray(section).get(i).getAsJsonObject().get("id").getAsString();
                put(data, "files/img/" + id + ".png", PNG);
                put(data, "files/img/" + id + "v.png", PNG);
            }
        }
    }

    /**
     * JsonParser gives JsonNull for an empty answer and getAsJsonObject then throws, so this
     * helper is only called where an ad is expected.
     */
    private static JsonObject answer(AdDataManager loader) {
        return JsonParser.parseString(loader.getData()).getAsJsonObject();
    }

    @Test
    public void loadGoesFromThePackageToTheSavedListsThatTheGettersRead() throws Exception {
        File data = tmp.newFolder();
        put(data, "apps.properties", "demo_app_key=demo_app_secret".getBytes(StandardCharsets.UTF_8));
        // Startup: an own ad that starts later (prepared ahead), a third-party and an independent splash ad.
        serve(data, 1, pkg("ad", ad("a1", 3600, DAY), "thirdparty", ad("t1", -60, DAY, "thirdkey", "tk1"),
                "inde", ad("i1", -60, DAY, "mediaType", "1", "channel", "A001")));
        // The third-party answer for key tk1 names image t900, which is written next so that image
        // can be downloaded for t1.
        put(data, "thirdad/tk1.json", "{\"adid\":\"900\",\"img\":[\"${host}img/t900.png\"],\"lp\":\"${host}lp\"}"
                .getBytes(StandardCharsets.UTF_8));
        put(data, "files/img/t900.png", PNG);
        // Shutdown: self ads for all ages and for age 3. Rest: an own ad with its resource zip.
        serve(data, 2, pkg("common", ad("c1", -60, DAY, "mediaType", "2"),
                "specage", ad("s1", -60, DAY, "mediaType", "3", "mediaAge", "3")));
        serve(data, 10, pkg("ad", ad("r1", -60, DAY, "audio", "rest/r1.zip")));
        // This file is the content of r1's audio zip, which the test later finds unpacked in the
        // ad's zip folder.
        put(data, "files/rest/r1/a.mp3", new byte[]{1, 2, 3});

        StubServer server = AdServer.startWithToken(data);
        try {

            StartupAdLoader startup = new StartupAdLoader();
            ShutdownAdLoader shutdown = new ShutdownAdLoader();
            RestAdLoader rest = new RestAdLoader();
            startup.load();
            shutdown.load();
            rest.load();
            // Each condition waits for the last list its position saves, for up to 20000 ms.
            assertTrue(Await.until(() -> !RemoteConfig.getString("selfad_independent_1", "").isEmpty()
                    && !RemoteConfig.getString("selfad_2_3", "").isEmpty()
                    && !RemoteConfig.getString("ad_10", "").isEmpty(), 20000));

            // Startup: the own ad is saved with its image but not shown before its start; the
            // third-party ad comes next, then the independent one, then nothing.
            assertTrue(RemoteConfig.getString("ad_1", "").contains("\"a1\""));
            JsonObject third = answer(startup);
            assertEquals("t1", third.get("adID").getAsString());
            assertTrue(new File(third.get("appImagePath").getAsString()).isFile());
            // Removing the saved lists one at a time exposes the next source in order:
            // third-party, then independent, then none.
            RemoteConfig.remove("thirdad_1");
            JsonObject independent = answer(startup);
            assertEquals("i1", independent.get("adID").getAsString());
            assertTrue(new File(independent.get("appImagePath").getAsString()).isFile());
            RemoteConfig.remove("selfad_independent_1");
            assertEquals("", startup.getData());

            // Shutdown: the all-ages list first, then the list of the user's age.
            assertEquals("c1", answer(shutdown).get("adID").getAsString());
            // selfad_2_0 holds the all-ages ads. Without it, the answer comes from selfad_2_3, the
            // list for age 3, which matches s1's mediaAge and the default app age of "3".
            RemoteConfig.remove("selfad_2_0");
            assertEquals("s1", answer(shutdown).get("adID").getAsString());

            // Rest: image and unzipped resources on disk; without its resources the ad is not shown.
            JsonObject restAd = answer(rest);
            assertEquals("r1", restAd.get("adId").getAsString());
            assertTrue(new File(restAd.get("image").getAsString()).isFile());
            String zipFolder = restAd.get("folderPath").getAsString() + "/zip";
            assertTrue(new File(zipFolder, "a.mp3").isFile());
            // Without the unpacked resources r1 no longer fits, and the rest position answers an
            // empty string.
            FileUtils.deleteFile(zipFolder);
            assertEquals("", rest.getData());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withSdWritingOnlySplashAdsAreLookedForInInternalStorage() throws Exception {
        // The flag is reset in finally so that later tests see internal storage again.
        App.writeSDCard = true;
        try {
            ShutdownAdLoader loader = new ShutdownAdLoader();
            String[] roots = {AppPaths.dirs.internalRoot, AppPaths.dirs.sdRoot};
            // Ad s0 (mediaType 1) is written under the internal root and ad s1 (mediaType 2) under
            // the SD root, and isLocalFileExists must find each one where it was put.
            for (int i = 0; i < 2; i++) {
                ADDetailBean ad = new Gson().fromJson("{\"adType\":\"selfad\",\"mediaType\":\"" + (i + 1)
                        + "\",\"relativePath\":\"/v4bbzmt/shutdown/s" + i + "\",\"fileName\":\"a.png\"}", ADDetailBean.class);
                put(new File(roots[i]), "v4bbzmt/shutdown/s" + i + "/a.png", PNG);
                assertTrue(loader.isLocalFileExists(ad));
            }
        } finally {
            App.writeSDCard = false;
        }
    }

    @Test
    public void selectionSkipsExpiredAdsAndFillsTheQuotasInSectionOrder() {
        StartupAdLoader loader = new StartupAdLoader();
        // The list mixes an expired ad, two ads that start later and ads of other sections, to
        // check the limits of each kind and the order of the sections.
        loader.onJsonParsed(new Gson().fromJson(pkg(
                "ad", ad("expired", -DAY, -60), ad("later1", 3600, DAY), ad("now1", -60, DAY), ad("later2", 3600, DAY),
                "thirdparty", ad("third", -60, DAY),
                "inde", ad("inde", -60, DAY, "channel", "A001"),
                "common", ad("common", -60, DAY, "mediaType", "2")), ADJsonBean.class));
        loader.selectedAds = new ArrayList<>();
        // loadAds fills selectedAds from the lists onJsonParsed has just built, and this loader is
        // new, so no earlier count affects it.
        loader.loadAds();
        // One not yet started ad and two shown now (self quota of position 1), then the selection is full.
        assertEquals("later1:ad now1:ad third:thirdad", ids(loader.selectedAds));
    }

    @Test
    public void sectionsAreFilteredByAppRegionAndChannel() {
        StartupAdLoader loader = new StartupAdLoader();
        // Province and city are set directly, giving the region filter values to match against.
        loader.province = "广东";
        loader.city = "深圳";
        loader.onJsonParsed(new Gson().fromJson(pkg(
                "ad", ad("all", -60, DAY), ad("province", -60, DAY, "regionCountry", "", "regionProvince", "湖南,广东"),
                ad("city", -60, DAY, "regionCountry", "", "regionCity", "深圳"),
                ad("elsewhere", -60, DAY, "regionCountry", "", "regionProvince", "湖南", "regionCity", "长沙"),
                ad("otherApp", -60, DAY, "showApps", "com.other.app"),
                "thirdparty", ad("thirdAnywhere", -60, DAY, "regionCountry", "", "regionProvince", "湖南"),
                ad("thirdOtherApp", -60, DAY, "showApps", "com.other.app,com.jalnoren"),
                "inde", ad("channel", -60, DAY, "channel", "B002,A001"), ad("otherChannel", -60, DAY, "channel", "B002"),
                ad("noChannel", -60, DAY)), ADJsonBean.class));
        // all matches by country, province because the loader's province is one of the two listed,
        // and city by city. elsewhere matches neither its province nor its city, and otherApp
        // names only another app in showApps.
        assertEquals("all:null province:null city:null", ids(loader.adSourceAds));
        // Third-party ads are not placed by region; independent ads must name the app's channel.
        assertEquals("thirdAnywhere:null", ids(loader.thirdSourceAds));
        // otherChannel lists only B002 and noChannel has no channel at all, so neither passes.
        assertEquals("channel:null", ids(loader.selfAdsFirst));
    }
}
