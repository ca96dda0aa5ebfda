/*
 * Parses decimal integers from text after trimming, with a fallback value for null or bad text.
 */
package com.jalnoren.utils;

/**
 * Numbers read from text.
 */
public class NumberUtil {

    /**
     * @return the number, or 0 when the text is no whole number
     */
    public static int parseInt(String text) {
        // 0 is also a valid result, so callers can't tell the text 0 from bad text.
        return parseIntOr(text, 0);
    }

    /**
     * @return the number, or defaultValue when the text is missing or no whole number
     */
    public static int parseIntOr(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Example: " 42 " gives 42, while "4.2", "" and a number beyond the int range give the
            // default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
