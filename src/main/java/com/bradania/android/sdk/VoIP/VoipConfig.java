/*
 * Plain mutable settings with defaults; host has no default and must be set.
 */
package com.bradania.android.sdk.VoIP;

/** Settings of the VoIP probe: an RTP-like UDP stream to a reflector and back. */
public class VoipConfig {

    public static class Options {
        public String host;
        public int port = 2112;
        /** Packets in the stream; at 20 ms apart, 250 packets are 5 s of speech. */
        public int packets = 250;
        public int intervalMs = 20;
        /**
         * At the defaults, 160 bytes every 20 ms is 8000 payload bytes a second.
         */
        public int payloadSize = 160;
        /** A gap between two arrivals longer than this counts as a stall. */
        public int stallThresholdMs = 100;
    }
}
