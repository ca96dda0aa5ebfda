package com.jalnoren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnoren.managers.TokenManager;

import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (work from other threads posts back to it). */
public final class Await {

    private Await() {
    }

    /**
     * Lets App's start run out: the manifest's host (no server is there in a test) refuses it a
     * token, then each of the 11 positions that it loads (-998, the loads fall back to local files).
     */
    public static void appStart() {
        until(() -> TokenManager.getInstance().isTokenValid() || ShadowLog.getLogsForTag("Analytics").stream()
                .filter(log -> log.msg.contains("AD_MARK, -998")).count() == 11, 5000);
    }

    public static boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
