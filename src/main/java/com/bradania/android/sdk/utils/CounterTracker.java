/*
 * Keeps a running count per name in one private preferences file: both record overloads pass the
 * constant's name() to increment, so Event and DebugCounters.Counter constants share that file,
 * and a constant's name is its key.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.Models.DebugCounters;

/** Counts SDK events and debug counters by name, in the SDK's counter preferences. */
public final class CounterTracker {

    public enum Event {
        LOG_C_SENT_RESULT_FROM_DB,
        LOG_C_BACKUP_RESULT,
        LOG_C_RUN_COMMAND_IN_PROGRESS,
        LOG_S_SENT_RESULT,
        LOG_S_BACKUP_RESULT,
        PASSIVE_SERVICE_START,
        PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME,
        PASSIVE_SERVICE_ON_DESTROY
    }

    private static final CounterTracker instance = new CounterTracker();

    private CounterTracker() {
    }

    public static CounterTracker getInstance() {
        return instance;
    }

    public void record(Context context, Event event) {
        increment(context, event.name());
    }

    public void record(Context context, DebugCounters.Counter counter) {
        increment(context, counter.name());
    }

    /**
     * Synchronized on the single instance so two threads recording the same name cannot read the
     * same old count and lose one; apply() updates the in-memory value at once, so the next
     * getLong sees it before the disk write ends. A name never seen starts from 0.
     */
    private synchronized void increment(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("bradania_sdk_counters", Context.MODE_PRIVATE);
        prefs.edit().putLong(name, prefs.getLong(name, 0) + 1).apply();
    }
}
