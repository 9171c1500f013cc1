/*
 * Takes its write size from the POST upload's shared chunk size, read again before every write.
 */
package com.bradania.android.sdk.core.speedtest;

/**
 * Socket upload whose writes follow the chunk size the runner sets from the measured speed, like
 * the POST upload's, instead of fixed blocks.
 */
public class UploadSocketThreadB extends UploadSocketThread {

    public UploadSocketThreadB(int index, String host) {
        super(index, host);
    }

    @Override
    protected int blockSize() {
        // The parent caps this at 64 KiB, so writes range from 16384 to 65536 bytes.
        return UploadPostThread.getChunkSize();
    }
}
