/*
 * The host writes these flags and the timer code reads them. volatile makes a write on one thread
 * visible to readers on other threads without a lock.
 */
package com.jalnoren.utils;

/**
 * Description : 应用状态：宿主（游戏引擎）可暂时阻止定时系统的刷新与停止
 */
public class AppStateUtil {

    /** Set by the host while the timer settings must not be reloaded. */
    public static volatile boolean timerRefreshBlocked;
    /** Set by the host while leaving the foreground must not stop the timer. */
    public static volatile boolean timerStopBlocked;

    public static boolean isTimerRefreshBlocked() {
        return timerRefreshBlocked;
    }

    public static boolean isTimerStopBlocked() {
        return timerStopBlocked;
    }
}
