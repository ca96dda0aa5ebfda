/*
 * Checks that getAppAge returns the user_age value from RemoteConfig when one is set, and "3"
 * otherwise.
 */
package com.jalnoren.plugin.babybusad.loader;

import static org.junit.Assert.assertEquals;

import com.jalnoren.utils.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAgeTest {

    @Test
    public void theUsersAgeWinsAndTheAppAgeStandsInWithoutOne() {
        CornerAd loader = new CornerAd();
        // The key is removed first so that a user_age left by an earlier test cannot hide the
        // default.
        RemoteConfig.remove("user_age");
        assertEquals("3", loader.getAppAge());
        RemoteConfig.putString("user_age", "5");
        assertEquals("5", loader.getAppAge());
    }
}
