/*
 * Fetches a stream's segments one after another and models a playout buffer in seconds. Each
 * segment adds segmentSec, each later fetch drains the buffer by its own duration, and a drain
 * beyond empty counts as a stall. Both public entry points share run and differ only in whether
 * pick chooses each bitrate. Any non-200 segment ends the test with just an error.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;

/**
 * Plays a stream as a player would: its segments are fetched in play order from
 * "url?bitrate=&lt;kbps&gt;&seconds=&lt;s&gt;&segment=&lt;n&gt;", playback starts once the first
 * segment is in, and a segment that takes longer to fetch than the buffered playtime stalls the
 * playback. The adaptive test picks each segment's bitrate from the throughput measured so far.
 */
public final class VideoTestRunner {

    private VideoTestRunner() {
    }

    public static String runVideoTest(Context context, String command) {
        return run(command, false);
    }

    public static String runAdaptiveVideoTest(Context context, String command) {
        return run(command, true);
    }

    private static String run(String command, boolean adaptive) {
        try {
            Map<String, String> args = CommandHandlers.args(command);
            String url = CommandHandlers.requiredArg(args, "url");
            int segments = CommandHandlers.intArg(args, "segments", 5);
            int segmentSec = CommandHandlers.intArg(args, "segmentSec", 2);
            // The ladder comes from bitrates, else from a single bitrate, else 1000; a non-numeric
            // entry throws and becomes the error result.
            String[] ladder = args.getOrDefault("bitrates", args.getOrDefault("bitrate", "1000")).split(",");
            int[] bitrates = new int[ladder.length];
            for (int i = 0; i < ladder.length; i++) {
                bitrates[i] = Integer.parseInt(ladder[i].trim());
            }
            // Ascending order is relied on: the non-adaptive test takes the last entry as the
            // highest, and pick starts from the first as the lowest.
            Arrays.sort(bitrates);

            long start = System.currentTimeMillis();
            long startupTime = -1, stallTime = 0, bytes = 0, fetchMs = 0, bitrateSum = 0;
            double bufferSec = 0, throughputKbps = 0;
            int stalls = 0;
            StringBuilder used = new StringBuilder();
            for (int i = 0; i < segments && !CommandHandlers.stopped; i++) {
                int bitrate = adaptive ? pick(bitrates, throughputKbps, i) : bitrates[bitrates.length - 1];
                String segmentUrl = url + (url.contains("?") ? "&" : "?") + "bitrate=" + bitrate + "&seconds=" + segmentSec + "&segment=" + i;
                CommandHandlers.HttpTiming t = CommandHandlers.http(segmentUrl, "GET", null, false);
                if (t.status != 200) {
                    return "|ERROR=HTTP " + t.status + " for segment " + i;
                }
                // The first segment only fills the buffer, and later ones are fetched while it
                // plays. With 2 s buffered and a 3 s fetch, one stall of 1000 ms is counted, and
                // the buffer restarts empty before this segment's 2 s are added.
                if (startupTime >= 0) {
                    double playedSec = t.totalMs / 1000.0;
                    if (playedSec > bufferSec) {
                        stalls++;
                        stallTime += Math.round((playedSec - bufferSec) * 1000);
                        bufferSec = 0;
                    } else {
                        bufferSec -= playedSec;
                    }
                }
                bufferSec += segmentSec;
                if (startupTime < 0) {
                    startupTime = System.currentTimeMillis() - start;
                }
                bytes += t.bytes;
                fetchMs += t.totalMs;
                // This is the throughput of this segment alone, in kilobits per second, and pick
                // uses only this latest value. The floor of 1 ms avoids dividing by zero.
                throughputKbps = t.bytes * 8.0 / Math.max(t.totalMs, 1);
                bitrateSum += bitrate;
                used.append(used.length() == 0 ? "" : ";").append(bitrate);
            }
            // Segments fetched before a stop are counted from the bitrate list, so the averages
            // cover only them.
            int fetched = used.length() == 0 ? 0 : used.toString().split(";").length;
            return "|StartupTime=" + startupTime + "|Stalls=" + stalls + "|StallTime=" + stallTime
                    + "|Segments=" + fetched + "|Bitrates=" + used + "|AvgBitrate=" + (fetched == 0 ? 0 : bitrateSum / fetched)
                    + "|Size=" + bytes + "|Throughput=" + (fetchMs > 0 ? bytes * 8 / fetchMs : 0);
        } catch (Exception e) {
            return CommandHandlers.error(e);
        }
    }

    /** The lowest bitrate first; then the highest one within 80% of the measured throughput. */
    private static int pick(int[] bitrates, double throughputKbps, int segment) {
        int choice = bitrates[0];
        if (segment == 0) {
            return choice;
        }
        // The ladder is ascending, so the last entry that fits wins. With 500,1000,3000 and 2000
        // kbps measured, the limit is 1600 and 1000 is picked; if none fits, the lowest stays.
        for (int bitrate : bitrates) {
            if (bitrate <= throughputKbps * 0.8) {
                choice = bitrate;
            }
        }
        return choice;
    }
}
