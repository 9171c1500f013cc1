/*
 * Plain mutable record with public fields and no logic of its own.
 */
package com.bradania.android.sdk.latency.data;

/** One packet of a latency test: when it was sent and when its reply came (0: no reply). */
public class PacketSample {
    public long sendMillis;
    public long sendNanos;
    public long recvNanos;
    public short size;
}
