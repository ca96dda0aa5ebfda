/*
 * Answers by exact, case-sensitive lookup in App's plugin list, so App.onCreate must have run and
 * names must match the manifest entries as written.
 */
package com.jalnoren.managers;

import com.jalnoren.app.App;

/**
 * Which plugins the app has ("ParentCenter", "VideoOl", "Alarm"): the list App holds, from the
 * manifest meta-data PLUGINS.
 */
public class Features {

    private static final Features instance = new Features();

    private Features() {
    }

    public static Features getInstance() {
        return instance;
    }

    public boolean hasPlugin(String name) {
        return App.get().plugins.contains(name);
    }
}
