/*
 * Drives the promote request through a stub server whose data folder the test edits. The first
 * test calls the service directly and reads the status the server answers as the token state
 * changes. The second lets AdShowManager load position 11 and checks that a refused token is
 * replaced and that the next load is answered.
 */
package com.jalnoren.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.jalnoren.api.ApiSigner;
import com.jalnoren.plugin.babybusad.api.AdServiceHolder;
import com.jalnoren.plugin.babybusad.bean.RequestJsonBean;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.AdServer;
import com.jalnoren.testing.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PromoteRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs synchronously with execute() on the test thread, signing with the app key and secret;
     * the body is decoded through ApiSigner before Gson maps it.
     */
    private static RequestJsonBean request(int adCode) throws IOException {
        AdShowManager manager = AdShowManager.getInstance();
        String body = AdServiceHolder.getPromoService().postRequest(manager.promoteUrl, manager.buildSignedParams(adCode),
                ApiSigner.getInstance().getAppKey(), ApiSigner.getInstance().getSecret()).execute().body();
        return new Gson().fromJson(ApiSigner.getInstance().decodeResponse(body), RequestJsonBean.class);
    }

    /** A data folder for the demo app, with a package for position 11. */
    private File appData() throws IOException {
        File data = tmp.newFolder();
        // Registers demo_app_key with its secret so the server can check signatures.
        write(new File(data, "apps.properties"), "demo_app_key=demo_app_secret\n");
        String name = AdShowManager.getInstance().buildAdUrl(11);
        // The package folder and its json are both named buildAdUrl(11); the server answers with
        // "packages/<name>.zip", as the assertion further down expects.
        write(new File(data, "files/packages/" + name + "/" + name + ".json"), "{}");
        return data;
    }

    @Test
    public void serverReadsTheSignedRequestWithTheTokenItIssued() throws Exception {
        File data = appData();
        StubServer server = StubServer.start(0, data);
        try {
            AdServer.pointAt(server);
            // Before any refreshToken call, the server answers 1007.
            assertEquals("1007", request(11).getStatus());

            TokenManager.getInstance().refreshToken();
            assertTrue(Await.until(() -> TokenManager.getInstance().isTokenValid(), 5000));
            RequestJsonBean bean = request(11);
            assertEquals("1", bean.getStatus());
            assertEquals("packages/" + AdShowManager.getInstance().buildAdUrl(11) + ".zip", bean.getData().get(0).getFile());
            // Position 2 has no package in this folder, so the answer is "0".
            assertEquals("0", request(2).getStatus());

            // The test writes nothing else into tokens, so the first file there is taken as the
            // token issued by refreshToken.
            File token = new File(data, "tokens").listFiles()[0];
            // Rewriting the file with this content makes the server answer 1009; deleting it
            // afterwards gives 1008.
            write(token, "demo_app_key 1");
            assertEquals("1009", request(11).getStatus());
            assertTrue(token.delete());
            assertEquals("1008", request(11).getStatus());
        } finally {
            server.stop();
        }
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void aLoadRefusedForItsTokenGetsANewOneAndTheNextLoadIsAnswered() throws Exception {
        File data = appData();
        StubServer server = AdServer.startWithToken(data);
        try {
            // 1008: the server no longer knows the token held; 1009: it has expired there.
            for (String status : new String[]{"1008", "1009"}) {
                File token = new File(data, "tokens").listFiles()[0];
                if ("1008".equals(status)) {
                    assertTrue(token.delete());
                } else {
                    write(token, "demo_app_key 1");
                }
                // encrypt("") serves as a fingerprint of the held token; the wait below needs it
                // to change, which shows that a new token was fetched.
                String held = TokenManager.getInstance().encrypt("");
                ShadowLog.clear();
                AdShowManager.getInstance().loadAdByType(11);
                // Both the -997 error carrying the server's status and the changed token must
                // appear within 5 s.
                assertTrue(status, Await.until(() -> logged("-997_" + status)
                        && !held.equals(TokenManager.getInstance().encrypt("")), 5000));
                ShadowLog.clear();
                AdShowManager.getInstance().loadAdByType(11);
                // The load after the refresh must log status 1, the answer the first test gets
                // when the package is served.
                assertTrue(status, Await.until(() -> logged("json status = 1"), 5000));
            }
        } finally {
            server.stop();
        }
    }
}
