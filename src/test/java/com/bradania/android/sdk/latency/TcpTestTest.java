/*
 * Runs TcpTest against the stub's latency echo port for two seconds, sending a probe every 100 ms,
 * and waits on a latch for the finished callback. The helper answered counts the samples that got
 * an echo and checks each one's timing and size. The tests cover a clean run, a connection that
 * the stub drops and reopens, and echoes with the wrong marker. tearDown puts the shared stub's
 * latency behaviour back after each test.
 */
package com.bradania.android.sdk.latency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bradania.android.sdk.TestHost;
import com.bradania.android.sdk.latency.data.PacketSample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TcpTestTest {

    private StubServers stub;

    @Before
    public void setUp() throws Exception {
        // Only the stub's host and port are needed, so the SDK settings from useStub are not set
        // here.
        stub = TestHost.stub();
        TestHost.connectWifi();
    }

    @After
    public void tearDown() {
        // The stub is shared across test classes, so its drop count and reply marker are reset for
        // later tests.
        stub.setLatencyDropAfter(0);
        stub.setLatencyReplyMarker('A');
    }

    private TcpTest runTest() throws Exception {
        Bundle cmd = new Bundle();
        cmd.putString("host", StubServers.HOST);
        cmd.putInt("port", stub.latencyPort());
        // Two seconds with 100 ms between probes gives about 20 probes; the tests expect at least
        // 15 to leave room for slow threads.
        cmd.putInt("testDuration", 2);
        cmd.putInt("sleep", 100);
        CountDownLatch finished = new CountDownLatch(1);
        TcpTest test = new TcpTest(TestHost.app(), cmd, stopped -> finished.countDown());
        test.start();
        // The callback counts the latch down, so the test fails if TcpTest does not finish within
        // 30 seconds.
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        return test;
    }

    private static int answered(TcpTest test) {
        int answered = 0;
        for (PacketSample sample : test.getSamples()) {
            // A sample with a receive time above zero got an echo; each one must have arrived
            // after it was sent and be 47 bytes long.
            if (sample != null && sample.recvNanos > 0) {
                answered++;
                assertTrue(sample.recvNanos > sample.sendNanos);
                assertEquals(47, sample.size);
            }
        }
        return answered;
    }

    @Test
    public void latencyTestTimesEveryEchoAndPingsTheRouter() throws Exception {
        TcpTest test = runTest();
        assertTrue(answered(test) >= 15);
        assertEquals(0, (int) test.getInvalidCount());
        assertEquals(0, (int) test.getReconnectCount());
        assertTrue(test.getEndTime() - test.getStartTime() >= 2000);
        assertTrue(test.getPingResults().values().toString(), test.getPingResults().values().stream().anyMatch(l -> l.contains("from 127.0.0.1")));
    }

    @Test
    public void droppedConnectionIsReopened() throws Exception {
        // The stub closes the connection after 5 echoes, so any further answers prove that TcpTest
        // reconnected.
        stub.setLatencyDropAfter(5);
        TcpTest test = runTest();
        assertTrue(test.getReconnectCount() >= 1);
        assertTrue(answered(test) > 5);
    }

    @Test
    public void replyWithAWrongMarkerIsInvalid() throws Exception {
        // Echoes come back with marker X, so none count as answered and each one raises the
        // invalid count.
        stub.setLatencyReplyMarker('X');
        TcpTest test = runTest();
        assertEquals(0, answered(test));
        assertTrue(test.getInvalidCount() >= 15);
    }
}
