/*
 * Runs the app's start-up against a stub server and records, for each ad code, the first ad id
 * that getAdConfig answers. The first phase waits until every code has an id. The second restarts
 * the plugin against a server holding only the app keys and tokens, counts the -994 marks, and
 * checks that every id is unchanged.
 */
package com.jalnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.jalnoren.plugin.babybusad.PluginJalnorenAd;
import com.jalnoren.plugin.babybusad.bean.WelfareAdBean;
import com.jalnoren.plugin.babybusad.loader.WelfareAdUtil;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.AdServer;
import com.jalnoren.testing.Await;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start run (README "Start"): the stub server on the sample data stubs/data, the app started
 * under Robolectric, start-up loading, and what getAdConfig answers for each code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {

    /**
     * Twelve codes; 14 is fed by hand below, so the other 11 are the positions a start reloads,
     * which matches the count of 11 marks expected later.
     */
    private static final int[] CODES = {1, 2, 3, 4, 9, 10, 11, 13, 14, 16, 17, 18};
    private static StubServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Before App is created: the manifest's hosts point at this port. */
    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class and is stopped in stopServer; the second phase starts
        // another one beside it.
        server = StubServer.start(18080, new File("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The first ad id of each code's answer (paths and hosts in it vary per load); printed if asked. */
    private static Map<Integer, String> ids(String title) {
        Map<Integer, String> ids = new LinkedHashMap<>();
        System.out.print(title);
        for (int code : CODES) {
            String answer = AdShowManager.getInstance().getAdConfig(code);
            // Takes the first string value of an adID, adId or id key; an answer holding
            // "adID":"A7" maps to "A7", and an answer without such a key maps to "".
            Matcher id = Pattern.compile("\"(?:adID|adId|id)\":\"([^\"]*)\"").matcher(answer);
            ids.put(code, id.find() ? id.group(1) : "");
            // Each answer is printed only under a title; the polling calls pass "" to stay silent.
            System.out.print(title.isEmpty() ? "" : "getAdConfig(" + code + ") = " + answer + "\n");
        }
        return ids;
    }

    @Test
    public void startLoadsAnAdForEveryCodeAndKeepsItWhenTheServerHasNoPackage() throws Exception {
        // App.onCreate started the ad plugin: a fresh install asks for a token, then loads every
        // position. AdShowManager outlives a test: point it at this server before the loads run.
        AdServer.pointAt(server);
        // Code 14 has no loader: the caller of WelfareAdUtil.loadData feeds it the config it fetched.
        try (InputStream in = new URL(server.host() + "welfare/welfare.json").openStream()) {
            // Parses the body as UTF-8 JSON and hands only its "data" member, as a DataBean, to
            // loadData.
            WelfareAdUtil.loadData(new Gson().fromJson(JsonParser.parseString(new String(in.readAllBytes(), "UTF-8"))
                    .getAsJsonObject().get("data"), WelfareAdBean.DataBean.class));
        }
        // The wait's result is not checked here; the assertion just below repeats the check, with
        // the map as its message.
        Await.until(() -> !ids("").containsValue(""), 30000);
        Map<Integer, String> first = ids("start-up loading done:\n");
        assertFalse(first.toString(), first.containsValue(""));

        // A second start on a server holding the tokens but no package: each of the 11 positions is
        // answered "0" (reported as -994) and keeps its saved ad.
        File copy = tmp.newFolder();
        // The copy keeps apps.properties and the tokens but no package files, so the server knows
        // the app and its token yet has nothing to serve.
        Files.copy(new File("stubs/data/apps.properties").toPath(), new File(copy, "apps.properties").toPath());
        new File(copy, "tokens").mkdir();
        for (File token : new File("stubs/data/tokens").listFiles()) {
            Files.copy(token.toPath(), new File(copy, "tokens/" + token.getName()).toPath());
        }
        // Port 0 instead of 18080, which the first server still holds.
        StubServer empty = StubServer.start(0, copy);
        try {
            AdServer.pointAt(empty);
            // Clears earlier logs so that only this start's Analytics marks are counted.
            ShadowLog.clear();
            PluginJalnorenAd.start();
            assertTrue(Await.until(() -> ShadowLog.getLogsForTag("Analytics").stream()
                    .filter(log -> log.msg.contains("AD_MARK, -994")).count() == 11, 20000));
            Await.until(() -> ids("").equals(first), 10000);
            assertEquals(first, ids("second start, no packages on the server:\n"));
        } finally {
            empty.stop();
            // Points back at the class server, because the long-lived AdShowManager carries into
            // later tests.
            AdServer.pointAt(server);
        }
    }
}
