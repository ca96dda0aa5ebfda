/*
 * Lazily builds and caches one Retrofit per role. Each is created on its first request under the
 * class lock and reused afterwards, so its host is read from the meta-data only once.
 */
package com.jalnoren.utils.network;

import android.os.Handler;
import android.os.Looper;

import com.jalnoren.utils.UrlUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The Retrofit instances of the app. Bodies convert to String as they come, or from JSON by Gson;
 * callbacks run on the main thread.
 */
public class RetrofitManager {

    private static Retrofit adRetrofit;
    private static Retrofit promoRetrofit;
    private static Retrofit defaultRetrofit;

    /** For the ad server. */
    public static synchronized Retrofit getAdRetrofit() {
        if (adRetrofit == null) {
            adRetrofit = build(UrlUtils.getAdminHost());
        }
        return adRetrofit;
    }

    /** For the promote list server. */
    public static synchronized Retrofit getPromoRetrofit() {
        if (promoRetrofit == null) {
            promoRetrofit = build(UrlUtils.getPromoteHost());
        }
        return promoRetrofit;
    }

    /** For clients whose calls carry their full address (@Url). */
    public static synchronized Retrofit getInstance() {
        if (defaultRetrofit == null) {
            // Built separately from adRetrofit, though on the same admin host; a call given a full
            // @Url ignores the base.
            defaultRetrofit = build(UrlUtils.getAdminHost());
        }
        return defaultRetrofit;
    }

    private static Retrofit build(String baseUrl) {
        // Retrofit needs a base URL ending in "/", which UrlUtils.getHost supplies; an empty host
        // is not a URL, so baseUrl throws. Scalars is registered first, so String bodies stay
        // plain text before Gson would try to parse them.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }
}
