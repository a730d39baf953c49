/*
 * Shared wait for the Robolectric tests: it alternates queued main-looper work with the check and
 * sleeps 20 ms between rounds so that network threads can finish.
 */
package com.cyritec.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper, where Volley posts its answers, until a condition holds (10 s at most). */
final class Await {

    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Runs only after a failed check, so a condition met in the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
