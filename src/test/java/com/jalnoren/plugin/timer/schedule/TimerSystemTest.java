package com.jalnoren.plugin.timer.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalnoren.app.App;
import com.jalnoren.interop.bridge.ShowAlarmCall;
import com.jalnoren.interop.bridge.ShowRestCall;
import com.jalnoren.manager.PlayStateManager;
import com.jalnoren.utils.DateUtil;
import com.jalnoren.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The play timer, its ticker on the main looper advanced a second at a time. */
@RunWith(RobolectricTestRunner.class)
public class TimerSystemTest {

    private final TimerSystem timer = TimerSystem.getInstance();
    private final SpUtil sp = SpUtil.instance;

    /** The timer is a singleton that may still run from another test: stop it and drop what it saved. */
    @Before
    public void stopTimer() {
        timer.stop();
        sp.put("USE_TIME", "0");
        sp.put("Sitting_UseTime", "0");
        PlayStateManager.get().setActive(true);
    }

    @After
    public void tearDown() {
        timer.stop();
    }

    /** Starts the timer; its first tick (one second of use) runs at once. */
    private void startTimer() {
        timer.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int shown(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void foregroundCountsActiveSecondsAndStopSavesThemForTheNextStart() {
        PlayStateManager.get().setActive(false);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(PlayStateManager.get().isActive());
        tick(4);
        PlayStateManager.get().setActive(false);
        tick(3);
        PlayStateManager.get().setActive(true);
        tick(2);
        activity.pause().stop();
        assertFalse(PlayStateManager.get().isActive());
        assertEquals("7", sp.get("USE_TIME", null));
        assertEquals("7", sp.get("Sitting_UseTime", null));

        tick(5);
        activity.restart();
        tick(2);
        activity.stop();
        assertEquals("10", sp.get("USE_TIME", null));
        assertEquals("10", sp.get("Sitting_UseTime", null));
    }

    @Test
    public void restStartsAtTheDailyOrWeekendLimit() {
        sp.put("PC_Daily_UseTime", "1");
        assertEquals(60, secondsUntilRest());

        sp.put("PC_TimeSetting", "1");
        sp.put("PC_PR_Weekend_UseTime", "2");
        assertEquals(DateUtil.isWeekend() ? 120 : 15 * 60, secondsUntilRest());
    }

    /** Runs a new start until REST_START is saved; checks it is now and the rest screen was shown. */
    private int secondsUntilRest() {
        timer.stop();
        sp.put("REST_START", "0");
        int restShown = shown(ShowRestCall.TAG);
        startTimer();
        int seconds = 1;
        while ("0".equals(sp.get("REST_START", "0")) && seconds < 2000) {
            assertEquals(restShown, shown(ShowRestCall.TAG));
            tick(1);
            seconds++;
        }
        long restStart = Long.parseLong(sp.get("REST_START", "0"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - restStart) <= 1);
        assertEquals(restShown + 1, shown(ShowRestCall.TAG));
        return seconds;
    }

    @Test
    public void restAskedForStartsAtOnceCountsDownAndEnds() {
        sp.put("PC_Daily_RestTime", "2");
        assertEquals(-1, timer.getRestRemaining());
        startTimer();
        PlayStateManager.get().requestRest();
        tick(1);
        long start = Long.parseLong(sp.get("REST_START", "0"));
        int remaining = timer.getRestRemaining();
        assertTrue(remaining + "", remaining <= 120 && remaining >= 119);

        // while resting the rest screen is shown each active second and use time does not grow
        int restShown = shown(ShowRestCall.TAG);
        tick(3);
        assertEquals(restShown + 3, shown(ShowRestCall.TAG));

        sp.put("REST_START", "" + (start - 100));   // 100 seconds later
        assertEquals(remaining - 100, timer.getRestRemaining(), 1);
        sp.put("REST_START", "" + (start - 120));   // the rest is over
        assertEquals(-1, timer.getRestRemaining());
        tick(2);
        timer.stop();
        assertEquals("2", sp.get("USE_TIME", null));
        assertEquals(start - 120, Long.parseLong(sp.get("REST_START", "0")));
    }

    @Test
    public void sittingAlarmAfter1020ActiveSecondsOnlyWithTheAlarmPlugin() {
        sp.put("PC_Daily_UseTime", "60");
        startTimer();
        tick(1018);
        assertEquals(0, shown(ShowAlarmCall.TAG));
        tick(1);
        assertEquals(1, shown(ShowAlarmCall.TAG));
        assertEquals("show alarm 4", ShadowLog.getLogsForTag(ShowAlarmCall.TAG).get(0).msg);
        timer.stop();
        assertEquals("0", sp.get("Sitting_UseTime", null));

        App.get().plugins.remove("Alarm");
        startTimer();
        tick(1100);
        assertEquals(1, shown(ShowAlarmCall.TAG));
    }

    @Test
    public void refreshReloadsTheLimitAndFillUseTimeReachesIt() {
        startTimer();
        sp.put("PC_Daily_UseTime", "1");
        tick(69);
        assertEquals("0", sp.get("REST_START", "0"));
        timer.refresh();
        tick(1);
        assertNotEquals("0", sp.get("REST_START", "0"));

        sp.put("REST_START", "0");
        sp.put("PC_Daily_UseTime", "20");
        timer.refresh();
        timer.fillUseTime();
        tick(1);
        assertNotEquals("0", sp.get("REST_START", "0"));
    }
}
