/*
 * Starts a TrafficMonitor measurement and checks that its callback reports a status only after the
 * full measuring window has passed. Because no traffic flows in the test, the status must show no
 * use and a receive speed of exactly zero.
 */
package com.bradania.android.sdk.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrafficMonitorTest {

    @Test
    public void measureTrafficReportsAStatusAfterItsWindow() throws Exception {
        TrafficMonitor monitor = new TrafficMonitor();
        // A one-element array carries the status out of the callback, and the latch signals when
        // the callback has run.
        final TrafficMonitor.TrafficStatus[] status = {null};
        CountDownLatch reported = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        monitor.measureTraffic(s -> {
            status[0] = s;
            reported.countDown();
        });
        // Waits at most 15 s; if the callback never runs, the null check below fails instead of
        // the test hanging.
        reported.await(15, TimeUnit.SECONDS);
        assertNotNull(status[0]);
        // The elapsed time must be no shorter than the monitor's own window, so a report sent
        // early fails here.
        assertFalse(System.currentTimeMillis() - start < monitor.getDurationMs());
        // an idle device moves no bytes
        assertFalse(status[0].getUserUsingTraffic());
        // A delta of 0.0 requires exactly zero receive speed, not merely a small value.
        assertEquals(0.0, status[0].getRxSpeed(), 0.0);
    }
}
