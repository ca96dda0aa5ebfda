/*
 * Every analytics call here passes through one private record method, which writes a single info
 * line under the tag Analytics with the event kind and the arguments in order. The class is an
 * eagerly built singleton with no state, so any thread can call it, and nothing is buffered or
 * sent anywhere else.
 */
package com.jalnoren.analytics;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the analytics service, which is not rebuilt here: every event method hands its
 * event id and values to one place that writes them to the log (tag "Analytics").
 */
public class AnalyticsManager {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final AnalyticsManager instance = new AnalyticsManager();

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void sendEvent(String eventId) {
        record("sendEvent", eventId);
    }

    public void sendEventWithValue(String eventId, String value) {
        record("sendEventWithValue", eventId, value);
    }

    public void reportEvent(String eventId) {
        record("reportEvent", eventId);
    }

    /**
     * The boolean is logged as true or false alongside the ids; nothing here acts on it.
     */
    public void reportEvent(String eventId, String adId, boolean once) {
        record("reportEvent", eventId, adId, once);
    }

    public void reportEventWithParam(String eventId, String param, String adId) {
        record("reportEventWithParam", eventId, param, adId);
    }

    public void reportAdEvent(String eventId, String label, String adId) {
        record("reportAdEvent", eventId, label, adId);
    }

    public void reportAdShow(String eventId, String adId) {
        record("reportAdShow", eventId, adId);
    }

    public void trackEvent(String eventId, String adId) {
        record("trackEvent", eventId, adId);
    }

    public void trackEvent(String eventId, String label, String adId, boolean once) {
        record("trackEvent", eventId, label, adId, once);
    }

    public void trackAdEvent(String eventId, String label, String adId) {
        record("trackAdEvent", eventId, label, adId);
    }

    public void trackClickEvent(String eventId, String appKey, String button, String extra) {
        record("trackClickEvent", eventId, appKey, button, extra);
    }

    public void trackStat(String eventId, String appKey, String extra) {
        record("trackStat", eventId, appKey, extra);
    }

    public void onEvent(String eventId, String from, String label) {
        record("onEvent", eventId, from, label);
    }

    public void onEvent(String eventId, String label, String id, boolean once) {
        record("onEvent", eventId, label, id, once);
    }

    public void onClickEvent(String eventId, String id) {
        record("onClickEvent", eventId, id);
    }

    /**
     * Arrays.toString prints the values comma separated in brackets, with null printed as null;
     * for example trackEvent("e1", "a2") logs "trackEvent [e1, a2]". Overloads share a kind, so
     * only the number of values tells them apart.
     */
    private void record(String kind, Object... values) {
        Log.i("Analytics", kind + " " + Arrays.toString(values));
    }
}
