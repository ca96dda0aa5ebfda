/*
 * Requests the icon library for "en" and "fr" through IconLibApiHolder's Retrofit api from a stub
 * server that serves only iconlib/en.json. Responses are collected by language from the callbacks
 * while the test thread polls for both. The English body is checked field by field, including that
 * the file's ${host} placeholder comes back as the stub's own host. The French call is checked as
 * a 404 with no body.
 */
package com.jalnoren.plugin.box.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnoren.plugin.box.bean.IconLibBean;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class IconLibApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchesTheIconLibraryOfALanguage() throws Exception {
        File data = tmp.newFolder();
        // The iconlib subfolder must exist before the language file is written into it.
        new File(data, "iconlib").mkdirs();
        Files.write(new File(data, "iconlib/en.json").toPath(), ("{\"status\":\"1\",\"data\":"
                + "[{\"name\":\"Puzzle\",\"image\":\"${host}img/p.png\"}]}").getBytes(StandardCharsets.UTF_8));
        StubServer server = StubServer.start(0, data);
        try {
            // A concurrent map, because the callbacks fill it while the test thread polls its
            // size.
            Map<String, Response<IconLibBean>> answers = new ConcurrentHashMap<>();
            for (String lang : new String[]{"en", "fr"}) {
                // Both calls are queued on one base URL built from the stub's host; only the
                // language differs.
                IconLibApiHolder.getApi().fetchIconLib(server.host() + "api/iconlib", lang).enqueue(new Callback<IconLibBean>() {
                    @Override
                    public void onResponse(Call<IconLibBean> call, Response<IconLibBean> response) {
                        answers.put(lang, response);
                    }

                    // Failures record nothing. A failed call therefore shows up as the wait below
                    // timing out.
                    @Override
                    public void onFailure(Call<IconLibBean> call, Throwable t) {
                    }
                });
            }
            // Waits up to 5 s for both responses, whatever their status.
            assertTrue(Await.until(() -> answers.size() == 2, 5000));
            IconLibBean bean = answers.get("en").body();
            assertEquals("1", bean.getStatus());
            assertEquals("Puzzle", bean.getData().get(0).getName());
            assertEquals(server.host() + "img/p.png", bean.getData().get(0).getImage());
            // A language the library lacks is not found.
            assertEquals(404, answers.get("fr").code());
            // Retrofit's body() is null for a non-2xx response such as this 404.
            assertNull(answers.get("fr").body());
        } finally {
            server.stop();
        }
    }
}
