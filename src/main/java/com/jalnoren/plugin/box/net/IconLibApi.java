/*
 * Retrofit service that POSTs a form-encoded lang field to a URL given per call, parsed as
 * IconLibBean.
 */
package com.jalnoren.plugin.box.net;

import com.jalnoren.plugin.box.bean.IconLibBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface IconLibApi {


    @FormUrlEncoded
    @POST()
    Call<IconLibBean> fetchIconLib(@Url String url, @Field("lang") String lang);
}
