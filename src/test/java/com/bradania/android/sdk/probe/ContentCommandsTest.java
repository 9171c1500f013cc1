/*
 * Runs the probe's content commands, such as HTTP transfers, page loads, CDN and video tests,
 * reachability checks, speed tests and VoIP, against local stub servers. Each test builds a
 * command string, runs it through the shared helpers in ProbeCommandsTest, and reads numbers out
 * of the pipe-separated result. When several commands run in one request, their results are joined
 * by "<CMD>", so splitting on it yields one part per command in the order given. The mobile
 * connection and the saved location are set before each test so that every command runs in the
 * same context.
 */
package com.bradania.android.sdk.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradania.android.sdk.TestHost;
import com.bradania.android.sdk.utils.ConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ContentCommandsTest {

    private final Context context = TestHost.app();
    private StubServers stub;
    private String url;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.useStub();
        url = stub.httpUrl();
        // Starting on a mobile connection means only the router test, which switches to Wi-Fi,
        // runs on Wi-Fi.
        TestHost.connectMobile();
        ConfigManager.getInstance(context).saveLocation(TestHost.fix("gps", 41.9, 12.5, 8));
    }

    /**
     * Uses the shared request builder without the log destination, so these results are only
     * returned, never sent.
     */
    private String run(String commands) throws Exception {
        return ProbeCommandsTest.run(context, ProbeCommandsTest.request(commands, false));
    }

    /**
     * Finds the first "|key=" followed by a signed integer and fails if there is none. For
     * example, key Size in "|Status=200|Size=50000" gives 50000. Because the match needs "=" right
     * after the key, "Throughput1" is not taken for "Throughput".
     */
    private static long value(String result, String key) {
        Matcher m = Pattern.compile("\\|" + key + "=(-?\\d+)").matcher(result);
        assertTrue(key + " in " + result, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void httpGetReportsStatusTimeAndSize() throws Exception {
        String result = run("<CMD>HTTPGET|url=" + url + "/download?size=50000");
        assertEquals(200, value(result, "Status"));
        assertEquals(50000, value(result, "Size"));
    }

    @Test
    public void httpGetFullAndGgcTimeEachPhase() throws Exception {
        String result = run("<CMD>HTTPGETFULL|url=" + url + "/download?size=3000000<CMD>HTTPGETGGC|url=" + url + "/res/x?size=1000");
        String[] parts = result.split("<CMD>");
        // The 3000000-byte download is large enough for the computed throughput to be above zero.
        assertEquals(3000000, value(parts[0], "Size"));
        assertTrue(value(parts[0], "Throughput") > 0);
        assertTrue(parts[0].contains("|DNSTime=") && parts[0].contains("|FirstByteTime="));
        // The GGC part must end with the server address, which for the stub is loopback.
        assertTrue(parts[1], parts[1].endsWith("|ServerIP=127.0.0.1"));
    }

    @Test
    public void httpPostFullSendsTheGeneratedBody() throws Exception {
        // The stub counts the bytes it has received, so the difference from this baseline is
        // exactly what this request uploaded.
        long before = stub.uploadedBytes.get();
        String result = run("<CMD>HTTPPOSTFULL|url=" + url + "/upload|size=400000");
        assertEquals(200, value(result, "Status"));
        // The generated body must be exactly the requested 400000 bytes.
        assertEquals(400000, stub.uploadedBytes.get() - before);
        assertTrue(value(result, "Throughput") > 0);
    }

    @Test
    public void pageLoadFetchesTheReferencedResources() throws Exception {
        String result = run("<CMD>PAGELOADWPTCEF|url=" + url + "/page");
        assertEquals(3, value(result, "Resources"));
        assertEquals(0, value(result, "FailedResources"));
        // The JSON sits between the two markers, and 11 is the length of "[PNT_START]". Resource 1
        // in it must report 4096 bytes.
        String pnt = result.substring(result.indexOf("[PNT_START]") + 11, result.indexOf("[PNT_END]"));
        assertEquals(4096, new JSONObject(pnt).getJSONArray("resources").getJSONObject(1).getInt("size"));
        // The total bytes must exceed the three resource sizes summed, 14336, because the page
        // itself counts too.
        assertTrue(value(result, "Bytes") > 2048 + 4096 + 8192);
    }

    @Test
    public void cdnCommandsMeasureLatencyAndThroughput() throws Exception {
        String result = run("<CMD>AKAMAI|url=" + url + "/download?size=1000000"
                + "<CMD>NETFLIXTEST|urls=" + url + "/download?size=500000," + url + "/res/a?size=70000");
        String[] parts = result.split("<CMD>");
        assertEquals(1000000, value(parts[0], "Size"));
        // NETFLIXTEST adds up the sizes over its url list, so 500000 plus 70000 gives 570000.
        assertEquals(570000, value(parts[1], "Size"));
        assertTrue(value(parts[1], "Throughput1") > 0 && value(parts[1], "Latency") >= 0);
    }

    @Test
    public void videoTestsPlayEverySegment() throws Exception {
        String result = run("<CMD>VIDEOTEST|url=" + url + "/video|segments=3|segmentSec=1|bitrate=800"
                + "<CMD>VIDEOTESTADAPTIVE|url=" + url + "/video|segments=4|segmentSec=1|bitrates=300,800,2000");
        String[] parts = result.split("<CMD>");
        // A fixed bitrate of 800 must play all three segments at 800.
        assertTrue(parts[0], parts[0].contains("|Segments=3|Bitrates=800;800;800|"));
        // At 800 kbit/s, each 1 s segment is 800 × 125 = 100000 bytes, since 1000 / 8 = 125 bytes
        // per kbit, and three segments give 300000.
        assertEquals(3 * 800 * 125, value(parts[0], "Size"));
        // adaptive: starts at the lowest rung, then climbs on the loopback's throughput
        assertTrue(parts[1], parts[1].contains("|Bitrates=300;2000;2000;2000|"));
        // Zero stalls means the climb to 2000 never starved playback.
        assertEquals(0, value(parts[1], "Stalls"));
    }

    @Test
    public void telegramTestConnectsToEachHost() throws Exception {
        // Nothing listens on port 1, so the second host must fail within the 1000 ms timeout while
        // the stub port connects.
        String result = run("<CMD>TELEGRAMTEST|hosts=127.0.0.1:" + stub.httpPort() + ",127.0.0.1:1|timeout=1000");
        assertTrue(result, result.contains("|Reachable0=1|ConnectTime0="));
        assertTrue(result, result.contains("|Reachable1=0") && result.endsWith("|Reachable=1/2"));
    }

    @Test
    public void speedTestClientRunsTheSpeedTest() throws Exception {
        // Two download and two upload threads run for 1.5 s each, sampled every 250 ms, with the
        // thread count kept fixed.
        String result = run("<CMD>SPEEDTESTCLIENT|DownloadThreads=2|UploadThreads=2|DownloadTime=1500|UploadTime=1500|SampleInterval=250|DynamicThreads=false");
        assertTrue(result, result.endsWith("|TestStatus=OK"));
        assertTrue(value(result, "Ping") >= 0);
        // The test must have picked the local server.
        assertTrue(result.contains("|Server=127.0.0.1|CF=LCL"));
    }

    @Test
    public void routerSpeedTestUsesTheGateway() throws Exception {
        // The router test needs Wi-Fi to learn a gateway, which in the stub setup is loopback.
        TestHost.connectWifi();
        long before = stub.uploadedBytes.get();
        String result = run("<CMD>ROUTERSPEEDTEST|port=" + stub.httpPort() + "|download=/download?size=2000000|upload=/upload|size=300000");
        assertTrue(result, result.startsWith("|Gateway=127.0.0.1|DownloadStatus=200|DownloadSize=2000000|"));
        // The upload phase sends exactly the requested 300000 bytes to the stub.
        assertEquals(300000, stub.uploadedBytes.get() - before);
        TestHost.connectMobile();
        // Back on mobile there is no gateway, so the command reports an error whatever port is
        // given.
        assertTrue(run("<CMD>ROUTERSPEEDTEST|port=80").contains("ERROR="));
    }

    @Test
    public void voipMeasuresTheReflectedStream() throws Exception {
        // Fifty packets 20 ms apart go to the stub's UDP port, which reflects them back.
        String result = run("<CMD>VOIP|host=127.0.0.1|port=" + StubServers.UDP_PORT + "|packets=50|interval=20");
        assertEquals(50, value(result, "Received"));
        assertEquals(0, value(result, "OutOfOrder"));
        // All 50 arriving in order gives a longest in-sequence run of 50, and loopback quality
        // gives a MOS starting "4.".
        assertEquals(50, value(result, "MaxSequential"));
        assertTrue(result, result.contains("|MOS=4."));
    }

    @Test
    public void mixedRequestWithAnUnreachableTarget() throws Exception {
        // The first target, port 1, cannot be reached; the three commands after it must still
        // produce normal results.
        String result = run("<CMD>HTTPGET|url=http://127.0.0.1:1/x<CMD>HTTPGET|url=" + url + "/ip"
                + "<CMD>TELEGRAMTEST|hosts=127.0.0.1:" + stub.httpPort() + "<CMD>VIDEOTEST|url=" + url + "/video|segments=1");
        String[] parts = result.split("<CMD>");
        // A failed command still fills its own slot, so there are four parts for four commands.
        assertEquals(4, parts.length);
        assertTrue(parts[0], parts[0].startsWith("|ERROR="));
        assertEquals(200, value(parts[1], "Status"));
        assertTrue(parts[2].endsWith("|Reachable=1/1"));
        assertFalse(parts[3].contains("ERROR"));
    }
}
