/*
 * Retrofit interface for the ad and promote servers; @Url on every method replaces the base
 * address, so callers pass complete URLs built from the UrlUtils hosts. With @FormUrlEncoded the
 * fields are sent as a form body, and a null @Field value is left out.
 */
package com.jalnoren.plugin.babybusad.api;

import com.jalnoren.plugin.babybusad.bean.ThirdPartyADBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The ad servers' API. Every call carries its full address.
 */
public interface AdService {

    /**
     * Asks for the JSON packages of one ad position.
     *
     * @param data the request, as TokenManager.encrypt encodes it
     * @return the raw body, which ApiSigner.decodeResponse reads
     */
    @FormUrlEncoded
    @POST
    Call<String> postRequest(@Url String url, @Field("data") String data,
                             @Field("appkey") String appKey, @Field("secret") String secret);

    /** Asks for a new token; the raw body is read by ApiSigner.decodeResponse. */
    @FormUrlEncoded
    @POST
    Call<String> requestToken(@Url String url, @Field("appkey") String appKey, @Field("secret") String secret);

    /**
     * Parsing into ThirdPartyADBean needs a JSON converter on the Retrofit instance, while the
     * String results need a scalars converter.
     */
    @GET
    Call<ThirdPartyADBean> fetchThirdAd(@Url String url);

    /** Calls a tracking URL (third-party show and click). */
    @GET
    Call<String> sendTrack(@Url String url);

    /** Reports an ad show to the ad server. */
    @FormUrlEncoded
    @POST
    Call<String> reportShow(@Url String url, @Field("type") int type,
                            @Field("name") String name, @Field("time") String time);
}
