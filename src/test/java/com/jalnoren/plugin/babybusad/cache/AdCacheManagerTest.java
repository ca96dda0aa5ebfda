/*
 * Tests AdCacheManager's four string maps, zmt, gg, blist and slist, each kept in a file of that
 * name under DATA_DIR through ObjectFileStore. The tests check that loads create or re-read the
 * files, that puts and removes write through at once, that slist is re-read on every access, that
 * an unloaded map ignores writes, and that an unreadable file is deleted on load.
 */
package com.jalnoren.plugin.babybusad.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnoren.app.AppConstants;
import com.jalnoren.utils.ObjectFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {

    private final AdCacheManager cache = AdCacheManager.getInstance();

    private static HashMap<String, String> readFile(String name) throws Exception {
        // Reads the file directly through ObjectFileStore, bypassing the cache, so assertions see
        // what is on disk.
        return ObjectFileStore.getInstance().readObject(AppConstants.Path.DATA_DIR + name);
    }

    @Test
    public void mapsLiveInTheirFilesUnderTheDataDir() throws Exception {
        // Deleting zmt first means the load starts it empty, whatever earlier tests left behind.
        new File(AppConstants.Path.DATA_DIR, "zmt").delete();
        cache.loadZmtMap();
        cache.loadGgMap();
        cache.loadBlistMap();
        cache.loadSlistMap();
        for (String name : new String[]{"zmt", "gg", "blist", "slist"}) {
            assertTrue(name, new File(AppConstants.Path.DATA_DIR, name).isFile());
        }
        assertTrue(readFile("zmt").isEmpty());

        cache.putZmtEntry("selfad_save_4_12", "1700000000");
        // Read back from the file, so the put has already been written through.
        assertEquals("1700000000", readFile("zmt").get("selfad_save_4_12"));

        // A fresh load reads what the file holds.
        HashMap<String, String> onDisk = new HashMap<>();
        onDisk.put("bl_4", "[]");
        ObjectFileStore.getInstance().writeObject(AppConstants.Path.DATA_DIR + "blist", onDisk);
        // Reloading replaces the in-memory map with the file just written behind the cache's back.
        cache.loadBlistMap();
        assertEquals("[]", cache.getBlistValue("bl_4"));
        assertEquals("", cache.getBlistValue("missing"));

        // remove answers true only when the key was present, and it rewrites the file at once.
        assertTrue(cache.removeBlistEntry("bl_4"));
        assertFalse(readFile("blist").containsKey("bl_4"));
        assertFalse(cache.removeBlistEntry("bl_4"));
        cache.loadBlistMap();
        assertEquals("", cache.getBlistValue("bl_4"));

        // slist is read from its file on every put and get.
        cache.putSlistEntry("SHOW_COMMON_TIME", "{}");
        onDisk = readFile("slist");
        onDisk.put("SHOW_COMMON_TIME", "{\"startup\":[]}");
        ObjectFileStore.getInstance().writeObject(AppConstants.Path.DATA_DIR + "slist", onDisk);
        // The file was changed without a reload, yet the get sees the new value.
        assertEquals("{\"startup\":[]}", cache.getSlistValue("SHOW_COMMON_TIME"));
    }

    @Test
    public void beforeALoadAGetAnswersEmptyAndAPutWritesNothing() throws Exception {
        Field field = AdCacheManager.class.getDeclaredField("ggMap");
        field.setAccessible(true);
        // ggMap is static, so setting it to null through reflection puts the shared instance back
        // into its not-loaded state.
        field.set(null, null);
        new File(AppConstants.Path.DATA_DIR, "gg").delete();

        cache.putGgEntry("ad_14", "[]");
        assertEquals("", cache.getGgValue("ad_14"));
        assertFalse(cache.removeGgEntry("ad_14"));
        // Neither the put nor the remove created the gg file while the map was unloaded.
        assertFalse(new File(AppConstants.Path.DATA_DIR, "gg").exists());

        cache.loadGgMap();
        cache.putGgEntry("ad_14", "[]");
        assertEquals("[]", cache.getGgValue("ad_14"));
    }

    @Test
    public void aFileThatCannotBeReadIsDeleted() throws Exception {
        // slist is loaded first and left readable, as the control that must survive.
        cache.loadSlistMap();
        new File(AppConstants.Path.DATA_DIR).mkdirs();
        for (String name : new String[]{"zmt", "gg", "blist"}) {
            FileOutputStream out = new FileOutputStream(new File(AppConstants.Path.DATA_DIR, name));
            out.write("not a map".getBytes("UTF-8"));
            out.close();
        }
        cache.loadZmtMap();
        cache.loadGgMap();
        cache.loadBlistMap();
        assertFalse(new File(AppConstants.Path.DATA_DIR, "zmt").exists());
        assertFalse(new File(AppConstants.Path.DATA_DIR, "gg").exists());
        assertFalse(new File(AppConstants.Path.DATA_DIR, "blist").exists());
        assertTrue(new File(AppConstants.Path.DATA_DIR, "slist").exists());
        // The next load starts the file again.
        cache.loadGgMap();
        // Loading after the deletion creates the file again, holding an empty map.
        assertTrue(readFile("gg").isEmpty());
    }
}
