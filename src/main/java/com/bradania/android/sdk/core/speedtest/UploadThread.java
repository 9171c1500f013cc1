/*
 * Base for one upload worker thread whose state a coordinating thread reads and steers without
 * locks, since every flag and the byte count are volatile. This class only reads ready, bytes and
 * done, so a subclass's run() has to set them itself, calling awaitRunning() after connecting and
 * before it sends. The coordinator's order is setRunning(true) to release the send and finish() to
 * end it.
 */
package com.bradania.android.sdk.core.speedtest;

/**
 * One upload connection. It connects first and reports isReady (also when connecting failed),
 * sends only once setRunning(true) is called, and stops at finish(); isActive is true once it has
 * stopped.
 */
public abstract class UploadThread extends Thread {

    protected volatile boolean ready = false;
    protected volatile boolean running = false;
    protected volatile boolean finished = false;
    protected volatile boolean done = false;
    protected volatile long bytes = 0;

    protected UploadThread(int index) {
        // The thread name is the concrete subclass's simple name plus the index, so a subclass Foo
        // built with index 2 runs as Foo_2.
        setName(getClass().getSimpleName() + "_" + index);
    }

    public boolean isReady() {
        return ready;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public long getBytes() {
        return bytes;
    }

    public void finish() {
        finished = true;
    }

    public boolean isActive() {
        return done;
    }

    /** Waits for setRunning(true); false when finish() came first. */
    protected boolean awaitRunning() {
        // Polls every 5 ms rather than blocking on a lock. An interrupt ends the wait with false,
        // the same answer as finish() arriving first.
        while (!running && !finished) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !finished;
    }
}
