/*
 * One entry of a ShowComBean list, pairing an ad id with its count. The count is a string, so
 * adding to it means parsing it and writing the result back as a string.
 */
package com.jalnoren.plugin.babybusad.bean;

/**
 * How many times one ad has been shown (time is the count as a decimal string).
 */
public class ShowTimeBean {

    private String id;
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
