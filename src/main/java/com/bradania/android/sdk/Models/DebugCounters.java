/*
 * A sent counter and a database counter exist for each of LOG_C and LOG_S.
 */
package com.bradania.android.sdk.Models;

/** Names of the debug counters kept by CounterTracker. */
public class DebugCounters {
    public enum Counter {
        SENT_LOG_C,
        DB_LOG_C,
        SENT_LOG_S,
        DB_LOG_S
    }
}
