/*
 * Parses ad time bounds as whole Unix seconds and compares them with the current time. The
 * package-private parseSeconds and nowSeconds are also used by AdTypeUtils. The other methods use
 * the device clock and default time zone.
 */
package com.jalnoren.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times. Ad time ranges are Unix times in seconds, as decimal strings.
 */
public class DateUtil {

    /**
     * @return whether now lies within start and end (both included); a missing or malformed time
     * gives false
     */
    public static boolean isInTimeRange(String startTime, String endTime) {
        long start = parseSeconds(startTime);
        long end = parseSeconds(endTime);
        // Example: start 100, end 200 and now 150 give true. An end before its start gives false
        // for every now.
        if (start < 0 || end < 0) {
            return false;
        }
        long now = nowSeconds();
        return start <= now && now <= end;
    }

    /**
     * @return the time of day, as "HH:mm:ss"
     */
    public static String getCurrentTime() {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean isWeekend() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    static long nowSeconds() {
        // Integer division drops the milliseconds, so a bound equal to the current second counts
        // as reached.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @return the seconds, or -1 when the text is no time
     */
    static long parseSeconds(String time) {
        if (time == null) {
            return -1;
        }
        try {
            long seconds = Long.parseLong(time.trim());
            // A negative number counts as no time, so -1 can mark failure without clashing with a
            // valid value.
            return seconds < 0 ? -1 : seconds;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
