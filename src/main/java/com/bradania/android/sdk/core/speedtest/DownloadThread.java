/*
 * Runs as one of possibly several threads that each stream a URL and add the received bytes to a
 * counter, which getBytes exposes. The caller ends it by setting stopped and reads isActive to
 * learn that it has finished. Each thread also writes the location code from the response into the
 * shared static CommandHandlers.cfCode.
 */
package com.bradania.android.sdk.core.speedtest;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.probe.CommandHandlers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one file and counts its bytes, until the file ends or the thread is stopped. */
public class DownloadThread extends Thread {

    /**
     * Checked before each read, so a read that is already blocked ends only on data, end of stream
     * or the 10 s read timeout.
     */
    public volatile boolean stopped = false;
    private final String url;
    /**
     * Only run writes it; volatile lets another thread see each update through getBytes.
     */
    private volatile long bytes = 0;
    private volatile boolean finished = false;

    public DownloadThread(int index, String url) {
        this.url = url;
        setName("DownloadThread_" + index);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream()) {
                // A CDN names the location that served the download at the end of its ray id,
                // as in "CF-RAY: 8a1b2c3d4e5f-FRA".
                String ray = connection.getHeaderField("CF-RAY");
                // A header without a dash, or with one only at the start, leaves cfCode as it was;
                // every thread overwrites it, so the last one to connect wins.
                if (ray != null && ray.lastIndexOf('-') > 0) {
                    CommandHandlers.cfCode = ray.substring(ray.lastIndexOf('-') + 1);
                }
                // stopped is tested first, so no further read starts once it is set; data is only
                // counted, never kept.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    bytes += n;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Set in finally, so a failure such as a refused connection or an error status also
            // marks the thread finished.
            finished = true;
        }
    }

    public long getBytes() {
        return bytes;
    }

    /** True once the download has ended. */
    public boolean isActive() {
        return finished;
    }
}
