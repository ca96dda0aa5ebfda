/*
 * Collects the welfare ad beans of one response, tags each as "ad", and once as many beans as
 * loadData expected have been added, stores the list as JSON under "ad_14" in the gg cache if it
 * differs from the stored value. loadData must run before addWelfareBeans, since it sets the
 * expected count and creates the list. getFirstWelfareJson reads that cached JSON back and returns
 * only its first bean as JSON, or "" when nothing is cached.
 */
package com.jalnoren.plugin.babybusad.loader;

import android.text.TextUtils;

import com.jalnoren.bean.WelfareBean;
import com.jalnoren.utils.ImagePreloader;
import com.jalnoren.plugin.babybusad.bean.WelfareAdBean;
import com.jalnoren.plugin.babybusad.cache.AdCacheManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * des:把解析过的部分数据拼凑起来
 */

public class WelfareAdUtil {
    private static final String logTag = "福利模块:";

    private static String cacheKey = "ad_14";

    private static List<WelfareBean> mWelfareBeans = null;
    private static int expectedCount;

    /**
     * 网络请求完成，外界初始化数据
     *
     * @param data welfare对应解析完成后的列表
     */
    public static void loadData(WelfareAdBean.DataBean data) {
        expectedCount = data.getList().size();
        mWelfareBeans = new ArrayList<>();

        // With an empty list nothing is cached, so whatever was stored under the key before stays.
        if (expectedCount == 0) return;

        addWelfareBeans(data);
    }

    public static void addWelfareBeans(WelfareAdBean.DataBean data) {
        //拿到同类型的关联列表
        for (int i = 0; i < data.getList().size(); i++) {
            WelfareBean welfareBean = data.getList().get(i);

            // A null entry stops the loop, so the count never reaches expectedCount and nothing is
            // cached.
            if (welfareBean == null)
                break;
            welfareBean.setAdType("ad");
            mWelfareBeans.add(welfareBean);
            //判断是否存入到缓存中去
            saveIfComplete();
        }
    }

    private static void saveIfComplete() {
        //已经加载的个数等与总个数
        if (expectedCount == mWelfareBeans.size()) {
            Gson gson = new Gson();
            String welfareJson = gson.toJson(mWelfareBeans);
            //result不相等，存入缓存中
            if (isChanged(welfareJson)) {
                ImagePreloader.printWithTag(logTag, "result === " + welfareJson);
                // Both this put and the comparison use the map loaded by loadGgMap; before that
                // load the entry is dropped and the stored value reads as "".
                AdCacheManager.getInstance().putGgEntry(cacheKey, welfareJson);
            }

        }
    }

    private static boolean isChanged(String welfareJson) {
        if (TextUtils.isEmpty(welfareJson)
                || !welfareJson.equals(AdCacheManager.getInstance().getGgValue(cacheKey))) {
            return true;
        }
        return false;
    }

    public static String getFirstWelfareJson() {
        String jsonData = AdCacheManager.getInstance().getGgValue(cacheKey);
        if (!TextUtils.isEmpty(jsonData)) {
            Gson gson = new Gson();
            List<WelfareBean> welfareBeanList = gson.fromJson(jsonData, new TypeToken<List<WelfareBean>>() {
            }.getType());
            if (welfareBeanList.size() > 0) {
                return gson.toJson(welfareBeanList.get(0));
            }
        }
        return "";
    }
}
