package com.jalnoren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    private static String inSeconds(long delta) {
        return "" + (System.currentTimeMillis() / 1000 + delta);
    }

    @Test
    public void timeRangesInRangeNotStartedAndExpired() {
        assertTrue(DateUtil.isInTimeRange(inSeconds(-60), inSeconds(60)));

        assertFalse(DateUtil.isInTimeRange(inSeconds(60), inSeconds(3600)));
        assertTrue(AdTypeUtils.isNotStarted(inSeconds(60)));

        assertFalse(DateUtil.isInTimeRange(inSeconds(-3600), inSeconds(-60)));
        assertFalse(AdTypeUtils.isNotStarted(inSeconds(-3600)));

        assertFalse(DateUtil.isInTimeRange("", inSeconds(60)));
        assertFalse(DateUtil.isInTimeRange(inSeconds(-60), "2030-01-01"));
        assertFalse(AdTypeUtils.isNotStarted(null));
    }

    @Test
    public void adTypeChecks() {
        assertTrue(AdTypeUtils.isAppAd("ad"));
        assertTrue(AdTypeUtils.isMediaAd("selfad"));
        assertTrue(AdTypeUtils.isThirdAd("thirdad"));
        assertTrue(AdTypeUtils.isIndependentAd("inde"));
        assertFalse(AdTypeUtils.isThirdAd("ad"));
        assertFalse(AdTypeUtils.isMediaAd("ad"));
        assertFalse(AdTypeUtils.isAppAd(null));
        assertEquals("视频链接", AdTypeUtils.getOpenTypeName("3"));
        assertEquals("", AdTypeUtils.getOpenTypeName("9"));
        assertEquals("3岁", AdTypeUtils.getAgeLabel("3"));
        assertEquals("", AdTypeUtils.getAgeLabel(""));
    }

    @Test
    public void dateAndNumberParsing() {
        assertTrue(DateUtil.getCurrentTime().matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d"));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(day == Calendar.SATURDAY || day == Calendar.SUNDAY, DateUtil.isWeekend());

        assertEquals(45, NumberUtil.parseIntOr(" 45 ", 20));
        assertEquals(20, NumberUtil.parseIntOr("abc", 20));
        assertEquals(20, NumberUtil.parseIntOr(null, 20));
        assertEquals(1700000000, NumberUtil.parseInt("1700000000"));
        assertEquals(0, NumberUtil.parseInt("1.5"));
        assertEquals(0, NumberUtil.parseInt(""));
    }
}
