/*
 * Checks AdShowManager through the shared AdCacheManager instance. It covers show marks and
 * per-type, per-id show counts, the logged default ad, analytics and ad-server reports, and the
 * token check. State is seeded by writing cache entries and remote-config strings directly.
 * Results are read back from the manager, from Robolectric's captured log and from the hits
 * recorded by a stub server. The report test needs its ad configs in place before reportAdShow,
 * because each report names the ad that getAdConfig chose.
 */
package com.jalnoren.plugin.babybusad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnoren.app.App;
import com.jalnoren.managers.TokenManager;
import com.jalnoren.plugin.babybusad.cache.AdCacheManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.AdServer;
import com.jalnoren.testing.Await;
import com.jalnoren.utils.RemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.stream.Collectors;

/** Show marks and counts, the default ad, the reports and the token check of AdShowManager. */
@RunWith(RobolectricTestRunner.class)
public class AdShowManagerTest {

    /**
     * A fresh folder per test; the report test uses one as the stub server's data directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields hold the shared instances. This is why a count written straight into the cache,
     * as at the end of the first test, is what the manager reads.
     */
    private final AdShowManager manager = AdShowManager.getInstance();
    private final AdCacheManager cache = AdCacheManager.getInstance();

    /**
     * Joins every message logged under the tag, each followed by a newline, so one assertion can
     * check the full sequence in order. It returns an empty string when nothing was logged.
     */
    private static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg + "\n").collect(Collectors.joining());
    }

    @Test
    public void showMarksReachTheLoaderOfTheirKeyOnceOnAndCountShowsPerTypeAndId() {
        // The loaders that the marks reach are those that App's start made.
        Await.appStart();
        // Removing a show from an empty store adds no entry, so the stored text stays "{}".
        cache.putSlistEntry("SHOW_COMMON_TIME", "{}");
        manager.removeShowTime("a", 1);
        assertEquals("{}", cache.getSlistValue("SHOW_COMMON_TIME"));
        // An unseen key is switched on ("1"), then each "shown" mark (3) counts one show at the
        // loader of its type (4: corner) and "full" (4) drops the count.
        cache.removeBlistEntry("m_4_c1");
        // Traced: the first mark sets the state to "1" with no count, and the next two count 2,
        // giving "1 2" below.
        for (String mark : new String[]{"3", "3", "3"}) {
            manager.writeShowTime("m_4_c1", mark);
        }
        assertEquals("1 2", manager.readShowTime("m_4_c1") + " " + manager.getShowCount("c1", 4));
        // This "full" mark is why c1's count reads 0 in the next assertion.
        manager.writeShowTime("m_4_c1", "4");
        // Type 1 is the startup loader.
        cache.putBlistEntry("m_1_a", "1");
        manager.writeShowTime("m_1_a", "3");
        manager.addShowTime("b", 1);
        manager.addShowTime("a", 1);
        // Counts are kept per type: "a" under type 2 is a separate count of 1, apart from a/1.
        manager.addShowTime("a", 2);
        // A key in another state than "1", or without an ad id, changes nothing.
        cache.putBlistEntry("m_1_a", "3");
        manager.writeShowTime("m_1_a", "3");
        manager.dispatchShowTime("m_1", "3");
        assertEquals("0 2 1 1", manager.getShowCount("c1", 4) + " " + manager.getShowCount("a", 1) + " "
                + manager.getShowCount("b", 1) + " " + manager.getShowCount("a", 2));
        // Takes one show off a/1 only, so 2 becomes 1, while b/1 and a/2 stay at 1.
        manager.removeShowTime("a", 1);
        assertEquals("0 1 1", manager.getShowCount("a", 1) + " " + manager.getShowCount("b", 1) + " "
                + manager.getShowCount("a", 2));
        // A stored count that is not a number counts as one show.
        cache.putSlistEntry("SHOW_COMMON_TIME", "{\"startup\":[{\"id\":\"x\",\"time\":\"many\"}]}");
        assertEquals("1", manager.getShowCount("x", 1));
    }

    @Test
    public void defaultAdShowsTheFirstShippedEntry() {
        // The whole logged line is matched, including the empty openUrl, so every field of the
        // entry is checked.
        manager.loadDefaultAd();
        assertTrue(log("DefaultAdHelper").contains("image=default_ad.png openUrl= appKey=com.jalnoren.app appName=Jalnoren"
                + " message=2|默认图|com.jalnoren.app showType=1"));
    }

    @Test
    public void reportsReachTheAnalyticsAndTheAdServerAndTheTokenIsRefreshedOnlyWhenInvalid() throws Exception {
        // Clearing first leaves only the reports below in the joined Analytics text, in call
        // order.
        ShadowLog.clear();
        manager.reportClickEvent(1);
        // Only one of the two click reports reaches the log, so five calls produce four lines.
        manager.reportClickEvent(9);
        manager.reportAdEvent("http://u", 3);
        manager.reportWithId("game");
        manager.recordAdShown("-994");
        // The ad event's type 3 appears as a text label, and the named report carries a fixed
        // numeric id ahead of the name.
        assertEquals("sendEvent [57e20c9ca05e43b083d31fe9ba1ea892]\nsendEventWithValue [http://u, 插屏]\n"
                + "sendEventWithValue [8460, game]\nsendEventWithValue [AD_MARK, -994]\n", log("Analytics"));

        File data = tmp.newFolder();
        // Gives the stub server one key pair. The token check below leaves its issued token as a
        // file under data/tokens.
        Files.write(new File(data, "apps.properties").toPath(), "demo_app_key=demo_app_secret".getBytes());
        StubServer server = StubServer.start(0, data);
        try {
            // Sends the manager's ad-server reports to the stub.
            AdServer.pointAt(server);
            // A show of code 1 names the startup ad that getAdConfig chose; other codes the corner ad's.
            String ad = "\"appKey\":\"app.x\",\"openType\":\"2\",\"startTime\":\"0\",\"endTime\":\"9999999999\"";
            RemoteConfig.putString("ad_1", "[{\"id\":\"s1\",\"openUrl\":\"http://s1\",\"relativePath\":\"/t\","
                    + "\"fileName\":\"s1.bin\"," + ad + "}]");
            Files.createDirectories(App.get().getFilesDir().toPath().resolve("t"));
            Files.write(App.get().getFilesDir().toPath().resolve("t/s1.bin"), new byte[]{1});
            // The corner entry names no file.
            RemoteConfig.putString("ad_4", "[{\"id\":\"c1\",\"openUrl\":\"http://c1\"," + ad + "}]");
            // Both lookups must return an ad, since each reportAdShow below reports the ad chosen
            // here.
            assertFalse(manager.getAdConfig(1).isEmpty() || manager.getAdConfig(4).isEmpty());
            manager.reportAdShow(1);
            // Code 9 reports as type 4. For example, it sends c1's openUrl as the name and its id
            // as the time.
            manager.reportAdShow(9);
            // Reports go out asynchronously, so the test polls up to 5 s for both hits.
            assertTrue(Await.until(() -> server.hits().size() == 2, 5000));
            // Decoding turns the recorded query values back into plain text so they can be
            // compared with contains.
            String hits = URLDecoder.decode(server.hits().toString(), "UTF-8");
            // The decoded hits are the failure message, so a mismatch shows what actually arrived.
            assertTrue(hits, hits.contains("type=1&name=http://s1&time=s1") && hits.contains("type=4&name=http://c1&time=c1"));

            // No valid token exists yet, so this check requests one; the test then waits until the
            // token reads as valid.
            manager.checkToken();
            assertTrue(Await.until(() -> TokenManager.getInstance().isTokenValid(), 5000));
            // A second check while the token is valid should request nothing.
            manager.checkToken();
            // Never true, so this is a 500 ms pause that lets any late request land before the
            // test counts token files.
            Await.until(() -> false, 500);
            assertEquals(1, new File(data, "tokens").list().length);
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }
}
