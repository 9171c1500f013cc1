/*
 * Adds up milliseconds per name across runs in SharedPreferences, while the start times live only
 * in memory, so a timer still running when the process ends is lost. Both methods share the
 * instance lock.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/** Adds up, per name, the time between startTimer and stopTimer, in the SDK's stats preferences. */
public final class StatsCollector {

    private static final StatsCollector instance = new StatsCollector();
    private final HashMap<String, Long> started = new HashMap<>();

    private StatsCollector() {
    }

    public static StatsCollector getInstance() {
        return instance;
    }

    public synchronized void startTimer(String name) {
        started.put(name, System.currentTimeMillis());
    }

    /** A timer that was not started adds nothing. */
    public synchronized void stopTimer(Context context, String name) {
        Long start = started.remove(name);
        if (start == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("bradania_sdk_stats", Context.MODE_PRIVATE);
        // With 2000 stored and a stop 3000 ms after the start, 5000 is written. A second
        // startTimer before the stop restarts the timer from then.
        prefs.edit().putLong(name, prefs.getLong(name, 0) + System.currentTimeMillis() - start).apply();
    }
}
