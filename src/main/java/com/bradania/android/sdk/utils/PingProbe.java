/*
 * Runs the system ping command for one host and turns its text output into a PingResult. Output is
 * read line by line and matched against three patterns: a per-reply round-trip time, the summary
 * packet counts, and the min/avg/max/mdev summary. A failure while starting, reading, parsing or
 * waiting is logged through EDebug, and whatever was parsed up to that point is returned. The
 * process is destroyed in every case.
 */
package com.bradania.android.sdk.utils;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pings a host with the system ping command. */
public final class PingProbe {

    /**
     * A per-reply line such as "... time=23.4 ms" yields 23.4, which is appended to result.array.
     */
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)");
    /**
     * The optional "packets " group accepts both "3 packets transmitted, 2 received" and "3
     * packets transmitted, 2 packets received".
     */
    private static final Pattern COUNTS = Pattern.compile("(\\d+) packets transmitted, (\\d+) (packets )?received");
    /**
     * Matches a summary such as "= 10.1/12.0/14.2/1.5 ms"; the four groups are read in order as
     * min, avg, max and mdev.
     */
    private static final Pattern RTT = Pattern.compile("= ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+) ms");

    private PingProbe() {
    }

    /**
     * Sends count echo requests, intervalSec apart (0.2 s at the least), each waiting up to
     * timeoutSec for its reply. Values the output does not give stay -1.
     */
    public static PingResult ping(String host, int count, int timeoutSec, double intervalSec) {
        PingResult result = new PingResult();
        Process process = null;
        try {
            // Locale.US keeps the interval's decimal point, so it is never written as a comma. The
            // interval is floored at 0.2 and printed with one decimal, so 0.1 is sent as "0.2" and
            // 1 as "1.0".
            String command = String.format(Locale.US, "ping -n -c %d -W %d -i %.1f %s",
                    count, timeoutSec, Math.max(intervalSec, 0.2), host);
            process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The checks run in order, and a line that matches TIME skips the other two. Each line
            // therefore feeds at most one kind of field.
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher m = TIME.matcher(line);
                if (m.find()) {
                    result.array.add(Float.parseFloat(m.group(1)));
                    continue;
                }
                m = COUNTS.matcher(line);
                if (m.find()) {
                    result.packetsTransmitted = Integer.parseInt(m.group(1));
                    result.packetsReceived = Integer.parseInt(m.group(2));
                    continue;
                }
                m = RTT.matcher(line);
                if (m.find()) {
                    result.min = Float.parseFloat(m.group(1));
                    result.avg = Float.parseFloat(m.group(2));
                    result.max = Float.parseFloat(m.group(3));
                    result.mdev = Float.parseFloat(m.group(4));
                }
            }
            // This runs only after stdout reaches end of stream. The exit code is ignored, so the
            // result depends on the parsed output alone.
            process.waitFor();
        } catch (Exception e) {
            // An exception leaves every field that was not yet parsed at its PingResult default.
            EDebug.l(e);
        } finally {
            if (process != null) {
                // This also runs when reading failed, so no ping process outlives the call.
                process.destroy();
            }
        }
        return result;
    }
}
