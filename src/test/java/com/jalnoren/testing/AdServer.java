package com.jalnoren.testing;

import static org.junit.Assert.assertTrue;

import com.jalnoren.app.App;
import com.jalnoren.managers.TokenManager;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.utils.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The stub server on a data folder, with the app's hosts pointed at it, and that folder's data. */
public final class AdServer {

    public static final long NOW = System.currentTimeMillis() / 1000;

    private AdServer() {
    }

    /** Starts the server on a free port, points the app at it and fetches a token from it. */
    public static StubServer startWithToken(File data) throws IOException {
        StubServer server = StubServer.start(0, data);
        pointAt(server);
        TokenManager.getInstance().refreshToken();
        assertTrue(Await.until(() -> TokenManager.getInstance().isTokenValid(), 5000));
        return server;
    }

    /**
     * The hosts of the manifest, and those AdShowManager kept from its first use (it outlives a test).
     * App's start asks the manifest's host for a token, then loads all ads: unless this server is that
     * host, the start first runs out against the old hosts, so that its loads stay off this server.
     */
    public static void pointAt(StubServer server) {
        if (!server.host().equals(UrlUtils.getPromoteHost())) {
            Await.appStart();
        }
        for (String key : new String[]{"PROMOTE_HOST", "THIRD_AD_HOST", "ADMIN_HOST"}) {
            App.get().metaData.putString(key, server.host());
        }
        AdShowManager manager = AdShowManager.getInstance();
        manager.apiHost = server.host();
        manager.imageHost = server.host();
        manager.promoteUrl = server.host() + "api.php/v4/get_promote";
    }

    /** An ad shown now in this app everywhere, downloadable on any network. */
    public static String ad(String id, String more) {
        return ad(id, NOW - 3600, NOW + 3600, more);
    }

    public static String ad(String id, long start, long end, String more) {
        return "{\"id\":\"" + id + "\",\"ident\":\"" + id + "\",\"appKey\":\"app." + id + "\",\"updateTime\":\"1\","
                + "\"startTime\":\"" + start + "\",\"endTime\":\"" + end + "\",\"showApps\":\"com.jalnoren.app\","
                + "\"regionCountry\":\"中国\",\"dlNetType\":\"2\"" + more + "}";
    }

    public static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
