/*
 * Drives SpeedTestRunner against the stub's servers over a faked Wi-Fi connection, using short
 * options so a whole run takes a few seconds. Recorder turns listener callbacks into a list of
 * stage names, and run starts a test and waits until one of the ending callbacks arrives. The
 * tests check the order of stages, the measured figures against what the stub counted, the result
 * posted to the collector, server list failures, stopping mid-download and the backup path when
 * posting fails.
 */
package com.bradania.android.sdk.core.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {

    private final Context context = TestHost.app();
    private StubServers stub;

    /** Records the stages in the order the listener heard them. */
    static class Recorder implements SpeedTestListener {
        /**
         * The listener is called from the runner's threads while the test thread reads, hence a
         * copy-on-write list and the volatile fields below.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile SpeedTestResult result;
        /**
         * Starts below any real ping, so ping >= 0 shows that onPingFinished ran.
         */
        volatile int ping = Integer.MIN_VALUE;

        public void onFindingBestServerStarted() {
            events.add("server");
        }

        public void onTestStarted() {
            events.add("started");
        }

        public void onPingStarted() {
            events.add("ping");
        }

        public void onPingFinished(int ping, int jitter) {
            this.ping = ping;
            events.add("pingFinished");
        }

        public void onDownloadTestStarted() {
            events.add("download");
        }

        public void onDownloadTestProgress(int percent, double speedMbps, double transferredMb) {
            events.add("downloadProgress");
        }

        public void onDownloadTestFinished(double speedMbps) {
            events.add("downloadFinished");
        }

        public void onUploadTestStarted() {
            events.add("upload");
        }

        public void onUploadTestProgress(int percent, double speedMbps, double transferredMb) {
            events.add("uploadProgress");
        }

        public void onUploadTestFinished(double speedMbps) {
            events.add("uploadFinished");
        }

        public void onTestFinished(SpeedTestResult result) {
            this.result = result;
            events.add("finished");
        }

        public void onFetchServerFailed(int code) {
            events.add("failed" + code);
        }

        public void onTestInterrupted(String reason) {
            events.add("interrupted");
        }

        /**
         * Warnings are not recorded, so they neither count as an end nor disturb the event order.
         */
        public void onTestWarning(String warning) {
        }

        public void onTestFatalError(String error) {
            events.add("fatal");
        }

        /**
         * Any of finished, a failedN code, interrupted or fatal ends a run; the first test asserts
         * finished itself.
         */
        boolean ended() {
            for (String e : events) {
                if (e.equals("finished") || e.startsWith("failed") || e.equals("interrupted") || e.equals("fatal")) {
                    return true;
                }
            }
            return false;
        }
    }

    static SpeedTestOptions quickOptions() {
        // Two threads per direction and no extra ones; each phase lasts 1500 ms with a sample
        // every 250 ms, giving about six samples per phase.
        return new SpeedTestOptions().setDownloadThreadsCount(2).setUploadThreadsCount(2).setAdditionalThreadsCount(0)
                .setDownloadTimeMs(1500).setUploadTimeMs(1500).setDownloadSampleTimeMs(250).setUploadSampleTimeMs(250);
    }

    private Recorder run(SpeedTestRunner runner) throws Exception {
        Recorder recorder = new Recorder();
        runner.setListener(recorder);
        runner.setOptions(quickOptions());
        runner.startTest(context);
        // A run that never reaches an ending callback within 60 seconds fails here.
        assertTrue(TestHost.waitFor(recorder::ended, 60000));
        return recorder;
    }


    @Before
    public void setUp() throws Exception {
        stub = TestHost.useStub();
        TestHost.connectWifi();
    }

    @Test
    public void fullRunMeasuresTheStubAndSendsTheResult() throws Exception {
        int sentBefore = stub.logs.size();
        long uploadedBefore = stub.uploadedBytes.get();
        Recorder recorder = run(new SpeedTestRunner());

        List<String> e = recorder.events;
        assertTrue(e.toString(), e.contains("finished"));
        // Checks the relative order of the recorded stages: server search, then ping and its
        // result, then download, then upload.
        assertTrue(e.indexOf("server") < e.indexOf("ping") && e.indexOf("ping") < e.indexOf("pingFinished"));
        assertTrue(e.indexOf("download") < e.indexOf("downloadProgress") && e.indexOf("downloadProgress") < e.indexOf("downloadFinished"));
        assertTrue(e.indexOf("downloadFinished") < e.indexOf("upload") && e.indexOf("uploadProgress") < e.indexOf("uploadFinished"));
        assertTrue(recorder.ping >= 0);

        SpeedTestResult result = recorder.result;
        assertEquals(StubServers.HOST, result.getServer().Domain);
        assertTrue(result.getDownloadSpeed() > 0 && result.getUploadSpeed() > 0);
        assertTrue(result.getDownloadTransferredMb() > 0);
        // the upload figure is what the stub counted from the posted bodies
        double uploadedMb = (stub.uploadedBytes.get() - uploadedBefore) / 1024d / 1024d;
        // The allowed gap is 5 percent plus 0.01 MB; for example, 10 MB uploaded allows 0.51 MB
        // either way.
        assertEquals(uploadedMb, result.getUploadTransferredMb(), uploadedMb * 0.05 + 0.01);
        assertTrue(result.isValid());

        // The posted result is matched by its TestID, which is the result's test UUID, so bodies
        // from other runs are ignored.
        JSONObject sent = TestHost.sent(stub.logs, sentBefore, json -> result.getTestUUID().equals(json.optString("TestID")), 20000);
        assertTrue(sent.getString("TestResult").contains("|DownloadSpeed=" + result.getDownloadSpeed()));
        assertTrue(sent.getString("TestResult").endsWith("|TestStatus=OK"));
        assertEquals("LCL", sent.getString("CF"));
    }

    @Test
    public void findBestServerHandsOnAServerFromTheList() throws Exception {
        AtomicReference<Server> best = new AtomicReference<>();
        SpeedTestRunner.findBestServer(context, best::set);
        assertTrue(TestHost.waitFor(() -> best.get() != null, 20000));
        assertEquals(StubServers.HOST, best.get().Domain);
        // The stub's server list offers one server, with Id 0 on the stub's host.
        assertEquals(Integer.valueOf(0), best.get().Id);
    }

    @Test
    public void serverListFailuresAreReportedAndTheRunnerStartsAgain() throws Exception {
        // One runner is reused for all four runs, which also shows it can start again after each
        // failed server lookup.
        SpeedTestRunner runner = new SpeedTestRunner();
        // Each stub mode must end the run with its own failure code: 16, 12 and 17 in this order.
        stub.setServersMode(StubServers.ServersMode.ISP_MISMATCH);
        assertTrue(run(runner).events.contains("failed16"));
        stub.setServersMode(StubServers.ServersMode.ERROR);
        assertTrue(run(runner).events.contains("failed12"));
        stub.setServersMode(StubServers.ServersMode.EMPTY);
        assertTrue(run(runner).events.contains("failed17"));
        // A config without the getServers settings ends with the same code 12 as a server error.
        TestHost.storeConfig("{}");
        assertTrue(run(runner).events.contains("failed12"));
    }

    @Test
    public void stopDuringDownloadInterruptsTheTest() throws Exception {
        SpeedTestRunner runner = new SpeedTestRunner();
        Recorder recorder = new Recorder();
        runner.setListener(recorder);
        // A 4000 ms download makes sure the stop lands while the download is still running.
        runner.setOptions(quickOptions().setDownloadTimeMs(4000));
        runner.startTest(context);
        assertTrue(TestHost.waitFor(() -> recorder.events.contains("download"), 30000));
        runner.stopTest2();
        assertTrue(TestHost.waitFor(recorder::ended, 30000));
        assertTrue(recorder.events.contains("interrupted"));
        assertFalse(recorder.events.contains("finished"));
        // the background packet loss test ends with it
        assertTrue(TestHost.waitFor(() -> ReflectionHelpers.getStaticField(PacketLossTest.class, "senderThread") == null, 2000));
    }

    @Test
    public void failedSendIsBackedUpAndResentLater() throws Exception {
        // With the collector failing, posting the result fails, so the runner is expected to back
        // it up.
        stub.setCollectorFailing(true);
        long start = System.currentTimeMillis();
        run(new SpeedTestRunner());
        assertTrue(TestHost.waitFor(() -> {
            try {
                // Only logS rows stored since this test started count, because other SDK work may
                // store rows meanwhile.
                return TestHost.backup(r -> r.timestamp >= start && "logS".equals(r.type)) != null;
            } catch (Exception ex) {
                return false;
            }
        }, 20000));
        BackupEntity row = TestHost.backup(r -> r.timestamp >= start && "logS".equals(r.type));
        JSONObject stored = new JSONObject(row.payload);
        assertTrue(stored.has("TestResult") && stored.has("Backup"));

        // Resending returns false while the collector still fails and true once it accepts the
        // body.
        assertFalse(SpeedTestRunner.sendBackupToLogS(context, row.payload));
        stub.setCollectorFailing(false);
        assertTrue(SpeedTestRunner.sendBackupToLogS(context, row.payload));
        assertNotNull(stub.logs.get(stub.logs.size() - 1));
    }
}
