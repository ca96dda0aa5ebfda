/*
 * Sends one show report per call to the admin server and only logs the outcome, so a failed report
 * is neither retried nor passed back to the caller.
 */
package com.jalnoren.helper.ad;


import com.jalnoren.plugin.babybusad.api.AdServiceHolder;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.UrlUtils;
import com.jalnoren.utils.net.ApiCallback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Show reports to the ad server.
 */
public class SpUtils {

    private static final String TAG = "SpUtils";

    /**
     * Reports one ad show; the result is only logged.
     *
     * @param type the show type (1 startup, 4 popup)
     * @param name what was shown, as the loader names it
     * @param time the ad package time
     */
    public static void report(int type, String name, String time) {
        // The path is appended directly, so the admin host must end with a slash.
        String url = UrlUtils.getAdminHost() + "api/ad/report";
        // enqueue runs the request in the background, so report returns before the answer arrives.
        AdServiceHolder.getAdService().reportShow(url, type, name, time).enqueue(new ApiCallback<String>() {
            @Override
            protected void onSuccess(Call<String> call, Response<String> response) {
                LogUtil.logWithTag(TAG, "report done: " + response.body());
            }

            @Override
            protected void onError(String error) {
                LogUtil.logWithTag(TAG, "report failed: " + error);
            }
        });
    }
}
