/*
 * Holder for the per-ad show counts of the three ad kinds. Each list is read and replaced whole
 * through its getter and setter, and the whole object round-trips through one JSON string. A list
 * that is never set stays null.
 */
package com.jalnoren.plugin.babybusad.bean;

import java.util.List;

/**
 * The show counts of the startup, shutdown and corner (welcomere) ads, saved as one JSON string.
 */
public class ShowComBean {

    private List<ShowTimeBean> startup;
    private List<ShowTimeBean> shutdown;
    private List<ShowTimeBean> welcomere;

    public List<ShowTimeBean> getStartup() {
        return startup;
    }

    public void setStartup(List<ShowTimeBean> startup) {
        this.startup = startup;
    }

    public List<ShowTimeBean> getShutdown() {
        return shutdown;
    }

    public void setShutdown(List<ShowTimeBean> shutdown) {
        this.shutdown = shutdown;
    }

    public List<ShowTimeBean> getWelcomere() {
        return welcomere;
    }

    public void setWelcomere(List<ShowTimeBean> welcomere) {
        this.welcomere = welcomere;
    }
}
