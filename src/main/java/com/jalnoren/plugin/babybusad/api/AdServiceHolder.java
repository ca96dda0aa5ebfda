/*
 * Lazily builds two shared AdService proxies, one from the ad Retrofit instance and one from the
 * promo one, with double-checked locking on the class so each is created at most once across
 * threads.
 */
package com.jalnoren.plugin.babybusad.api;

import com.jalnoren.utils.network.RetrofitManager;

/**
 * Description :广告请求接口Holder
 */
public class AdServiceHolder {


    /**
     * volatile is needed for the double-checked locking, so no thread can see a non-null reference
     * before the proxy is fully published.
     */
    private static volatile AdService adService;
    private static volatile AdService promoService;

    public static AdService getAdService() {
        if (adService == null) {
            synchronized (AdServiceHolder.class) {
                if (adService == null) {
                    adService = RetrofitManager.getAdRetrofit().create(AdService.class);
                }
            }
        }
        return adService;
    }

    public static AdService getPromoService() {
        if (promoService == null) {
            synchronized (AdServiceHolder.class) {
                if (promoService == null) {
                    promoService = RetrofitManager.getPromoRetrofit()
                            .create(AdService.class);
                }
            }
        }
        return promoService;
    }
}
