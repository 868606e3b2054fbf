package com.renlavel.ltcsmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's requests go to the stand-in server and back. */
final class Waits {
    private Waits() {}

    /** Runs the main looper until the condition holds, failing after fifteen seconds. */
    static void until(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time. A condition that already holds returns without running
        // the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            settle(100);
        }
    }

    /** Runs the main looper for about the given time, letting background work finish. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the paused looper by 50 ms, then sleeps 20 ms of real time so server
            // replies and other background threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        } while (System.currentTimeMillis() < end);
    }
}
