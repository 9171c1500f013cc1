/*
 * Runs probe command requests through ProbeCommandsManager against stub servers and checks both
 * the returned results and what gets sent to the logc collector. The static request and run
 * helpers are package-visible so ContentCommandsTest builds and runs its requests the same way.
 * run executes a request on a separate thread and waits for it, and its result is null when the
 * manager declines the request. The tests also cover the low-bandwidth mode, a time budget that
 * cancels the rest, roaming rules, failing hosts, and a backup-and-resend path for sends that
 * fail.
 */
package com.bradania.android.sdk.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.TestHost;
import com.bradania.android.sdk.utils.ConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ProbeCommandsTest {

    private final Context context = TestHost.app();
    private StubServers stub;

    /**
     * Every request is named "test" and marked on-demand. Only when toLogC is true does it also
     * get the "logc" destination, which makes the manager send its result to the collector.
     */
    static CommandRequest request(String commands, boolean toLogC) {
        CommandRequest request = new CommandRequest();
        request.name = "test";
        request.commands = commands;
        request.onDemand = true;
        if (toLogC) {
            request.destinations.add("logc");
        }
        return request;
    }

    /** Runs the request off the main thread, as the SDK's workers do. */
    static String run(Context context, CommandRequest request) throws Exception {
        // An AtomicReference hands the result from the worker thread back. If runCommand returns
        // null, so does run.
        AtomicReference<String> result = new AtomicReference<>();
        Thread t = new Thread(() -> result.set(ProbeCommandsManager.runCommand(context, request)));
        t.start();
        // Fails the test if the run has not finished within 120 s, instead of letting it hang.
        assertTrue(TestHost.waitFor(() -> !t.isAlive(), 120000));
        return result.get();
    }


    @Before
    public void setUp() throws Exception {
        stub = TestHost.useStub();
        TestHost.connectMobile();
        // The saved location is the one a sent result must carry, checked later as latitude 41.9.
        ConfigManager.getInstance(context).saveLocation(TestHost.fix("gps", 41.9, 12.5, 8));
    }

    @Test
    public void requestRunsEachCommandAndSendsTheResultToLogCBeforeAnyConfigIsStored() throws Exception {
        // Clearing the config shows that a run and its send to logC do not depend on a stored
        // config.
        ConfigManager.getInstance(context).setConfigJson(null);
        // The collector's size before the run marks where to start looking for this run's entry.
        int sentBefore = stub.logc.size();
        CommandRequest request = request("<CMD>PING|host=127.0.0.1|count=3|interval=0.2<CMD>DN2IP|host=localhost"
                + "<CMD>TCPCONNECT|host=127.0.0.1|port=" + stub.httpPort()
                + "<CMD>TWAMP|host=127.0.0.1|port=" + StubServers.UDP_PORT + "|packetCount=5|interval=20"
                + "<CMD>TRACERT|host=127.0.0.1", true);
        String result = run(context, request);

        String[] parts = result.split("<CMD>");
        assertEquals(result, 5, parts.length);
        // Three pings to loopback at 0.2 s intervals must all come back, with no loss.
        assertTrue(parts[0], parts[0].startsWith("|Host=127.0.0.1|Sent=3|Received=3|PacketLoss=0"));
        assertTrue(parts[1], parts[1].contains("|IP=127.0.0.1"));
        assertTrue(parts[2], parts[2].matches("\\|Host=127.0.0.1\\|Port=\\d+\\|ConnectTime=\\d+"));
        assertTrue(parts[3], parts[3].startsWith("|PacketsSend=5|PacketLoss=0.0"));
        // Tracing to loopback must end after a single hop, the host itself, followed by its time.
        assertTrue(parts[4], parts[4].matches("\\|Host=127.0.0.1\\|Hop1=127.0.0.1;[0-9.]+\\|Hops=1"));
        assertFalse(result.contains("ERROR"));

        // Waits up to 10 s for an entry after the baseline whose CommandResult equals the returned
        // result exactly.
        JSONObject sent = TestHost.sent(stub.logc, sentBefore, json -> result.equals(json.optString("CommandResult")), 10000);
        assertNotNull(sent);
        assertEquals(request.commands, sent.getString("CommandName"));
        assertEquals(context.getPackageName(), sent.getString("PackageName"));
        assertEquals(41.9, sent.getJSONObject("Location").getDouble("Latitude"), 1e-9);
        assertEquals(ConfigManager.getInstance(context).getUniqueId(), sent.getString("UniqueID"));
    }

    @Test
    public void twampWithASingleReplyReportsNoJitter() throws Exception {
        String result = run(context, request("<CMD>TWAMP|host=127.0.0.1|port=" + StubServers.UDP_PORT + "|packetCount=1|interval=20", false));
        // A single reply gives no interval to vary over, so the jitter reported must be 0.
        assertTrue(result, result.startsWith("|PacketsSend=1|PacketLoss=0.0") && result.contains("|Jitter=0|"));
    }

    @Test
    public void lowBandwidthModeRunsOnlyTheLightCommands() throws Exception {
        TestHost.setting("LOW_BANDWIDTH_MODE", true);
        String result = run(context, request("<CMD>HTTPGET|url=" + stub.httpUrl() + "/ip<CMD>DN2IP|host=localhost<CMD>DEVICEINFO|", false));
        // The setting is restored before the assertions, so it is reset even when one of them
        // fails.
        TestHost.setting("LOW_BANDWIDTH_MODE", false);
        assertTrue(result, result.contains("|Domain=localhost|IP="));
        // Only DN2IP may run in this mode; the HTTP status and device fields must both be absent.
        assertFalse(result, result.contains("|Status=") || result.contains("Manufacturer="));
    }

    @Test
    public void spentTimeBudgetCancelsTheRest() throws Exception {
        CommandRequest request = request("<CMD>PING|host=127.0.0.1|count=3|interval=0.5<CMD>DEVICEINFO|", false);
        // Three pings 0.5 s apart take about a second, far over the 200 ms budget, so the budget
        // runs out before DEVICEINFO.
        request.maxDurationMs = 200;
        String result = run(context, request);
        // Either form of the cancel marker is accepted at the end.
        assertTrue(result, result.endsWith("<CMD>|CANCELLED") || result.endsWith("|CANCELLED"));
        assertFalse(result.contains("Manufacturer="));
    }

    @Test
    public void roamingOffWifiRunsOnlyOnDemandRequests() throws Exception {
        // Roaming on a mobile connection, as set up for every test, is the case where only
        // on-demand requests may run.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        CommandRequest scheduled = request("<CMD>DEVICEINFO|", false);
        scheduled.onDemand = false;
        // A scheduled request, one not marked on-demand, is refused with a null result, while the
        // same command run on demand still runs.
        assertNull(run(context, scheduled));
        assertTrue(run(context, request("<CMD>DEVICEINFO|", false)).contains("|Manufacturer="));
    }

    @Test
    public void unreachableHostAnswersErrorAndTheRunGoesOn() throws Exception {
        // Nothing listens on port 1, so TCPCONNECT fails within 1000 ms and gives an error, and
        // the DN2IP after it still runs.
        String result = run(context, request("<CMD>TCPCONNECT|host=127.0.0.1|port=1|timeout=1000<CMD>DN2IP|host=localhost", false));
        String[] parts = result.split("<CMD>");
        assertTrue(parts[0], parts[0].contains("ERROR="));
        assertTrue(parts[1], parts[1].contains("|IP=127.0.0.1"));
    }

    @Test
    public void failedSendIsBackedUpAndResentLater() throws Exception {
        // With the collector failing, the send fails and the result must land in the backup store
        // instead.
        stub.setCollectorFailing(true);
        long start = System.currentTimeMillis();
        run(context, request("<CMD>DEVICEINFO|", true));
        // The row is picked by a timestamp no earlier than this run and by content, so backups
        // from other tests cannot match.
        BackupEntity row = TestHost.backup(r -> r.timestamp >= start && r.payload.contains("|Manufacturer="));
        assertEquals("logC", row.type);

        // A resend fails while the collector is down and succeeds once it is back; the payload
        // then appears among the new entries.
        assertFalse(ProbeCommandsManager.sendBackupToLogC(context, row.payload));
        stub.setCollectorFailing(false);
        int sentBefore = stub.logc.size();
        assertTrue(ProbeCommandsManager.sendBackupToLogC(context, row.payload));
        assertTrue(stub.logc.subList(sentBefore, stub.logc.size()).contains(row.payload));
        // A non-ASCII city name must arrive in the collector unchanged.
        String city = "{\"CityName\":\"Z\u00fcrich\"}";
        assertTrue(ProbeCommandsManager.sendBackupToLogC(context, city));
        assertTrue(stub.logc.contains(city));
    }
}
