/*
 * Groups two nested interfaces: the callback a latency test fires when it ends, and the read-only
 * view of what it measured. The class itself cannot be created, so it only serves as their
 * namespace. Settings and counts in the result are boxed Integers, so as far as the types go any
 * of them may be null. Per-packet timings come as PacketSample objects and the router ping's lines
 * as a map sorted by key.
 */
package com.bradania.android.sdk.latency;

import com.bradania.android.sdk.latency.data.PacketSample;

import java.util.TreeMap;

/** The contracts between a latency test and its caller. */
public final class TestManager {

    private TestManager() {
    }

    public interface TestListener {
        void onTestFinished(boolean stopped);
    }

    /** What a finished latency test reports. */
    public interface TestResult {
        String getType();

        String getHost();

        long getStartTime();

        long getEndTime();

        Integer getTestDuration();

        Integer getTimeout();

        Integer getPayloadLength();

        Integer getSleep();

        Integer getInvalidCount();

        Integer getReconnectCount();

        Integer getErrorCount();

        Integer getDuplicateCount();

        /** Indexed by packet id. */
        PacketSample[] getSamples();

        Integer getOutOfOrderCount();

        /** The router ping's output lines, "millis|line", in the order read. */
        TreeMap<Integer, String> getPingResults();

        String getCity();
    }
}
