/*
 * Gson target for the promote-list answer. Callers branch on the status string, and data carries
 * the package entries when the status is "1".
 */
package com.jalnoren.plugin.babybusad.bean;

import java.util.List;

/**
 * The promote list answer: status "1" with the JSON packages, "0" when there is none, and
 * "1007"/"1008"/"1009" when the token is missing, unknown or expired.
 */
public class RequestJsonBean {

    private String status;
    private String info;
    private List<JsonInfoBean> data;

    public String getStatus() {
        return status;
    }

    public List<JsonInfoBean> getData() {
        return data;
    }
}
