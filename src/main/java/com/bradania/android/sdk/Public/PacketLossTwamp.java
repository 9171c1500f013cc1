/*
 * Measures UDP round trips to a host whose replies carry back the sequence number and send time,
 * and turns them into loss, jitter, ordering and latency figures. The string overload parses
 * "|"-separated key=value options and hands them to the main overload. That overload runs a sender
 * thread and a receiver thread on one socket and sleeps through the whole window. It then closes
 * the socket and joins the receiver before reading the shared counters and lists. Figures come
 * back as a "|key=value" string and, when any reply counted, also in the static lastResult.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.core.speedtest.UploadPostThread;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class PacketLossTwamp {
    /**
     * Cleared at the start of each main-overload run and set only when a reply was counted, so it
     * is null after a run with none; all callers share this one static slot.
     */
    public static Result lastResult = null;

    /**
     * outOfOrder holds sequence breaks before lost packets are subtracted, and ping is the lowest
     * RTT in milliseconds.
     */
    public static class Result {
        public double packetLoss;
        public int jitter;
        public double packetDiscard;
        public int outOfOrder;
        public int ping;
        public List<Long> pingSamples;
    }

    /**
     * Unknown keys are ignored and missing ones keep their defaults, so "host=h|packetCount=20"
     * uses port 2112 and a 50 ms interval. A value that fails to parse returns "|ERROR".
     */
    public static String runTest(String input) {
        try {
            String host = "";
            int port = 2112, packetCount = 10;
            long interval = 50;

            for (String param : input.split(Pattern.quote("|"))) {
                if (param.startsWith("host="))
                    host = param.substring("host=".length());
                else if (param.startsWith("port="))
                    port = Integer.parseInt(param.substring("port=".length()));
                else if (param.startsWith("packetCount="))
                    packetCount = Integer.parseInt(param.substring("packetCount=".length()));
                else if (param.startsWith("interval="))
                    interval = Long.parseLong(param.substring("interval=".length()));
            }

            return runTest(host, packetCount, port, interval, 44);
        } catch (Exception ignored) {}
        return "|ERROR";
    }

    /**
     * Returns "|ERROR" when no reply passes the filter and the full "|PacketsSend=..." list on
     * success. After a logged exception it returns whatever text was built by then, which is empty
     * if the failure came before replies were counted.
     */
    public static String runTest(final String host, final Integer packetCount, final Integer port, final Long interval, final int packetSize) {
        String result = "";
        try {
            lastResult = null;
            long startTime = System.currentTimeMillis();
            // One interval per packet plus one second: the defaults give 50 * 10 + 1000 = 1500 ms.
            long maxTime = (interval * packetCount) + 1000;
            AtomicInteger packetSend = new AtomicInteger();
            AtomicInteger packetReceive = new AtomicInteger();
            List<Integer> packetIds = new ArrayList<>();
            List<Long> rttList = new ArrayList<>();

            InetAddress address = InetAddress.getByName(host);
            final DatagramSocket socket = new DatagramSocket();
            Thread threadSend = new Thread(() -> {
                // Each datagram is "TWAMPv1|", the sequence number zero-padded to three digits,
                // "|", the send time in ms, "|" and a payload; the receiver reads fields 1 and 2
                // back from the reply. packetSend counts only sends that did not throw.
                for (int i = 0; i < packetCount; i++) {
                    String data = "TWAMPv1|" + String.format("%03d", i) + "|" + System.currentTimeMillis() + "|" + UploadPostThread.generatePayload(packetSize - 26);
                    DatagramPacket packet = new DatagramPacket(data.getBytes(), data.getBytes().length, address, port);
                    try {
                        socket.send(packet);
                        packetSend.getAndIncrement();
                        NetworkUtils.sleep(interval);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            });
            threadSend.start();
            Thread threadReceive = new Thread(() -> {
                try {
                    while (System.currentTimeMillis() - startTime < maxTime) {
                        byte[] buffer = new byte[2048];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                            String response = new String(buffer, 0, packet.getLength());
                            String[] fields = response.split("\\|");
                            long timeDiff = System.currentTimeMillis() - Long.parseLong(fields[2]);
                            // Only round trips strictly between 0 and 10000 ms count, so a reply
                            // arriving in the same millisecond it was stamped is dropped, as are
                            // times 10 s or older.
                            if (timeDiff > 0 && timeDiff < 10000) {
                                packetReceive.getAndIncrement();
                                packetIds.add(Integer.parseInt(fields[1]));
                                rttList.add(timeDiff);
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            });
            threadReceive.start();
            // Waits the full window even when every reply has already come back. Closing the
            // socket then ends a receive still waiting, so the receiver has finished with the
            // lists before they are read.
            Thread.sleep(maxTime);
            socket.close();
            threadReceive.join();
            if (packetReceive.get() > 0) {
                result += "|PacketsSend=" + packetSend.get();

                // The absolute difference keeps loss from going negative, and the result is capped
                // at 100; 10 sent and 8 received gives 20.0.
                double packetLoss = Math.min((Math.abs(packetSend.get() - packetReceive.get()) * 100.0) / packetSend.get(), 100);
                result += "|PacketLoss=" + packetLoss;

                int packetLossCount = Math.abs(packetSend.get() - packetReceive.get());
                result += "|PacketLossCount=" + packetLossCount;

                String rtts = "";
                for (Long rtt : rttList)
                    rtts += rtt + ":";
                result = result + "|RTT=" + rtts;

                // Jitter is the mean absolute change between consecutive RTTs in arrival order;
                // RTTs 20, 30, 25 give changes 10 and 5. Starting at -1 skips the first sample,
                // since every accepted RTT is positive.
                Long previousRTT = -1L;
                long summ = 0;
                int counts = 0;
                for (Long rtt : rttList) {
                    if (previousRTT > 0) {
                        summ += Math.abs(rtt - previousRTT);
                        counts++;
                    }
                    previousRTT = rtt;
                }

                // The long division truncates. A single RTT gives a jitter of 0.
                int jitter = counts > 0 ? (int) (summ / counts) : 0;
                result += "|Jitter=" + jitter;

                int outOfOrderCount = 0;
                int minSequential = 0;
                int maxSequential = 0;
                int sequential = 0;
                int previous = 0;
                // previous holds the id expected next. A match extends the current run; a mismatch
                // counts a break, resets the expectation to the received id and starts a new run.
                // Ids 0, 1, 3, 4 give one break and two runs of 2, so MinSequential and
                // MaxSequential are both 2. Runs of 1 never set minSequential, which stays 0 when
                // no run is longer.
                for (Integer packetId : packetIds) {
                    if (packetId != previous) {
                        previous = packetId;
                        outOfOrderCount++;
                        if (sequential > 1) {
                            if (minSequential == 0)
                                minSequential = sequential;
                            else
                                minSequential = Math.min(sequential, minSequential);
                        }
                        sequential = 1;
                    } else
                        sequential++;
                    previous++;

                    maxSequential = Math.max(sequential, maxSequential);
                }
                if (sequential > 1) {
                    if (minSequential == 0)
                        minSequential = sequential;
                    else
                        minSequential = Math.min(sequential, minSequential);
                }

                int sequenceBreaks = outOfOrderCount;
                // Removes one break per lost packet, floored at 0; the 0, 1, 3, 4 example with
                // five sent gives 1 - 1 = 0.
                outOfOrderCount = outOfOrderCount - packetLossCount;
                if (outOfOrderCount < 0)
                    outOfOrderCount = 0;

                result += "|OutOfOrderCount=" + outOfOrderCount;
                result += "|MinSequential=" + minSequential;
                result += "|MaxSequential=" + maxSequential;

                long min = rttList.get(0);
                long max = rttList.get(0);
                long sum = 0;
                for (Long p : rttList) {
                    sum += p;
                    if (p < min)
                        min = p;
                    if (p > max)
                        max = p;
                }
                double avg = sum / rttList.size();

                result += "|min=" + min;
                result += "|max=" + max;
                result += "|avg=" + NetworkUtils.roundTo(avg, 2);

                // Adds the adjusted out-of-order count to the lost count: 10 sent, 8 received and
                // 1 out of order gives 30.0.
                double discard = ((Math.abs(packetSend.get() - packetReceive.get()) + outOfOrderCount) * 100.0) / packetSend.get();
                result += "|PacketDiscard=" + discard;

                lastResult = new Result();
                lastResult.jitter = jitter;
                lastResult.packetLoss = packetLoss;
                lastResult.packetDiscard = discard;
                // The raw break count is stored, so this can exceed the OutOfOrderCount in the
                // returned string.
                lastResult.outOfOrder = sequenceBreaks;
                lastResult.ping = (int) min;
                lastResult.pingSamples = new ArrayList<>();
                lastResult.pingSamples.addAll(rttList);
            } else
                result = result + "|ERROR";
        } catch (Exception e) {
            EDebug.l(e.toString());
        }
        return result;
    }
}
