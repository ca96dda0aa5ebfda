/*
 * Posted by AdVideoActivity with the id from its "Adid" extra, which is null if that extra was
 * absent.
 */
package com.jalnoren.plugin.parentcenter.event;

/**
 * Posted on the default EventBus when an ad's video has been played to the end.
 */
public class AdPlayedEvent {

    public final String adId;

    public AdPlayedEvent(String adId) {
        this.adId = adId;
    }
}
