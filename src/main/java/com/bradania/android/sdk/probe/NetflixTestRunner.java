/*
 * Fetches each URL of the list in order with a plain GET and appends per-index keys to one
 * pipe-separated result, then totals over the URLs that answered 200. A failure of one URL is
 * reported under its index and does not end the loop. The loop ends early once
 * CommandHandlers.stopped is set.
 */
package com.bradania.android.sdk.probe;

import java.util.Map;

/**
 * Latency and download throughput against each of the CDN URLs given ("urls=a,b,..."), and over
 * all of them.
 */
public final class NetflixTestRunner {

    private NetflixTestRunner() {
    }

    public static String run(String command) {
        try {
            Map<String, String> args = CommandHandlers.args(command);
            String[] urls = CommandHandlers.requiredArg(args, "urls").split(",");
            StringBuilder sb = new StringBuilder();
            long bytes = 0, ms = 0, bestLatency = Long.MAX_VALUE;
            int ok = 0;
            for (int i = 0; i < urls.length && !CommandHandlers.stopped; i++) {
                String url = urls[i].trim();
                sb.append("|URL").append(i).append('=').append(url);
                try {
                    CommandHandlers.HttpTiming t = CommandHandlers.http(url, "GET", null, false);
                    if (t.status != 200) {
                        sb.append("|ERROR").append(i).append("=HTTP ").append(t.status);
                        // Non-200 answers are reported but left out of the totals and the ok
                        // count.
                        continue;
                    }
                    sb.append("|Latency").append(i).append('=').append(t.firstByteMs)
                            .append("|Throughput").append(i).append('=').append(t.throughputKbps());
                    bytes += t.bytes;
                    ms += t.downloadMs;
                    bestLatency = Math.min(bestLatency, t.firstByteMs);
                    ok++;
                } catch (Exception e) {
                    // The generic ERROR key gets the index, so one failed URL cannot read as the
                    // failure of the whole test.
                    sb.append(CommandHandlers.error(e).replace("|ERROR=", "|ERROR" + i + "="));
                }
            }
            if (ok == 0) {
                return sb.append("|ERROR=No CDN answered").toString();
            }
            // Bytes times 8 over milliseconds is kilobits per second: 1,000,000 bytes in 2000 ms
            // gives 4000.
            return sb.append("|Latency=").append(bestLatency).append("|Size=").append(bytes)
                    .append("|Throughput=").append(ms > 0 ? bytes * 8 / ms : bytes * 8).toString();
        } catch (Exception e) {
            return CommandHandlers.error(e);
        }
    }
}
