/*
 * Decides at app start whether ad loading can begin at once or must wait for a token request to
 * finish. Both paths lead into one guarded load.
 */
package com.jalnoren.plugin.babybusad;

import com.jalnoren.managers.TokenManager;
import com.jalnoren.plugin.babybusad.manager.AdShowManager;

/**
 * The ad plugin: its start, and the folders of its files when they are written to the SD card
 * (relative to the SD root, like the internal "/bbdata/", "/v4bbgg/" and "/v4bbzmt/").
 */
public class PluginJalnorenAd {

    /** JSON packages. */
    public static final String JSON_FOLDER_PUB = "/bbdata/";
    /** Files of "ad" ads. */
    public static final String AD_FOLDER_PUB = "/v4bbgg/";
    /** Files of self ads. */
    public static final String SELFAD_FOLDER_PUB = "/v4bbzmt/";

    /**
     * Starts the ad plugin: loads the ads of every position from the server, once a token is held
     * (a fresh install asks for one first; if that fails, the loads fall back to the local files).
     * A failure is printed and does not stop the app.
     */
    public static void start() {
        // A valid stored token skips the request; otherwise the load is passed as the follow-up,
        // which TokenManager runs after success and failure alike.
        if (TokenManager.getInstance().isTokenValid()) {
            loadAllAds();
        } else {
            TokenManager.getInstance().refreshToken(new Runnable() {
                @Override
                public void run() {
                    loadAllAds();
                }
            });
        }
    }

    private static void loadAllAds() {
        // Catching here keeps an error in loading from propagating into App.onCreate or into the
        // token callback.
        try {
            AdShowManager.getInstance().loadAllAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
