/*
 * Lazily creates one IconLibApi through RetrofitManager on the first getApi call and returns that
 * same instance afterwards, using double-checked locking on a volatile field.
 */
package com.jalnoren.plugin.box.net;

import com.jalnoren.utils.network.RetrofitManager;

public class IconLibApiHolder {

    private static volatile IconLibApi api;

    /**
     * 获取IconLibApi接口实例对象。
     */
    public static IconLibApi getApi() {
        if (null == api) {
            synchronized (IconLibApiHolder.class) {
                if (null == api) {
                    api = RetrofitManager.getInstance().
                            create(IconLibApi.class);
                }
            }
        }
        return api;
    }
}
