/*
 * Passes the key and default straight to SpUtil.instance and returns its answer.
 */
package com.jalnoren.utils;

/**
 * Description : 配置值，存在与 SpUtil 相同的本地设置中
 */
public class ConfigUtil {

    public static String getString(String key, String defaultValue) {
        return SpUtil.instance.get(key, defaultValue);
    }
}
