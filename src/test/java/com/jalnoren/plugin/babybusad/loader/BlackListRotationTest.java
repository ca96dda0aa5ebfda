/*
 * Drives CornerAd's blacklist through repeated selections. select feeds in a package of three age
 * ads, resets the selection state, reruns loadAds and returns the chosen ids joined together. The
 * test adds blacklist entries between selections and checks which ids remain, what
 * getBlackListJson stores, and that a new round starts once every app is listed.
 */
package com.jalnoren.plugin.babybusad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.jalnoren.plugin.babybusad.bean.ADDetailBean;
import com.jalnoren.plugin.babybusad.bean.ADJsonBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** The blacklist of the age ads (specage) and its rounds, through the corner loader (4). */
@RunWith(RobolectricTestRunner.class)
public class BlackListRotationTest {

    private static String select(CornerAd corner) {
        // Each %<s reuses the argument of the %s before it, so the three copies become ads a, b
        // and c with appKeys app.a, app.b and app.c, updateTime "1", mediaType "3" and an end time
        // far in the future.
        String json = "{'id':'%s','appKey':'app.%<s','updateTime':'1','mediaType':'3','startTime':'0','endTime':'9999999999'}";
        corner.onJsonParsed(new Gson().fromJson(String.format("{'ad':[],'common':[],'specage':[" + json + "," + json + ","
                + json + "]}", "a", "b", "c"), ADJsonBean.class));
        // Emptying selectedAds and zeroing selfSelectedCount before loadAds stops the picks and
        // the self quota of the previous call from carrying into this selection.
        corner.selectedAds = new ArrayList<>();
        corner.selfSelectedCount = 0;
        corner.loadAds();
        StringBuilder ids = new StringBuilder();
        for (ADDetailBean ad : corner.selectedAds) {
            ids.append(ad.getId());
        }
        return ids.toString();
    }

    @Test
    public void blacklistedAppsAreLeftOutUntilAllAreThenANewRoundStarts() {
        CornerAd corner = new CornerAd();
        corner.addBlackApp("app.a", "1");
        assertEquals("bc", select(corner));
        // An entry of another version than the ad's is dropped from the list.
        corner.addBlackApp("app.b", "0");
        assertEquals("bc", select(corner));
        assertEquals("[{\"appKey\":\"app.a\",\"updateTime\":\"1\"}]", corner.getBlackListJson());
        // Every app blacklisted: the round ends (its length is reported), the list is cleared.
        corner.addBlackApp("app.b", "1");
        corner.addBlackApp("app.c", "1");
        // Clearing the log makes get(0) the first Analytics event written by this selection.
        ShadowLog.clear();
        assertEquals("abc", select(corner));
        assertEquals("", corner.getBlackListJson());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("sendEventWithValue [AD_ROUND_DURATION_4, "));
    }
}
