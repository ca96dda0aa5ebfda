/*
 * Parses the bundled default ad list from a class-path resource on every call, without caching,
 * and returns null on any failure so callers have one case to check.
 */
package com.jalnoren.managers;

import com.jalnoren.bean.DefaultDataBean;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.utils.IoUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The default ads, shown when no ad is at hand: the JSON list default_data.json that ships with
 * the app (a resource next to this class), keys as in DefaultDataBean.
 */
public class DefaultDataManager {

    private static final DefaultDataManager instance = new DefaultDataManager();

    private DefaultDataManager() {
    }

    public static DefaultDataManager getInstance() {
        return instance;
    }

    /**
     * @return the default ads, or null when the file is missing or can't be read
     */
    public List<DefaultDataBean> getDefaultData() {
        // A name without a leading slash resolves against this class's package, so the file must
        // sit in com/jalnoren/managers.
        InputStream in = DefaultDataManager.class.getResourceAsStream("default_data.json");
        if (in == null) {
            return null;
        }
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(in, "UTF-8");
            // The anonymous TypeToken subclass keeps the element type List<DefaultDataBean>, which
            // a plain List.class would lose; an empty file makes Gson return null.
            return new Gson().fromJson(reader, new TypeToken<List<DefaultDataBean>>() {
            }.getType());
        } catch (Exception e) {
            ImagePreloader.printException(e);
            return null;
        } finally {
            IoUtil.closeQuietly(reader);
            IoUtil.closeQuietly(in);
        }
    }
}
