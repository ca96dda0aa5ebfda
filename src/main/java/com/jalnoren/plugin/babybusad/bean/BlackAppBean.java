/*
 * Value type for one blacklisted app. Equality uses the app key plus the update time, so a hash
 * set keeps the same app from two ad updates as two entries. Both fields are set once, in the
 * constructor.
 */
package com.jalnoren.plugin.babybusad.bean;

/**
 * An app on the blacklist of a position, with the update time of the ad it came from. Two entries
 * are equal when both the app key and the update time are equal.
 */
public class BlackAppBean {

    private String appKey;
    private String updateTime;

    public BlackAppBean(String appKey, String updateTime) {
        this.appKey = appKey;
        this.updateTime = updateTime;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlackAppBean)) {
            return false;
        }
        BlackAppBean other = (BlackAppBean) o;
        return equal(appKey, other.appKey) && equal(updateTime, other.updateTime);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null field counts as 0, so two entries with both fields null are equal
        // and both hash to 0.
        return 31 * (appKey == null ? 0 : appKey.hashCode()) + (updateTime == null ? 0 : updateTime.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
