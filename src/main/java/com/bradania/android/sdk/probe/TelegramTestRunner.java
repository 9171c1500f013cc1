/*
 * Tries a TCP connect to each host:port in turn and reports, per host, whether it connected and
 * how long it took, then the count of reachable hosts. Any failure of one host, including a
 * malformed entry, only marks that host unreachable.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;

import java.util.Map;

/** Whether the messenger's hosts ("hosts=host:port,...") take a TCP connection, and how fast. */
public final class TelegramTestRunner {

    private TelegramTestRunner() {
    }

    public static String run(Context context, String command) {
        try {
            Map<String, String> args = CommandHandlers.args(command);
            String[] hosts = CommandHandlers.requiredArg(args, "hosts").split(",");
            int timeout = CommandHandlers.intArg(args, "timeout", 5000);
            StringBuilder sb = new StringBuilder();
            int reachable = 0;
            for (int i = 0; i < hosts.length; i++) {
                String target = hosts[i].trim();
                int colon = target.lastIndexOf(':');
                sb.append("|Host").append(i).append('=').append(target);
                try {
                    // An entry without a colon gives colon -1, so substring throws and the host is
                    // counted as unreachable; a port that is not a number is handled the same way.
                    long ms = CommandHandlers.connectTime(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)), timeout);
                    sb.append("|Reachable").append(i).append("=1|ConnectTime").append(i).append('=').append(ms);
                    reachable++;
                } catch (Exception e) {
                    sb.append("|Reachable").append(i).append("=0");
                }
            }
            // For example "2/3" when two of three hosts connected.
            sb.append("|Reachable=").append(reachable).append('/').append(hosts.length);
            if (reachable == 0) {
                sb.append("|ERROR=No host reachable");
            }
            return sb.toString();
        } catch (Exception e) {
            return CommandHandlers.error(e);
        }
    }
}
