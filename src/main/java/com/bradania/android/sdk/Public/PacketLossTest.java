/*
 * Measures UDP packet loss against a test server and keeps all state in static fields shared by
 * startTest, a sender thread, a receiver thread and getPacketLoss. startTest resets the counters,
 * replaces the socket and starts both threads. The sender sends numbered datagrams tagged with a
 * fresh UUID, and the receiver parses each reply into the server's counts and the echoed packet
 * number. getPacketLoss turns these into loss, reordering and run-length figures, and stopTest
 * ends the threads and closes the socket.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Models.PacketLossResult;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

public class PacketLossTest {
    private static final String cloudFlareServerUrl = "cdn.speedtest.example";
    private static ReceiverThread receiverThread;
    private static SenderThread senderThread;
    private static DatagramSocket socket;
    private static InetAddress serverAddress;
    /**
     * Replaced by each startTest call; 250 applies only before the first call.
     */
    private static int maxPacketsCount = 250;
    private static Integer port;
    private static String testUUID;
    private static String testServerUrl;
    private static int packetClientSendCount = 0;
    private static int packetClientReceivedCount = 0;
    private static int packetServerReceivedCount = 0;
    private static int packetServerSendCount = 0;
    /**
     * Packet numbers echoed by the server, in arrival order; cleared at the start of each
     * startTest.
     */
    private static ArrayList<Integer> packetNumbers = new ArrayList<>();

    public static Double getPacketLossDL() {
        if (packetClientReceivedCount == 0) {
            return null;
        }
        // Compares what the server says it sent with what arrived: 100 sent and 95 received gives
        // 5.0. If the server reports 0 sent after replies have arrived, the division gives
        // Infinity, which is over 100, so null is returned.
        double packetLossDL = Math.abs(packetServerSendCount - packetClientReceivedCount) * 100.0 / packetServerSendCount;
        return packetLossDL > 100.0 ? null : packetLossDL;
    }

    public static Double getPacketLossUL() {
        if (packetClientReceivedCount == 0) {
            return null;
        }
        // Compares client sends with the server's received count: 250 sent and 240 received gives
        // 4.0. Like the DL value, it stays null until a reply has arrived.
        double packetLoss = Math.abs(packetClientSendCount - packetServerReceivedCount) * 100.0 / packetClientSendCount;
        return packetLoss > 100.0 ? null : packetLoss;
    }

    public static synchronized PacketLossResult getPacketLoss() {
        // testServerUrl is read here, so startTest must have run with a non-null URL; it is set
        // even for the skipped host, so this check sees it.
        if (testServerUrl.contains(cloudFlareServerUrl)) {
            return null;
        }
        PacketLossResult packetLossResult = new PacketLossResult();
        packetLossResult.packetLossDL = getPacketLossDL();
        packetLossResult.packetLossUL = getPacketLossUL();
        if (packetLossResult.packetLossDL != null && packetLossResult.packetLossUL != null) {
            packetLossResult.packetLoss = (packetLossResult.packetLossDL + packetLossResult.packetLossUL) * 0.5;
        }
        int expectedNumber = 0;
        int discardPacketCount = 0;
        int packetSequential = 0;
        int packetSequentialMin = 0;
        int packetSequentialMax = 0;
        for (Integer packetNumber : packetNumbers) {
            // Integer is unboxed here, so values compare numerically. Trace for arrivals
            // 0,1,2,5,6,3: the jump to 5 and the jump back to 3 each count as a discard, giving 2,
            // and the run before the first jump sets both min and max to 3.
            if (packetNumber != expectedNumber) {
                discardPacketCount++;
                if (packetSequential > 1 && (packetSequential < packetSequentialMin || packetSequentialMin == 0)) {
                    packetSequentialMin = packetSequential;
                }
                expectedNumber = packetNumber;
                packetSequential = 0;
            } else {
                packetSequential++;
            }
            expectedNumber++;
            packetSequentialMax = Math.max(packetSequential, packetSequentialMax);
        }
        // With 6 sent and 6 echoed none are lost, so the trace above gives 2 out of order and a
        // packetDiscard of 2 * 100.0 / 6, about 33.3.
        int packetLost = Math.abs(packetClientSendCount - packetNumbers.size());
        int packetsOutOfOrder = discardPacketCount - packetLost;
        if (packetsOutOfOrder < 0) {
            packetsOutOfOrder = 0;
        }
        packetLossResult.packetsOutOfOrder = packetsOutOfOrder;
        packetLossResult.maxSequential = packetSequentialMax;
        packetLossResult.minSequential = packetSequentialMin;
        packetLossResult.packetDiscard = (packetsOutOfOrder + packetLost) * 100.0 / packetClientSendCount;
        return packetLossResult;
    }

    public static void startTest(@SuppressWarnings("unused") Context context, String serverUrl, Integer packetsCount, Integer serverPort) {
        if (serverUrl == null) {
            return;
        }
        packetNumbers.clear();
        // Set before the host check, so even a skipped run updates the limit and the server URL
        // that getPacketLoss uses.
        maxPacketsCount = packetsCount;
        testServerUrl = serverUrl;
        if (serverUrl.contains(cloudFlareServerUrl)) {
            return;
        }
        port = serverPort;
        testUUID = UUID.randomUUID().toString();
        packetClientReceivedCount = 0;
        packetServerReceivedCount = 0;
        packetServerSendCount = 0;
        packetClientSendCount = 0;
        if (socket != null) {
            socket.close();
        }
        if (senderThread != null) {
            senderThread.interrupt();
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
        try {
            socket = new DatagramSocket();
            serverAddress = InetAddress.getByName(serverUrl);
            senderThread = new SenderThread();
            senderThread.start();
            receiverThread = new ReceiverThread();
            receiverThread.start();
        } catch (Exception e) {
            EDebug.l(e.toString());
        }
    }

    public static void stopTest() {
        if (senderThread != null) {
            senderThread.interrupt();
            senderThread = null;
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        // Closing after the interrupt matters for the receiver: a blocked DatagramSocket.receive
        // is not ended by interrupt alone, but closing makes it throw, and the loop then sees the
        // interrupt flag and exits.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static class SenderThread extends Thread {
        @Override
        public void run() {
            int i = 0;
            while (i < PacketLossTest.maxPacketsCount && !isInterrupted()) {
                // The payload is the version tag, the run UUID and the index padded to three
                // digits, for example SCv1|<uuid>|007 for index 7.
                byte[] bytes = ("SCv1|" + PacketLossTest.testUUID + "|" + String.format("%03d", i)).getBytes();
                DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, PacketLossTest.serverAddress, PacketLossTest.port);
                try {
                    // A failed send is not counted, yet i still advances, so it uses up one of the
                    // maxPacketsCount slots.
                    PacketLossTest.socket.send(datagramPacket);
                    PacketLossTest.packetClientSendCount++;
                    NetworkUtils.sleep(50L);
                } catch (Exception e) {
                }
                i++;
            }
        }
    }

    private static class ReceiverThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                // Replies longer than 2048 bytes are cut to the buffer size. A reply with fewer
                // than five fields or non-numeric ones throws, is logged and is skipped.
                byte[] buffer = new byte[2048];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    PacketLossTest.socket.receive(packet);
                    String[] data = new String(buffer, 0, packet.getLength()).split("\\|");
                    // The server counts are overwritten by each reply, not summed, so the last
                    // reply decides the totals. They change under the lock getPacketLoss reads
                    // them with.
                    synchronized (PacketLossTest.class) {
                        PacketLossTest.packetServerReceivedCount = Integer.parseInt(data[3]);
                        PacketLossTest.packetServerSendCount = Integer.parseInt(data[4]);
                        PacketLossTest.packetNumbers.add(Integer.parseInt(data[2]));
                        PacketLossTest.packetClientReceivedCount++;
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }
}
