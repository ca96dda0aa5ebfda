/*
 * Keeps four string-to-string maps (zmt, gg, blist, slist), each mirrored in its own file under
 * the data directory, and rewrites the whole file after every change. A load method reads a map
 * from its file, or writes an empty one if the file is absent, and the put, get and remove methods
 * work on the in-memory copy only after that load has run. The maps are static while the file
 * names belong to the singleton, so every caller reaches the same data through getInstance. The
 * slist put and get reload from the file each time, while the other three maps rely on an earlier
 * load call.
 */
package com.jalnoren.plugin.babybusad.cache;

import android.text.TextUtils;

import com.jalnoren.app.AppConstants;
import com.jalnoren.utils.FileUtils;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.ObjectFileStore;
import com.jalnoren.utils.StorageUtils;

import java.util.HashMap;

/**
 * des:广告缓存，zmt、gg、blist、slist 四组键值分别保存在对应的文件中
 */
public class AdCacheManager {

    private String zmtFileName   = AppConstants.Path.DATA_DIR + "zmt";
    private String ggFileName    = AppConstants.Path.DATA_DIR + "gg";
    private String blistFileName = AppConstants.Path.DATA_DIR + "blist";
    private String slistFileName = AppConstants.Path.DATA_DIR + "slist";

    private AdCacheManager() {
    }

    /**
     * The unlocked check skips the monitor once the instance exists, and the second check inside
     * the lock stops two threads that both saw null from each creating one.
     */
    public static AdCacheManager getInstance() {
        if (instance == null) {
            synchronized (AdCacheManager.class) {
                if (instance == null) {
                    instance = new AdCacheManager();
                }
            }
        }
        return instance;
    }

    private static volatile AdCacheManager instance;

    /**
     * Each map stays null until its load succeeds; while null, puts are dropped, gets return an
     * empty string and removes return false.
     */
    private static HashMap<String, String> zmtMap;
    private static HashMap<String, String> ggMap;
    private static HashMap<String, String> blistMap;
    private static HashMap<String, String> slistMap;

    public void loadGgMap() {
        try {
            // On a read failure the file is deleted and the map field keeps its previous value,
            // null on a first load; the next load finds no file and starts an empty one.
            ggMap = loadMap("gg", ggFileName);
        } catch (Exception e) {
            e.printStackTrace();
            ImagePreloader.print("gg 文件异常");
            deleteGgFile();
        }
    }

    public void loadZmtMap() {
        try {
            zmtMap = loadMap("zmt", zmtFileName);
        } catch (Exception e) {
            e.printStackTrace();
            ImagePreloader.print("zmt 文件异常");
            deleteZmtFile();
        }
    }

    public void loadBlistMap() {
        try {
            blistMap = loadMap("blist", blistFileName);
        } catch (Exception e) {
            e.printStackTrace();
            ImagePreloader.print("blist 文件异常");
            deleteBlistFile();
        }
    }

    public void loadSlistMap() {
        try {
            slistMap = loadMap("slist", slistFileName);
        } catch (Exception e) {
            e.printStackTrace();
            ImagePreloader.print("slist 文件异常");
            deleteSlistFile();
        }
    }

    /**
     * 删除zmt文件
     */
    private void deleteZmtFile() {
        ImagePreloader.print("删除zmt文件");
        FileUtils.deleteFile(zmtFileName);
    }

    /**
     * 删除gg文件
     */
    private void deleteGgFile() {
        ImagePreloader.print("删除gg文件");
        FileUtils.deleteFile(ggFileName);
    }

    /**
     * 删除slist文件
     */
    private void deleteSlistFile() {
        ImagePreloader.print("删除slist文件");
        FileUtils.deleteFile(slistFileName);
    }

    /**
     * 删除blist文件
     */
    private void deleteBlistFile() {
        ImagePreloader.print("删除blist文件");
        FileUtils.deleteFile(blistFileName);
    }

    public void putZmtEntry(String key, String value) {
        putAndSave(key, value, zmtFileName, zmtMap);
    }

    public void putGgEntry(String key, String value) {
        putAndSave(key, value, ggFileName, ggMap);
    }

    public void putBlistEntry(String key, String value) {
        putAndSave(key, value, blistFileName, blistMap);
    }

    public void putSlistEntry(String key, String value) {
        // Reloading first adds the entry to the file's current contents instead of a possibly
        // stale in-memory copy.
        loadSlistMap();
        putAndSave(key, value, slistFileName, slistMap);
    }

    private HashMap<String, String> loadMap(String mapName, String fileName) throws Exception {
        HashMap<String, String> map;
        //1.检查文件是否存在
        if (!StorageUtils.fileExists(AppConstants.Path.DATA_DIR, mapName)) {
            //不存在
            map = new HashMap<String, String>();
            ObjectFileStore.getInstance().writeObject(fileName, map);
        } else {
            //2.读取文件中的数据
            map = ObjectFileStore.getInstance().readObject(fileName);
        }
        return map;
    }

    /**
     * The map is changed before the write, so if writing throws, the entry stays in memory
     * although the file was not updated.
     */
    private void putAndSave(String key, String value, String fileName, HashMap<String, String> map) {
        if (null == map) {
            return;
        }
        try {
            map.put(key, value);
            ObjectFileStore.getInstance().writeObject(fileName, map);
        } catch (Exception e) {
            ImagePreloader.printException(e);
        }
    }

    public String getZmtValue(String key) {
        return getFromMap(key, zmtMap);
    }

    public String getGgValue(String key) {
        return getFromMap(key, ggMap);
    }

    public String getBlistValue(String key) {
        return getFromMap(key, blistMap);
    }

    public String getSlistValue(String key) {
        loadSlistMap();
        return getFromMap(key, slistMap);
    }

    /**
     * Never returns null: an empty key, an unloaded map, a missing key or a null stored value all
     * give "", e.g. getGgValue("x") before loadGgMap.
     */
    private String getFromMap(String key, HashMap<String, String> map) {
        String value = "";
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        if (null == map) {
            return value;
        }
        value = map.get(key);
        if (null == value) {
            value = "";
        }
        return value;
    }

    public boolean removeZmtEntry(String key) {
        return removeAndSave(key, zmtFileName, zmtMap);
    }

    public boolean removeGgEntry(String key) {
        return removeAndSave(key, ggFileName, ggMap);
    }

    public boolean removeBlistEntry(String key) {
        return removeAndSave(key, blistFileName, blistMap);
    }

    private boolean removeAndSave(String key, String fileName, HashMap<String, String> map) {
        try {
            // On an unloaded map this call throws and the catch turns that into false; the file is
            // rewritten only when remove returns a previous value.
            String result = map.remove(key);
            if (result != null) {
                //如果删除了这个结果，更新文件
                ObjectFileStore.getInstance().writeObject(fileName, map);
                return true;
            }
        } catch (Exception e) {
            ImagePreloader.printException(e);
        }
        return false;
    }
}
