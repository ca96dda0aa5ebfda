/*
 * Returns the RemoteConfig value as text, with no parsing or range check.
 */
package com.jalnoren.utils;

/**
 * The user's (child's) age in years, as set for the user and kept in RemoteConfig under
 * "user_age". The callers fall back to the app's age (meta-data APP_AGE) when it is "".
 */
public class AgeUtils {

    private static final String KEY_USER_AGE = "user_age";

    /**
     * @return the user's age, or "" when none is set
     */
    public static String getUserAge() {
        return RemoteConfig.getString(KEY_USER_AGE, "");
    }
}
