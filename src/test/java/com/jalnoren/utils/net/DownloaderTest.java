package com.jalnoren.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalnoren.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder();
        new File(data, "files/zip").mkdirs();
        Files.write(new File(data, "files/zip/a1.zip").toPath(), new byte[]{1, 2, 3});
        server = StubServer.start(0, data);
        target = new File(tmp.getRoot(), "ads/a1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<DownloadResult> download(String url) {
        List<DownloadResult> results = new ArrayList<>();
        Downloader.getInstance().enqueue(Downloader.getInstance().createTask(url, null, "/ads/a1", target.getPath()), results::add);
        return results;
    }

    @Test
    public void savesAServedFileIntoTheFolder() throws Exception {
        List<DownloadResult> results = download(server.host() + "zip/a1.zip?v=2");
        assertEquals(2, results.size());
        assertEquals(7, results.get(0).status);
        assertEquals(5, results.get(1).status);
        // Callers add ".zip" back to unzip.
        assertEquals(new File(target, "a1").getPath(), results.get(1).zipBase);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(target, "a1.zip").toPath()));
    }

    @Test
    public void reportsFailureWithTheHttpStatusAndLeavesNoFile() {
        List<DownloadResult> results = download(server.host() + "zip/missing.zip");
        assertEquals(4, results.get(1).status);
        assertEquals(404, results.get(1).errorCode);
        assertFalse(new File(target, "missing.zip").exists());
        server.stop();
        DownloadResult broken = download(server.host() + "zip/a1.zip").get(1);
        assertEquals(4, broken.status);
        assertEquals(-1, broken.errorCode);
    }

    @Test
    public void twoDownloadsOfOneFileUnderWayAtOnceBothSucceed() throws Exception {
        // As when an app ad is tapped again while its package is still coming in.
        byte[] half = new byte[4096];
        CyclicBarrier bothUnderWay = new CyclicBarrier(2);
        server.route("/slow/", exchange -> {
            exchange.sendResponseHeaders(200, 2 * half.length);
            exchange.getResponseBody().write(half);
            exchange.getResponseBody().flush();
            try {
                bothUnderWay.await(5, TimeUnit.SECONDS);
                Thread.sleep(300);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(half);
        });
        List<DownloadResult> second = new ArrayList<>();
        Thread other = new Thread(() -> second.addAll(download(server.host() + "slow/game.apk")));
        other.start();
        List<DownloadResult> first = download(server.host() + "slow/game.apk");
        other.join();
        assertEquals(5, first.get(1).status);
        assertEquals(5, second.get(1).status);
        assertEquals(2 * half.length, new File(target, "game.apk").length());
    }
}
