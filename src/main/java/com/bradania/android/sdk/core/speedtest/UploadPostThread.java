/*
 * Runs one upload thread that opens a streamed POST, marks itself ready, waits on awaitRunning,
 * and then writes random ASCII chunks until finished is set. The chunk size is a static shared by
 * every instance and by UploadSocketThreadB, so setChunkSize changes the write size of all running
 * uploads at their next chunk. bytes grows as each slice is written.
 */
package com.bradania.android.sdk.core.speedtest;

import com.bradania.android.sdk.Public.EDebug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/** Uploads generated text in one streamed HTTP POST, in chunks of the shared chunk size. */
public class UploadPostThread extends UploadThread {

    private static final int MIN_CHUNK_SIZE = 16 * 1024;
    private static final int SLICE = 64 * 1024;
    /**
     * Volatile, so a size set by another thread is seen by the write loop on its next round.
     */
    private static volatile int chunkSize = MIN_CHUNK_SIZE;
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final String url;

    public UploadPostThread(int index, String url) {
        super(index);
        this.url = url;
    }

    /** Sizes below the minimum, 0 among them, keep the minimum. */
    public static void setChunkSize(int size) {
        // For example, 10000 gives 16384 and 200000 stays 200000.
        chunkSize = Math.max(size, MIN_CHUNK_SIZE);
    }

    static int getChunkSize() {
        return chunkSize;
    }

    /** Exactly length random ASCII letters and digits. */
    public static String generatePayload(int length) {
        // A negative length gives an empty string, since the capacity is clamped to 0 and the loop
        // does not run.
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunked streaming with the default chunk length sends the body as it is written,
            // instead of buffering all of it to learn its length, which an open-ended upload
            // needs.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            // ready is set once the output stream is open, and again in finally, so it ends true
            // whether setup succeeds or fails.
            ready = true;
            // When awaitRunning returns false nothing is written, and the body is closed empty.
            if (awaitRunning()) {
                byte[] chunk = generatePayload(chunkSize).getBytes(StandardCharsets.US_ASCII);
                while (!finished) {
                    // Regenerated only when the shared size has changed, e.g. from 16384 to
                    // 200000; ASCII gives one byte per character, so the new chunk's length equals
                    // the size it was made with.
                    if (chunk.length != chunkSize) {
                        chunk = generatePayload(chunkSize).getBytes(StandardCharsets.US_ASCII);
                    }
                    // Written in slices, so the count follows what the connection took.
                    for (int offset = 0; offset < chunk.length && !finished; offset += SLICE) {
                        // A 200000-byte chunk goes out as 65536, 65536, 65536 and 3392 bytes, with
                        // finished checked before each slice.
                        int n = Math.min(SLICE, chunk.length - offset);
                        out.write(chunk, offset, n);
                        bytes += n;
                    }
                }
            }
            // Closing the stream ends the chunked body, and reading the response then completes
            // the exchange before disconnect.
            out.close();
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) {
                    // the server's answer is not used
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            ready = true;
            if (connection != null) {
                connection.disconnect();
            }
            // Set last, after disconnect, so it marks that the thread has fully ended.
            done = true;
        }
    }
}
