/*
 * Keeps the promote server's token and its expiry in a private preferences file and fetches a new
 * one in the background with the app key and secret. It also wraps request text together with the
 * stored token. PluginJalnorenAd checks isTokenValid at start; if that fails, it calls
 * refreshToken with the ad load as the follow-up, so the load runs after the token is stored or
 * the request has failed.
 */
package com.jalnoren.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoren.api.ApiSigner;
import com.jalnoren.app.App;
import com.jalnoren.plugin.babybusad.api.AdServiceHolder;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.UrlUtils;
import com.jalnoren.utils.net.ApiCallback;

import java.nio.charset.StandardCharsets;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The token that the promote server issues (see refreshToken), kept with its expiry in the app's
 * preferences, and the encoding of requests that carry it.
 */
public class TokenManager {

    private static final String TAG = "TokenManager";
    private static final String PREFS = "token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRE = "expire";
    private static final TokenManager INSTANCE = new TokenManager();

    public static TokenManager getInstance() {
        return INSTANCE;
    }

    /**
     * Encodes a request for the promote server: Base64 of {"token": ..., "payload": text}. This
     * is an encoding for transport, not a secret: the server reads the token and the payload.
     * Without a token the field is empty and the server answers "1007".
     */
    public String encrypt(String text) {
        JsonObject json = new JsonObject();
        // The token is read from preferences on each call, so the next encoding uses a token that
        // refreshToken has stored without any further step.
        json.addProperty("token", prefs().getString(KEY_TOKEN, ""));
        json.addProperty("payload", text);
        // NO_WRAP keeps the Base64 text on one line, without the line breaks that DEFAULT would
        // insert.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** True while a token is held and its expiry (as the server gave it) lies ahead. */
    public boolean isTokenValid() {
        SharedPreferences prefs = prefs();
        // Expiry is in seconds and is compared strictly with the current time in seconds: with
        // expire 1000, a check at second 999 passes and one at second 1000 fails. A missing expire
        // reads as 0 and always fails.
        return !TextUtils.isEmpty(prefs.getString(KEY_TOKEN, ""))
                && prefs.getLong(KEY_EXPIRE, 0) > System.currentTimeMillis() / 1000;
    }

    /**
     * Asks the promote server for a new token with the app key and secret, and keeps it. The
     * answer arrives later; until then the old token (if any) stays.
     */
    public void refreshToken() {
        refreshToken(null);
    }

    /** As refreshToken(), then runs next (if not null) once the answer or the failure has arrived. */
    public void refreshToken(Runnable next) {
        String url = UrlUtils.getPromoteHost() + "api.php/v4/token";
        ApiSigner signer = ApiSigner.getInstance();
        AdServiceHolder.getPromoService().requestToken(url, signer.getAppKey(), signer.getSecret())
                .enqueue(new ApiCallback<String>() {
                    @Override
                    protected void onSuccess(Call<String> call, Response<String> response) {
                        try {
                            JsonObject json = JsonParser.parseString(
                                    ApiSigner.getInstance().decodeResponse(response.body())).getAsJsonObject();
                            // status is compared as text, so a JSON number 1 and a string "1" both
                            // count as accepted.
                            if ("1".equals(json.get("status").getAsString())) {
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so next, run just below, already sees the new token.
                                prefs().edit()
                                        .putString(KEY_TOKEN, json.get("token").getAsString())
                                        .putLong(KEY_EXPIRE, json.get("expire").getAsLong())
                                        .apply();
                            } else {
                                LogUtil.logWithTag(TAG, "token refused: " + json);
                            }
                        } catch (RuntimeException e) {
                            // Reached for a null body, bad Base64, unparsable JSON or a missing
                            // field, all of which throw unchecked exceptions.
                            LogUtil.logWithTag(TAG, "token answer unreadable: " + e);
                        }
                        // next runs whether or not a token was stored; a caller that needs to know
                        // checks isTokenValid.
                        if (next != null) {
                            next.run();
                        }
                    }

                    @Override
                    protected void onError(String error) {
                        LogUtil.logWithTag(TAG, "token request failed: " + error);
                        if (next != null) {
                            next.run();
                        }
                    }
                });
    }

    private SharedPreferences prefs() {
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
