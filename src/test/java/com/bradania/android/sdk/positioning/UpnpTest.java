/*
 * Runs UPnP router discovery and the router's traffic counters against local stub servers on a
 * simulated Wi-Fi connection. UpnpDiscovery and UpnpStats both run as threads that are started and
 * joined before their results are read. Stats come back through a callback as integer-keyed
 * values, which requestStats collects into a map. Key 100 grows with received bytes, key 200 with
 * sent bytes, and key 300 holds an error message when no router answers.
 */
package com.bradania.android.sdk.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class UpnpTest {

    private final Context context = TestHost.app();
    private StubServers stub;

    @Before
    public void setUp() throws Exception {
        // Points the SDK at the stub servers, which also act as the router that answers discovery
        // and serves the downloads and uploads.
        stub = TestHost.useStub();
        // Wi-Fi is required, since off Wi-Fi a stats request returns nothing.
        TestHost.connectWifi();
    }

    /**
     * The map is read as soon as requestStats returns, so this relies on every callback having
     * fired by then.
     */
    private Map<Integer, Object> requestStats(UpnpStats stats) {
        Map<Integer, Object> results = new HashMap<>();
        stats.setCallback(results::put);
        stats.requestStats();
        return results;
    }

    @Test
    public void discoveryFindsTheRouterWithItsNames() throws Exception {
        UpnpDiscovery discovery = new UpnpDiscovery(context);
        discovery.start();
        // Joining waits for discovery to finish, so the device lookup below sees everything it
        // found.
        discovery.join();
        UPnPDevice router = discovery.getDeviceForHost(context);
        // The discovery log is the failure message, so a missing router shows what discovery saw.
        assertNotNull(discovery.getLog(), router);
        assertEquals("Stub Router", router.getFriendlyName());
        assertEquals("StubGateway", router.getModelName());
        assertEquals("1.0", router.getModelNumber());
        assertEquals("Stub Works", router.getManufacturer());
    }

    private static long grown(Map<Integer, Object> before, Map<Integer, Object> after, int key) {
        // Counter values may arrive as any object type, so both are parsed from their string form.
        // For example, 1200000 after and 1000000 before gives 200000.
        return Long.parseLong(after.get(key).toString()) - Long.parseLong(before.get(key).toString());
    }

    @Test
    public void statsCountADownloadAsReceivedAndAnUploadAsSent() throws Exception {
        UpnpStats stats = new UpnpStats(context, null);
        stats.start();
        stats.join();
        // Initialisation must have finished by the time the thread is joined, or the stats
        // requests below would have no router to ask.
        assertTrue(stats.isInitFinished());
        Map<Integer, Object> before = requestStats(stats);
        // Key 300 holds the error text, so it must be absent when the router answered.
        assertNull(before.get(300));
        try (InputStream in = new URL(stub.httpUrl() + "/download?size=200000").openStream()) {
            while (in.read(new byte[8192]) != -1) {
                // moving bytes through the router
            }
        }
        Map<Integer, Object> after = requestStats(stats);
        // Downloading 200000 bytes must raise the received counter by at least that much. The sent
        // counter rises only by request overhead, kept under 20000 bytes.
        assertTrue(grown(before, after, 100) >= 200000);
        assertTrue(grown(before, after, 200) < 20000);

        HttpURLConnection upload = (HttpURLConnection) new URL(stub.httpUrl() + "/upload").openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(new byte[200000]);
        }
        assertEquals(200, upload.getResponseCode());
        Map<Integer, Object> uploaded = requestStats(stats);
        // The upload mirrors the download: at least 200000 bytes more sent and under 20000 more
        // received.
        assertTrue(grown(after, uploaded, 200) >= 200000);
        assertTrue(grown(after, uploaded, 100) < 20000);
    }

    @Test
    public void noRouterAnsweringIsAnErrorAndOffWifiNothing() throws Exception {
        TestHost.setting("SSDP_ADDRESS", "127.0.0.2");
        UpnpStats stats = new UpnpStats(context, null);
        stats.start();
        stats.join();
        Map<Integer, Object> results = requestStats(stats);
        // When no router answers, the only result is the error under key 300.
        assertEquals(1, results.size());
        assertTrue(results.get(300).toString().contains("No router"));

        TestHost.connectMobile();
        // Once off Wi-Fi, the same stats object reports nothing at all, not even the error.
        assertTrue(requestStats(stats).isEmpty());
    }
}
