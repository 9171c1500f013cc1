/*
 * A lazily created singleton, so every caller shares one byte baseline and one set of sample
 * lists. Readings are taken only when a caller calls updateBitrates, and updateSamples then
 * records the latest ones; nothing here runs on a timer. Instance methods lock the instance, while
 * getInstance and release lock the class. The bitrate getters only read the last value, and the
 * four sample getters drain their list.
 */
package com.bradania.android.sdk.positioning;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's download and upload bitrates, in kbps, from the TrafficStats byte counters between
 * two updateBitrates calls. A negative bitrate means there is no reading yet. updateSamples keeps
 * each reading twice: for the sample counts and for the raw arrays, each handed over (and
 * emptied) by its getter.
 */
public final class ConnectionMonitor {

    private static ConnectionMonitor instance;

    /**
     * -1 means there is no byte baseline. lastTime counts only once both byte baselines are set.
     */
    private long lastRxBytes = -1, lastTxBytes = -1, lastTime;
    private double downloadBitrate = -1, uploadBitrate = -1;
    private final List<Double> downloadSamples = new ArrayList<>(), uploadSamples = new ArrayList<>();
    private final List<Double> downloadSampleArray = new ArrayList<>(), uploadSampleArray = new ArrayList<>();

    private ConnectionMonitor() {
    }

    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public synchronized void updateBitrates() {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        long now = System.currentTimeMillis();
        // TrafficStats answers -1 when the counters are unsupported, which keeps the baseline
        // below 0. A counter that went down, or a clock that did not advance, also gives no
        // reading and prevents a division by zero. For example, 1,250,000 more bytes received over
        // 1000 ms give 10000 kbps.
        if (lastRxBytes >= 0 && rx >= lastRxBytes && tx >= lastTxBytes && now > lastTime) {
            // bytes * 8 / ms = kbit/s
            downloadBitrate = (rx - lastRxBytes) * 8.0 / (now - lastTime);
            uploadBitrate = (tx - lastTxBytes) * 8.0 / (now - lastTime);
        } else {
            downloadBitrate = -1;
            uploadBitrate = -1;
        }
        // The baseline moves on every call, even one that produced no reading, so the next call
        // measures from now.
        lastRxBytes = rx;
        lastTxBytes = tx;
        lastTime = now;
    }

    public synchronized void updateSamples() {
        if (downloadBitrate >= 0) {
            // The same value goes into both lists, and each list is drained on its own.
            downloadSamples.add(downloadBitrate);
            downloadSampleArray.add(downloadBitrate);
        }
        if (uploadBitrate >= 0) {
            uploadSamples.add(uploadBitrate);
            uploadSampleArray.add(uploadBitrate);
        }
    }

    public synchronized double getDownloadBitrate() {
        return downloadBitrate;
    }

    public synchronized double getUploadBitrate() {
        return uploadBitrate;
    }

    public synchronized List<Double> getDownloadSamples() {
        return drain(downloadSamples);
    }

    public synchronized List<Double> getUploadSamples() {
        return drain(uploadSamples);
    }

    public synchronized List<Double> getDownloadSampleArray() {
        return drain(downloadSampleArray);
    }

    public synchronized List<Double> getUploadSampleArray() {
        return drain(uploadSampleArray);
    }

    private static List<Double> drain(List<Double> list) {
        List<Double> copy = new ArrayList<>(list);
        // The caller gets a copy and the list is emptied, so each reading is handed out once from
        // each list.
        list.clear();
        return copy;
    }

    /** Forgets the readings; the next update starts a new baseline. */
    public synchronized void reset() {
        // lastTime is left as it is because it is ignored until the byte baselines are set again.
        lastRxBytes = -1;
        lastTxBytes = -1;
        downloadBitrate = -1;
        uploadBitrate = -1;
        downloadSamples.clear();
        uploadSamples.clear();
        downloadSampleArray.clear();
        uploadSampleArray.clear();
    }

    /** Drops the shared monitor; the next getInstance makes a new one. */
    public void release() {
        // This is the lock the static synchronized getInstance holds, so release and getInstance
        // cannot interleave. A monitor that has already been replaced leaves the newer one in
        // place.
        synchronized (ConnectionMonitor.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
