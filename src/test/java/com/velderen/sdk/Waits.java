/*
 * Polls from the test thread and returns without error once the 10 s run out, so await can then
 * hand back null.
 */
package com.velderen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock too, until a callback has come (10 s at most). */
public final class Waits {
    private Waits() {
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper's clock so delayed posts fire; the sleep
            // leaves real time to network threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    public static <T> T await(AtomicReference<T> value) throws InterruptedException {
        until(() -> value.get() != null);
        return value.get();
    }
}
