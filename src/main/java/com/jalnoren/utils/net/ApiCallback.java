/*
 * Routes Retrofit's two callbacks into onSuccess or onError, so subclasses handle every kind of
 * failure through one formatted string.
 */
package com.jalnoren.utils.net;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback split into success (an HTTP 2xx answer) and one failure method. The
 * failure text always starts with a code and "_": the HTTP status for an error answer (for
 * example "404_Not Found"), or "-998" when no answer came (for example "-998_timeout").
 */
public abstract class ApiCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            // Example: an HTTP 500 with message "Internal Server Error" arrives as "500_Internal
            // Server Error"; an empty message leaves just "500_".
            onError(response.code() + "_" + response.message());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // A throwable without a message yields "-998_null" through string concatenation.
        onError("-998_" + t.getMessage());
    }

    protected abstract void onSuccess(Call<T> call, Response<T> response);

    protected abstract void onError(String error);
}
