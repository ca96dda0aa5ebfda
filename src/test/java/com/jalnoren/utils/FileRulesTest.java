package com.jalnoren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnoren.app.AppPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private static File zip(File file, String... namesAndTexts) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            if (namesAndTexts[i + 1] != null) {
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            out.closeEntry();
        }
        out.close();
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unzipsIntoANewFolderKeepingSubfoldersAndReplacingFiles() throws Exception {
        File root = new File(AppPaths.dirs.internalRoot);
        File zip = zip(new File(root, "2_1_11.zip"),
                "2_1_11.json", "{\"ad\":[]}", "img/", null, "img/a.png", "png");
        File folder = new File(root, "bbdata/p3");
        new File(folder, "img").mkdirs();
        Files.write(new File(folder, "img/a.png").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        ZipUtils.unzip(zip.getPath(), folder.getPath());

        assertEquals("{\"ad\":[]}", read(new File(folder, "2_1_11.json")));
        assertEquals("png", read(new File(folder, "img/a.png")));
        assertTrue(FileUtils.exists("/bbdata/p3/2_1_11.json"));
        assertTrue(FileUtils.isFileValid("/bbdata/p3/img/a.png"));
        assertFalse(FileUtils.exists("/bbdata/p3/missing.json"));
    }

    @Test
    public void refusesEntriesThatLeaveTheFolderAndUnreadableArchives() throws Exception {
        File root = new File(AppPaths.dirs.internalRoot);
        File zip = zip(new File(root, "evil.zip"), "../../outside.txt", "x");
        try {
            ZipUtils.unzip(zip.getPath(), new File(root, "target").getPath());
            fail("entry outside the folder was written");
        } catch (IOException expected) {
            assertFalse(new File(root, "../outside.txt").exists());
        }
        File notZip = new File(root, "missing.zip");
        try {
            ZipUtils.unzip(notZip.getPath(), new File(root, "target").getPath());
            fail("a missing archive unzipped");
        } catch (IOException expected) {
            // the loaders' catch blocks skip their callback on this
        }
    }

    @Test
    public void deletesFoldersWithTheirContents() throws Exception {
        File ad = new File(AppPaths.dirs.internalRoot, "v4bbgg/p12/zip");
        ad.mkdirs();
        Files.write(new File(ad, "a.mp3").toPath(), new byte[]{1});
        FileUtils.deleteFolder("/v4bbgg/p12/");
        assertFalse(new File(AppPaths.dirs.internalRoot, "v4bbgg/p12").exists());
        assertTrue(new File(AppPaths.dirs.internalRoot, "v4bbgg").exists());

        File sd = new File(AppPaths.dirs.sdRoot, "v4bbzmt/p1");
        sd.mkdirs();
        Files.write(new File(sd, "a.png").toPath(), new byte[]{1});
        assertTrue(FileUtils.existsOnSd("/v4bbzmt/p1/a.png"));
        FileUtils.deleteSdFolder("/v4bbzmt/p1/");
        assertFalse(sd.exists());

        File zipFolder = new File(AppPaths.dirs.internalRoot, "rest/zip");
        new File(zipFolder, "old").mkdirs();
        FileUtils.clearDir(zipFolder.getPath() + "/");
        assertTrue(zipFolder.isDirectory());
        assertEquals(0, zipFolder.list().length);
        assertTrue(FileUtils.deleteFile(zipFolder.getPath()));
        assertFalse(zipFolder.exists());
    }

    @Test
    public void takesFileNamesFromUrls() {
        assertEquals("b.png", FileNameUtil.fileNameOfUrl("http://127.0.0.1:18080/files/a/b.png?v=2#top"));
        assertEquals("b.png", FileNameUtil.fileNameOfUrl("files/a/b.png"));
        assertEquals("", FileNameUtil.fileNameOfUrl("http://h/dir/"));
        assertEquals("", FileNameUtil.fileNameOfUrl(null));
        assertEquals("2_1_11", FileNameUtil.baseNameOfUrl("http://h/packages/2_1_11.zip"));
        assertEquals("a.b", FileNameUtil.baseNameOfUrl("http://h/a.b.zip"));
        assertEquals("noext", FileNameUtil.baseNameOfUrl("http://h/noext"));
    }
}
