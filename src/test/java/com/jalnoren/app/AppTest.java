/*
 * Checks under Robolectric that the manifest's application class is App, and that App exposes the
 * manifest meta-data, the app key and a plugin list containing "Alarm".
 */
package com.jalnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsFromTheManifestAndReadsItsMetaData() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        App app = App.get();
        assertEquals(3, app.metaData.getInt("APP_AGE"));
        assertEquals("demo_app_key", app.appKey);
        assertTrue(app.plugins.contains("Alarm"));
    }
}
