package com.bradania.android.sdk.latency;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.latency.TestManager.TestListener;
import com.bradania.android.sdk.latency.TestManager.TestResult;
import com.bradania.android.sdk.latency.data.PacketSample;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

/**
 * Sends numbered packets to an echo server over one TCP connection at a fixed interval, timestamps
 * each reply, and pings the gateway in parallel. Results are exposed through TestResult.
 */
public class TcpTest extends Thread implements TestResult {

    private TestListener listener;

    private volatile boolean running = true;

    // socket
    private int timeoutMs = 10000; // default 10 seconds
    private OutputStream outputStream;
    private InputStream inputStream;
    private Socket socket;

    private Boolean tcpNoDelay = null;

    private PingTest pingTest;

    // socket info
    private long startTime;
    private long endTime;

    /**
     * Slot 0 is never used because ids start at 1. A slot stays null if no packet was sent with
     * that id.
     */
    private PacketSample samples[]; // indexed by packet id
    private int invalidCount = 0; // replies with a bad marker or an id without a sample
    private int outOfOrderCount = 0; // if packet responded out of order
    private int reconnectCount = 0; // reconnection count
    private int duplicateCount = 0;

    private String city;
    private String host;
    private int port;
    private int durationSec;
    private int sleepMs;
    private short payloadLength;

    // header: int packet id, 2 marker bytes, short payload length
    private final int headerSize = 4 + 2 + 2;

    /**
     * With a null bundle only the listener is set, and host, samples and pingTest stay null.
     */
    public TcpTest(Context context, Bundle cmd, TestListener listener) {
        this.listener = listener;

        if (cmd == null) {
            return;
        }

        context = context.getApplicationContext();
        // get options
        this.host = cmd.getString("host", "us-east-1.echo-server.example");
        this.port = cmd.getInt("port", 9999);
        this.durationSec = cmd.getInt("testDuration", 120);
        this.sleepMs = cmd.getInt("sleep", 200);
        this.payloadLength = cmd.getShort("payloadLength", (short) 47);

        if (cmd.containsKey("tcpNoDelay")) {
            this.tcpNoDelay = cmd.getBoolean("tcpNoDelay", true);
        }
        city = cmd.getString("city", "");

        // one slot per packet sent during the test, plus 100 spare slots
        this.samples = new PacketSample[(this.durationSec * 1000) / this.sleepMs + 100];

        // bundle for ping test
        cmd.putInt("pingCount", this.durationSec + (this.timeoutMs / 1000));
        cmd.putInt("pingDeadline", (this.durationSec * 1000) + this.timeoutMs);
        this.pingTest = new PingTest(context, cmd);
    }

    @Override
    public void run() {
        try {
            this.startTime = System.currentTimeMillis();
            EDebug.l("EdgeTCPTest::STARTED!");

            this.socket = new Socket();
            // connection will be closed immediately without waiting to send data
            this.socket.setSoLinger(true, 0);
            // socket read(timeout) timeout
            this.socket.setSoTimeout(this.timeoutMs);
            // if tcpNoDelay is null, to use default
            if (this.tcpNoDelay != null) {
                this.socket.setTcpNoDelay(this.tcpNoDelay);
            }
            this.socket.connect(new InetSocketAddress(this.host, this.port), this.timeoutMs);

            // receive packets
            ReceiverThread rt = new ReceiverThread();
            rt.start();

            // waiting until receiver inits to start sending data
            while (!rt.isAlive()) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleep(100);
            }

            // ping the gateway alongside the test
            this.pingTest.start();

            // sends packets into stream
            SenderThread st = new SenderThread();
            st.start();

            // waiting for the sender to finish
            st.join();

            // By now the sender has already slept timeoutMs for late replies. Only after that is
            // running cleared, so the receiver stops.
            this.pingTest.stopTest();
            this.running = false;
            this.endTime = System.currentTimeMillis();

        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
                EDebug.l(e);
            }
            // timeout ping test
            if (this.pingTest != null) {
                this.pingTest.stopTest();
            }
            // Always called, even after a failed connect. In that case endTime stays 0.
            if (this.listener != null) {
                // tcp is stopped already
                this.listener.onTestFinished(false);
            }
        }
    }

    @Override
    public String getType() {
        return "TCP";
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public long getEndTime() {
        return this.endTime;
    }

    @Override
    public Integer getTestDuration() {
        return this.durationSec;
    }

    @Override
    public Integer getTimeout() {
        return this.timeoutMs;
    }

    @Override
    public Integer getPayloadLength() {
        return (int) this.payloadLength;
    }

    @Override
    public Integer getSleep() {
        return this.sleepMs;
    }

    @Override
    public Integer getInvalidCount() {
        return this.invalidCount;
    }

    @Override
    public Integer getReconnectCount() {
        return this.reconnectCount;
    }

    @Override
    public Integer getErrorCount() {
        return 0;
    }

    @Override
    public Integer getDuplicateCount() {
        return this.duplicateCount;
    }

    @Override
    public PacketSample[] getSamples() {
        return this.samples;
    }

    @Override
    public Integer getOutOfOrderCount() {
        return this.outOfOrderCount;
    }

    @Override
    public TreeMap<Integer, String> getPingResults() {
        return this.pingTest.getResults();
    }

    @Override
    public String getCity() {
        return this.city;
    }

    /**
     * Ids grow by one per interval whether or not the write succeeded. A packet whose write failed
     * is not resent, so its sample never gets a receive time.
     */
    class SenderThread extends Thread {

        @Override
        public void run() {
            EDebug.l("SenderThread working...");
            ByteBuffer byteBuffer;
            byte[] buf;
            int packetId = 0;

            try {
                // Only the header is ever written into this buffer. The payload bytes stay zero,
                // and the whole array is sent each time.
                byteBuffer = ByteBuffer.allocate(payloadLength + headerSize);
                // ByteBuffer defaults to big endian, the protocol uses little endian
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) byteBuffer).position(4); // skipping packetId = 4 bytes
                byteBuffer.put(new byte[]{'N', 'Q'});
                ((Buffer) byteBuffer).position(6); // + 4 bytes + 2 bytes
                byteBuffer.putShort(payloadLength);

                outputStream = socket.getOutputStream();
                long endTimestamp = System.currentTimeMillis() + (durationSec * 1000);

                while (true) {
                    if (System.currentTimeMillis() >= endTimestamp) {
                        break;
                    }

                    packetId++;

                    // Stops before running past the end of samples, even if the duration has not
                    // run out.
                    if(packetId >= samples.length) {
                        break;
                    }

                    try {
                        ((Buffer) byteBuffer).position(0);
                        // set packetId into buffer
                        byteBuffer.putInt(packetId);
                        // Header (little endian):
                        // <int packetId><byte N><byte Q><short size>

                        PacketSample sample = new PacketSample();

                        // set timestamp when it will be sent
                        sample.sendMillis = System.currentTimeMillis();
                        sample.sendNanos = System.nanoTime();

                        // append sample into preallocated array
                        samples[packetId] = sample;

                        buf = byteBuffer.array();

                        outputStream.write(buf);

                    } catch (Exception e) {
                        // if writing fail, creating new connection
                        do {
                            EDebug.l("@ TCP ERROR: " + e.getMessage());
                            // increase the count of reconnections
                            reconnectCount++;
                            // Each pass counts one attempt, so reconnectCount can exceed the
                            // number of successful reconnects.
                            socket = null;

                            try {
                                EDebug.l("Reconnecting...");
                                socket = new Socket();
                                if (tcpNoDelay != null) {
                                    socket.setTcpNoDelay(tcpNoDelay);
                                }
                                socket.setSoLinger(true, 0);
                                socket.setSoTimeout(timeoutMs);
                                socket.connect(new InetSocketAddress(host, port), timeoutMs);

                                outputStream = socket.getOutputStream();
                                inputStream = socket.getInputStream();

                                // creating new receiver thread
                                ReceiverThread receiverThread = new ReceiverThread();
                                // The new receiver reads the socket field, which already holds the
                                // new connection at this point.
                                receiverThread.start();
                                // waiting until receiver inits to start sending data
                                while (!receiverThread.isAlive()) {
                                    EDebug.l("Waiting for ReceiverThread...");
                                    NetworkUtils.sleep(100);
                                }

                                EDebug.l("Reconnecting...done");

                            } catch (UnknownHostException e2) { // wrong name, no connection
                                EDebug.l(e2);
                                // An unresolvable host waits timeoutMs before the next attempt.
                                // Other failures retry at once, until endTimestamp.
                                NetworkUtils.sleep(timeoutMs);
                                socket = null;
                            } catch (Exception e2) {
                                EDebug.l(e2);
                                socket = null;
                            }

                        } while (socket == null && System.currentTimeMillis() < endTimestamp);
                    }

                    NetworkUtils.sleep(sleepMs);
                }

                // waiting for timeout to receive remaining responses
                NetworkUtils.sleep(timeoutMs);

            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    /**
     * Reads replies until the stream ends, running is cleared, or a read throws. Any exception
     * also closes the socket.
     */
    class ReceiverThread extends Thread {

        @Override
        public void run() {
            try {
                EDebug.l("ReceiverThread working...");
                inputStream = socket.getInputStream();
                byte[] headBuf = new byte[1024];
                // headBuf is reused for both the header and the payload. The payload is read only
                // to be discarded.
                int bytesRead = 0, readPos;
                int headerPacketId = 0, payloadSize, lastCorrectId = 0;
                short marker;

                while (running) {
                    readPos = 0;

                    // whole header must be read
                    while (readPos < headerSize) {
                        // read may return fewer bytes than requested, so this loops until all 8
                        // header bytes are in.
                        bytesRead = inputStream.read(headBuf, readPos, headerSize - readPos);
                        if (bytesRead == -1) {
                            break;
                        }
                        readPos += bytesRead;
                    }

                    // check last read
                    if (bytesRead == -1) {
                        // server disconnected
                        break;
                    }

                    // <int packetId><2 marker bytes><short size>
                    ByteBuffer bb = ByteBuffer.wrap(headBuf);
                    // as default java reads bytes as big endian order
                    bb.order(ByteOrder.LITTLE_ENDIAN);

                    headerPacketId = bb.getInt(); // read 4 bytes, we get packet ID
                    marker = bb.getShort(); // read 2 bytes, the reply marker
                    payloadSize = bb.getShort(); // read 2 bytes, we get size

                    // read until payload is read (into the same buffer)
                    readPos = 0;
                    while (readPos < payloadSize) {
                        // The payload is consumed in chunks of at most 1024 bytes, so any size
                        // fits the buffer.
                        bytesRead = inputStream.read(headBuf, 0, Math.min(payloadSize - readPos, headBuf.length));
                        if (bytesRead == -1) {
                            break;
                        }
                        readPos += bytesRead;
                    }

                    // check last read
                    if (bytesRead == -1) {
                        // server disconnected
                        break;
                    }

                    // Taken with nanoTime like sendNanos, so latency is recvNanos - sendNanos.
                    long responseTimestamp = System.nanoTime();

                    // 16718 is the bytes 'N' 'A' read as a little endian short
                    if (marker == 16718) {
                        // The id comes from the server, so it must be within the array before it
                        // can be used as an index.
                        if (headerPacketId >= 0 && headerPacketId < samples.length) {
                            if (samples[headerPacketId] != null) {

                                PacketSample sample = samples[headerPacketId];
                                // A repeated reply for the same id counts as a duplicate and
                                // keeps the first reply's size and receive time.
                                if (sample.recvNanos != 0) {
                                    duplicateCount++;
                                    continue;
                                }
                                sample.size = (short) payloadSize;
                                sample.recvNanos = responseTimestamp;
                                samples[headerPacketId] = sample;

                                // out of order id counter
                                if (lastCorrectId > headerPacketId) {
                                    // A reply with an id below the highest in-order id seen so far
                                    // counts here. The highest id is never lowered.
                                    outOfOrderCount++;
                                } else {
                                    // remember the highest id received in order
                                    lastCorrectId = headerPacketId;
                                }

                            } else {
                                // no packet was sent with this id
                                invalidCount++;
                            }

                        } else {
                            // id is outside of the samples array
                            invalidCount++;
                        }

                    } else {
                        // reply has a bad marker
                        invalidCount++;
                    }
                }

            } catch (Exception e) {
                EDebug.l(e.getMessage());

                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e2) {
                    EDebug.l(e2.getMessage());
                }

            }
            EDebug.l("ReceiverThread stopped");
        }
    }
}
