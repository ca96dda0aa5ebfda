/*
 * Supplies the app key and secret for server requests and turns a Base64 server body back into
 * UTF-8 text; it reads App on each call, so App.onCreate must have run first.
 */
package com.jalnoren.api;

import android.util.Base64;

import com.jalnoren.app.App;

import java.nio.charset.StandardCharsets;

/**
 * The app's identity towards the promote server (app key and app secret, from the manifest
 * meta-data APP_KEY and APP_SECRET) and the reading of its answers. The server answers in
 * Base64 (the same encoding as TokenManager.encrypt) so that JSON travels form-safe.
 */
public class ApiSigner {

    private static final ApiSigner INSTANCE = new ApiSigner();

    public static ApiSigner getInstance() {
        return INSTANCE;
    }

    public String getAppKey() {
        return App.get().appKey;
    }

    public String getSecret() {
        // A missing APP_SECRET entry yields an empty string, never null.
        return App.get().metaData.getString("APP_SECRET", "");
    }

    /**
     * @param body the Base64 body of a promote server answer
     * @return the answer's JSON
     */
    public String decodeResponse(String body) {
        // A null body throws on trim, and malformed Base64 throws IllegalArgumentException;
        // TokenManager catches both.
        return new String(Base64.decode(body.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
