/*
 * Judges whether the device is moving data by sampling the device-wide TrafficStats receive and
 * transmit byte counters over durationMs and converting the deltas to Mbps. measureTraffic returns
 * at once; a new thread sleeps for the window, computes both rates and calls the listener once
 * with a TrafficStatus. On an exception the status reports traffic in use with speeds of -1.
 */
package com.bradania.android.sdk.positioning;

import android.net.TrafficStats;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.NetworkUtils;

public class TrafficMonitor {

    /**
     * A direction counts as busy when its rate is strictly above this value.
     */
    double threshold = 0.512; // Mbps
    /**
     * Also the divisor for the rate, so it must stay positive; at 0 the double division gives
     * infinite or NaN speeds rather than an exception.
     */
    int durationMs = 5000;

    public void measureTraffic(final TrafficListener listener) {
        EDebug.l("UserTrafficActivity::start()");

        // With a null listener no thread starts and nothing is measured.
        if(listener == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // These counters cover all traffic on the device since boot, not only this
                    // app.
                    long rxBytesStart = TrafficStats.getTotalRxBytes();
                    long txBytesStart = TrafficStats.getTotalTxBytes();

                    NetworkUtils.sleep(durationMs);

                    long rxDiffBytes = TrafficStats.getTotalRxBytes() - rxBytesStart;
                    long txDiffBytes = TrafficStats.getTotalTxBytes() - txBytesStart;

                    // Example: 400,000 bytes in 5000 ms is 3,200,000 bits over 5 s, which is 0.64
                    // Mbps, above 0.512, so the status reports traffic in use.
                    double rxSpeed = (((double)rxDiffBytes * 8) / ((double) durationMs / 1000)) / 1000000; //unit: Mbps
                    double txSpeed = (((double)txDiffBytes * 8) / ((double) durationMs / 1000)) / 1000000; //unit: Mbps

                    EDebug.l("UserTrafficActivity::start(): rxDiffBytes -> " + rxDiffBytes + " | " + "txDiffBytes -> " + txDiffBytes + " | speed: " + rxSpeed + " # " + txSpeed);
                    // The busy test uses the unrounded rates; only the values stored in the status
                    // are rounded to two decimals.
                    listener.onTrafficStatus(new TrafficStatus(rxSpeed > threshold || txSpeed > threshold, NetworkUtils.roundTo(rxSpeed, 2), NetworkUtils.roundTo(txSpeed, 2)));
                } catch (final Exception e) {
                    EDebug.l(e);
                    // A failed measurement is reported as traffic in use, with -1 marking both
                    // speeds as unknown.
                    listener.onTrafficStatus(new TrafficStatus(true, -1, -1));
                }
            }
        }).start();
    }

    public int getDurationMs() {
        return durationMs;
    }

    public interface TrafficListener {
        void onTrafficStatus(TrafficStatus status);
    }

    /**
     * Being a non-static inner class, each status is tied to a TrafficMonitor instance.
     */
    public class TrafficStatus {
        boolean userUsingTraffic;
        double rxSpeed;
        double txSpeed;

        public TrafficStatus(boolean userUsingTraffic, double rxSpeed, double txSpeed) {
            this.userUsingTraffic = userUsingTraffic;
            this.rxSpeed = rxSpeed;
            this.txSpeed = txSpeed;
        }

        public boolean getUserUsingTraffic() {
            return this.userUsingTraffic;
        }

        public double getRxSpeed() {
            return this.rxSpeed;
        }

        public double getTxSpeed() {
            return this.txSpeed;
        }

        @Override
        public String toString() {
            return "Status{" +
                    "isUserUseTraffic=" + userUsingTraffic +
                    ", rxSpeed=" + rxSpeed +
                    ", txSpeed=" + txSpeed +
                    '}';
        }
    }
}
