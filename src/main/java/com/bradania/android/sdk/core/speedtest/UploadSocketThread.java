/*
 * Runs one upload thread that connects a TCP socket to host on UPLOAD_PORT, marks itself ready,
 * waits on awaitRunning, and writes one reused buffer until finished is set. Subclasses change
 * only the write size, through blockSize.
 */
package com.bradania.android.sdk.core.speedtest;

import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Uploads raw bytes over a TCP connection to the server's upload port, in fixed blocks. */
public class UploadSocketThread extends UploadThread {

    /** The TCP port the speed-test servers take socket uploads on. */
    public static final int UPLOAD_PORT = 8090;
    private static final int BLOCK_SIZE = 64 * 1024;

    private final String host;

    public UploadSocketThread(int index, String host) {
        super(index);
        this.host = host;
    }

    /** The size of the next write. */
    protected int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public void run() {
        // try-with-resources closes the socket on every exit.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, UPLOAD_PORT), 10000);
            OutputStream out = socket.getOutputStream();
            // Set after connecting and again in finally, so it ends true even if connecting fails.
            ready = true;
            if (awaitRunning()) {
                byte[] block = new byte[BLOCK_SIZE];
                while (!finished) {
                    // Capped at the 64 KiB buffer, so an override returning 200000 still writes
                    // 65536 per call; finished is tested only between writes.
                    int size = Math.min(blockSize(), block.length);
                    out.write(block, 0, size);
                    bytes += size;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            ready = true;
            done = true;
        }
    }
}
