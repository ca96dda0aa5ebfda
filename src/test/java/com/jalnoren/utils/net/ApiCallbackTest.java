package com.jalnoren.utils.net;

import static org.junit.Assert.assertTrue;

import com.jalnoren.plugin.babybusad.api.AdServiceHolder;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** AdDataManager reports the failure text up to its first "_", so every failure must hold one. */
    @Test
    public void failureTextStartsWithACodeAndUnderscore() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder());
        List<String> errors = new CopyOnWriteArrayList<>();
        ApiCallback<String> callback = new ApiCallback<String>() {
            @Override
            protected void onSuccess(Call<String> call, Response<String> response) {
                errors.add("success");
            }

            @Override
            protected void onError(String error) {
                errors.add(error);
            }
        };
        AdServiceHolder.getAdService().sendTrack(server.host() + "missing").enqueue(callback);
        assertTrue(Await.until(() -> errors.size() == 1, 5000));
        server.stop();
        AdServiceHolder.getAdService().sendTrack(server.host() + "track/x").enqueue(callback);
        assertTrue(Await.until(() -> errors.size() == 2, 5000));
        assertTrue(errors.get(0), errors.get(0).startsWith("404_"));
        assertTrue(errors.get(1), errors.get(1).startsWith("-998_"));
    }
}
