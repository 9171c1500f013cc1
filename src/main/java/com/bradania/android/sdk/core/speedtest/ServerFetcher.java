/*
 * Fetches the server list from the URL the current config supplies, then pings each server and
 * picks the fastest. getBestServer chains the two and returns null whenever the list is missing,
 * unsuccessful or empty. Both the HTTP call and the pings run synchronously on the caller's
 * thread.
 */
package com.bradania.android.sdk.core.speedtest;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.PingProbe;

import java.util.List;

import retrofit2.Response;

/** The speed-test servers: the list the config points at, and the one closest by ping. */
public final class ServerFetcher {

    private ServerFetcher() {
    }

    /** The server list response, or null when the config gives no list URL or the call fails. */
    public static Response<List<Server>> fetchServers(Context context) {
        Config config = ConfigManager.getInstance(context).getConfig();
        // No config, or a config without a list URL, both give null here.
        String url = config == null ? null : config.getServersUrl(context);
        if (url == null) {
            EDebug.l("ServerFetcher::fetchServers: no servers url");
            return null;
        }
        try {
            // The response is returned even on an error status; getBestServer checks isSuccessful.
            return ApiClient.getInstance().service.getServers(url).execute();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * The server with the lowest average ping. Servers that do not answer come last, so a
     * non-empty list always gives a server.
     */
    public static Server selectServer(Context context, List<Server> servers) {
        Server best = null;
        float bestPing = Float.MAX_VALUE;
        for (Server server : servers) {
            PingResult ping = PingProbe.ping(server.Domain, 3, 2, 0.2);
            // A negative average marks a failed ping and is ranked as Float.MAX_VALUE: with
            // averages 40, -1 and 25, the third server wins.
            float avg = ping.avg >= 0 ? ping.avg : Float.MAX_VALUE;
            // best == null takes the first server even at MAX_VALUE, so if every ping fails the
            // first server is chosen; the strict test keeps the earlier server on a tie.
            if (best == null || avg < bestPing) {
                best = server;
                bestPing = avg;
            }
        }
        // Null only for an empty list.
        return best;
    }

    public static Server getBestServer(Context context) {
        Response<List<Server>> response = fetchServers(context);
        // An error status, null body or empty list returns null before any ping, so selectServer
        // never gets an empty list from here.
        if (response == null || !response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
            return null;
        }
        return selectServer(context, response.body());
    }
}
