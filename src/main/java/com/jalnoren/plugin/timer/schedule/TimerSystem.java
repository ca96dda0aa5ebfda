/*
 * A singleton timer counts, once per second, how long playback is active and how long the sitting
 * timer has run, and starts rest periods and alarms when limits or configured clock times are
 * reached. Settings come from SpUtil preferences through loadSettings. start must run first: it
 * loads the settings, adds any persisted counters and posts the Ticker on its Handler. stop saves
 * both counters back to preferences and zeroes them, so the next start resumes from them. The rest
 * start is stored as epoch seconds under REST_START, and each tick checks it to tell whether a
 * rest period is running.
 */
package com.jalnoren.plugin.timer.schedule;

import android.os.Handler;

import com.jalnoren.app.App;
import com.jalnoren.managers.Features;
import com.jalnoren.manager.PlayStateManager;
import com.jalnoren.interop.bridge.ShowRestCall;
import com.jalnoren.interop.bridge.ShowAlarmCall;
import com.jalnoren.utils.SpUtil;
import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.AppStateUtil;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.NumberUtil;
import com.jalnoren.utils.LogUtil;

/**
 * Description : 中央定时系统，管理使用时间、休息倒计时和闹钟检测
 */
public class TimerSystem {

    /**
     * Divisor for the use limit and the sitting threshold. With 1, a use setting of 20 gives a
     * useLimit of 1200 ticks.
     */
    private int timeScale = 1;
    private int usedTime;
    private int sittingTime;
    private int useLimit;
    private int restDuration;
    private String alarmEnabled;
    private String restType;
    private String eveningTime;
    private String noonTime;
    private String morningTime;
    /**
     * Null while stopped. stop clears it and start recreates it.
     */
    private Ticker ticker;
    private String alarmMode;
    private String useTimeSetting;
    private String restTimeSetting;

    private static class InstanceHolder {
        private static final TimerSystem instance = new TimerSystem();
    }

    /**
     * The holder class is initialised on first access, so the instance is created lazily by class
     * loading.
     */
    public static TimerSystem getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Settings are not reloaded while refresh is blocked. The scale is reset only when normal
     * timing is on.
     */
    public void refresh() {
        if (!AppStateUtil.isTimerRefreshBlocked()) {
            if (App.get().normalTiming) {
                timeScale = 1;
            }
            loadSettings();
        }
    }

    /**
     * Settings load first so useLimit is current before ticking. Ticker.start clears pending
     * callbacks, so calling start again does not double the tick rate.
     */
    public void start() {
        loadSettings();
        accumulateUsage();
        if (ticker == null) {
            ticker = new Ticker();
        }
        ticker.start();
    }

    /**
     * The counters are persisted before zeroing and only while a ticker exists, so a second stop
     * changes nothing.
     */
    public void stop() {
        if (!AppStateUtil.isTimerStopBlocked()) {
            LogUtil.d("TimerSystem stopTime");
            if (ticker != null) {
                ticker.stop();
                ticker = null;
                saveUseTime("" + usedTime);
                usedTime = 0;
                saveSittingTime("" + sittingTime);
                sittingTime = 0;
            }
        }
    }

    /** Ticks once per second while the timer is running. */
    private class Ticker extends Handler implements Runnable {
        void start() {
            // Removing pending posts leaves at most one queued run.
            stop();
            post(this);
        }

        void stop() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void run() {
            // Rescheduling first makes the one-second interval count from the start of this tick.
            postDelayed(this, 1000);
            // A clock-time alarm takes priority, and usage is not counted during that second.
            if (isRestTriggered()) {
                ShowAlarmCall.call(restType);
            } else {
                if (PlayStateManager.get().isActive()) {
                    usedTime++;
                    // Active play during a rest period resets the counter and shows the rest
                    // screen again on each such tick.
                    if (isInRestPeriod()) {
                        resetUseTime();
                    } else if (isLimitReached()) {
                        // The stored start makes isInRestPeriod true on the following ticks.
                        saveRestStart();
                        resetUseTime();
                    } else if (checkAlarm()) {
                        resetSittingTime();
                    }
                }
            }
        }
    }

    public void loadSettings() {
        String timeSetting = SpUtil.instance.get("PC_TimeSetting", "0");
        if ("1".equals(timeSetting)) {
            loadWeekendTimes();
        } else {
            loadDailyTimes();
        }
        int maxUse = NumberUtil.parseIntOr(useTimeSetting, 20);
        // A rest setting of 3 gives a restDuration of 180 seconds.
        useLimit = (maxUse * 60) / timeScale;
        restDuration = NumberUtil.parseIntOr(restTimeSetting, 3) * 60;
        alarmMode = SpUtil.instance.get("PC_BabyAlarm", "0");
        // ":00" is appended because computeRestType compares these strings with
        // DateUtil.getCurrentTime, so an alarm matches only on that exact second.
        morningTime = SpUtil.instance.get("", "07:30") + ":00";
        eveningTime = SpUtil.instance.get("", "18:00") + ":00";
        noonTime = SpUtil.instance.get("", "13:00") + ":00";
        alarmEnabled = SpUtil.instance.get("", "1");
    }

    private void accumulateUsage() {
        String saved = SpUtil.instance.get("USE_TIME", "0");
        // The persisted value is added to the counter and then overwritten, so a later start does
        // not add it again.
        if (!"0".equals(saved)) {
            usedTime += NumberUtil.parseInt(saved);
            saveUseTime("");
        }
        String savedSitting = SpUtil.instance.get("Sitting_UseTime", "0");
        if (!"0".equals(savedSitting)) {
            sittingTime += NumberUtil.parseInt(savedSitting);
            saveSittingTime("0");
        }
    }

    private boolean isLimitReached() {
        // True on an explicit rest request or when the counter reaches the limit. For example, a
        // usedTime of 1200 against a limit of 1200 gives 0, which is true.
        return PlayStateManager.get().isRestRequested()
            || usedTime - useLimit >= 0;
    }

    /**
     * Overwrites the restType field, which the Ticker then passes to ShowAlarmCall. The times are
     * compared in the order morning, evening, noon.
     */
    public String computeRestType() {
        restType = "0";
        if ("1".equals(alarmMode)) {
            String currentTime = DateUtil.getCurrentTime();
            if (morningTime.equals(currentTime)) {
                restType = "1";
            } else if (eveningTime.equals(currentTime)) {
                restType = "2";
            } else if (noonTime.equals(currentTime)) {
                restType = "3";
            }
        }
        return restType;
    }

    private boolean checkAlarm() {
        alarmEnabled = ConfigUtil.getString("", "1");
        if ("1".equals(alarmEnabled) && Features.getInstance().hasPlugin("Alarm")) {
            // The counter advances only while the alarm is enabled and the Alarm plugin is
            // present.
            sittingTime++;
            // With timeScale 1, this triggers on the 1020th counted tick.
            if (1020 / timeScale <= sittingTime) {
                restType = "4";
                return true;
            }
        }
        return false;
    }

    public boolean isRestTriggered() {
        return !"0".equals(computeRestType());
    }

    private void loadDailyTimes() {
        useTimeSetting = SpUtil.instance.get("PC_Daily_UseTime", "20");
        restTimeSetting = SpUtil.instance.get("PC_Daily_RestTime", "3");
    }

    private void loadWeekendTimes() {
        if (DateUtil.isWeekend()) {
            useTimeSetting = SpUtil.instance.get("PC_PR_Weekend_UseTime", "45");
            restTimeSetting = SpUtil.instance.get("PC_PR_Weekend_RestTime", "30");
        } else {
            useTimeSetting = SpUtil.instance.get("", "15");
            restTimeSetting = SpUtil.instance.get("", "10");
        }
    }

    private void saveUseTime(String value) {
        SpUtil.instance.put("USE_TIME", value);
    }

    private void saveSittingTime(String value) {
        SpUtil.instance.put("Sitting_UseTime", value);
    }

    private boolean isInRestPeriod() {
        return calcRestRemaining() >= 0;
    }

    private void resetUseTime() {
        usedTime = 0;
        ShowRestCall.call();
    }

    private void resetSittingTime() {
        sittingTime = 0;
        ShowAlarmCall.call(restType);
    }

    /**
     * Returns the seconds left when now is in [start, start + duration), and -1 otherwise,
     * including when no start is stored. For example, start 1000, duration 180 and now 1100 return
     * 80.
     */
    private int calcRestRemaining() {
        String savedStart = SpUtil.instance.get("REST_START", "0");
        if (!"0".equals(savedStart)) {
            long restStart = Long.parseLong(savedStart);
            long now = System.currentTimeMillis() / 1000L;
            long restEnd = restStart + restDuration;
            if (now >= restStart && now < restEnd) {
                return (int) (restEnd - now);
            }
        }
        return -1;
    }

    public int getRestRemaining() {
        // Reloads settings so restDuration is current when called from outside the ticker.
        loadSettings();
        int remaining = calcRestRemaining();
        return remaining < 0 ? -1 : remaining;
    }

    public void fillUseTime() {
        // The next active tick raises usedTime past the limit, so isLimitReached starts a rest
        // unless a rest period is already running.
        usedTime = useLimit;
    }

    private void saveRestStart() {
        long now = System.currentTimeMillis() / 1000L;
        SpUtil.instance.put("REST_START", now + "");
    }
}
