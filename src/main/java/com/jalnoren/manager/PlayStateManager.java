/*
 * Two flags shared between threads: active follows the app's foreground state, and a rest request
 * waits until something reads it.
 */
package com.jalnoren.manager;

/**
 * Description : 游戏状态：应用在前台游戏中（active），以及是否有人要求休息
 */
public class PlayStateManager {

    private static final PlayStateManager instance = new PlayStateManager();

    /**
     * volatile lets a write from one thread be seen by reads on other threads without locking.
     */
    private volatile boolean active;
    private volatile boolean restRequested;

    public static PlayStateManager get() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** A rest asked for (e.g. from the parent center) is answered once: reading it clears it. */
    public boolean isRestRequested() {
        // Copy first, then clear, so this caller sees the request and the next read returns false.
        boolean requested = restRequested;
        restRequested = false;
        return requested;
    }

    public void requestRest() {
        restRequested = true;
    }
}
