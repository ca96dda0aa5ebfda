/*
 * Immutable copy of the tapped row's id, img, url and postid, so the subscriber can act without
 * holding the row itself.
 */
package com.jalnoren.plugin.parentcenter.event;

/**
 * Posted on the default EventBus when a boon row of type "3" is tapped; the subscriber opens it.
 */
public class BoonClickEvent {

    public final String id;
    public final String img;
    public final String url;
    public final String postid;

    public BoonClickEvent(String id, String img, String url, String postid) {
        this.id = id;
        this.img = img;
        this.url = url;
        this.postid = postid;
    }
}
