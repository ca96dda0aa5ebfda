/*
 * Registers a phone number through a Retrofit client built once per presenter against the sign-in
 * host, with Gson parsing. Its callback executor posts every callback to the main looper, so the
 * view and the toasts are touched on the UI thread. sendCode reports only failures, as toasts.
 * register shows loading first and ends with exactly one of registerSuccess or registerFail.
 */
package com.jalnoren.plugin.parentcenter.ui.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.plugin.parentcenter.ui.view.RegisterView;
import com.jalnoren.util.ToastUtils;
import com.jalnoren.utils.UrlUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Phone registration against the sign-in service (host from UrlUtils.getSignInHost): sends the
 * verification code, registers with it and reports the outcome to the view on the main thread.
 */
public class RegisterPresenter {

    private static final String TAG = "RegisterPresenter";

    /** The sign-in service's answer: status "1" on success, else "0" with the reason in info. */
    static class SignInResult {
        /**
         * Gson fills status and info by reflection, so they need no setters; a key missing from
         * the answer leaves its field null.
         */
        String status;
        String info;
    }

    interface SignInApi {
        @FormUrlEncoded
        @POST("api/user/send_code")
        Call<SignInResult> sendCode(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("api/user/register")
        Call<SignInResult> register(@Field("phone") String phone, @Field("device_id") String deviceId,
                                    @Field("platform") String platform, @Field("device_model") String deviceModel,
                                    @Field("password") String password, @Field("code") String code);
    }

    private final RegisterView view;
    private final SignInApi api;

    public RegisterPresenter(RegisterView view) {
        this.view = view;
        // This executor replaces Retrofit's default one; a Handler on the main looper runs each
        // command, so onResponse and onFailure run on the UI thread.
        api = new Retrofit.Builder()
                .baseUrl(UrlUtils.getSignInHost())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build()
                .create(SignInApi.class);
    }

    /** Asks the service to send a code to the phone; a refusal is shown as a toast. */
    public void sendCode(String phone) {
        api.sendCode(phone).enqueue(new Callback<SignInResult>() {
            @Override
            public void onResponse(Call<SignInResult> call, Response<SignInResult> response) {
                SignInResult result = response.body();
                // A non-2xx answer leaves response.body() null, which counts as a failure just
                // like any status other than "1". The server's info is shown when present,
                // otherwise the fixed message.
                if (result == null || !"1".equals(result.status)) {
                    ToastUtils.show(result == null || TextUtils.isEmpty(result.info) ? "验证码发送失败" : result.info);
                }
            }

            @Override
            public void onFailure(Call<SignInResult> call, Throwable t) {
                Log.w(TAG, "sendCode", t);
                ToastUtils.show("验证码发送失败");
            }
        });
    }

    /** Registers the phone; the view shows loading until registerSuccess or registerFail. */
    public void register(String phone, String deviceId, String platform, String deviceModel,
                         String password, String code) {
        // Loading is shown before the request is queued. Nothing here hides it, so it stays up
        // until the view handles registerSuccess or registerFail.
        view.showLoading("注册中");
        api.register(phone, deviceId, platform, deviceModel, password, code).enqueue(new Callback<SignInResult>() {
            @Override
            public void onResponse(Call<SignInResult> call, Response<SignInResult> response) {
                SignInResult result = response.body();
                if (result != null && "1".equals(result.status)) {
                    view.registerSuccess();
                } else {
                    // The server's info is passed on as sent, possibly empty; a null body gives a
                    // null message.
                    view.registerFail(result == null ? null : result.info);
                }
            }

            @Override
            public void onFailure(Call<SignInResult> call, Throwable t) {
                Log.w(TAG, "register", t);
                // Network and parse errors also end in registerFail(null), the same as a null
                // body, after the throwable is logged.
                view.registerFail(null);
            }
        });
    }
}
