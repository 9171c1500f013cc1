/*
 * Holds ping statistics in which -1 marks a value not yet known, and derives loss and discard
 * percentages from the packet counts. It can also merge counts and samples from other results, or
 * fill min, avg and max from the stored samples.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PingResult {

    public float min = -1;
    public float avg = -1;
    public float max = -1;
    public float mdev = -1;
    public int packetsTransmitted = -1;
    public int packetsReceived = -1;
    public int packetsOutOfOrder = 0;
    public List<Float> array = new ArrayList<>();

    /**
     * Integer division truncates the received share, so 3 sent and 2 received gives 100 - 66 = 34.
     */
    public int getPacketLoss() {
        if (packetsReceived == -1 || packetsTransmitted == -1 || packetsTransmitted == 0)
            return -1;
        return 100 - ((packetsReceived*100) / packetsTransmitted);
    }

    /**
     * Returns -1 when the counts are unknown or nothing was sent, as getPacketLoss does. For
     * example, 10 sent, 8 received and 1 out of order gives 30.0.
     */
    public double getPacketDiscard() {
        if (packetsReceived == -1 || packetsTransmitted == -1 || packetsTransmitted == 0)
            return -1;
        return ((packetsTransmitted - packetsReceived) + packetsOutOfOrder) * 100.0 / packetsTransmitted;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "min=" + min +
                ", avg=" + avg +
                ", max=" + max +
                ", mdev=" + mdev +
                ", packetLoss=" + getPacketLoss() + "%" +
                ", packetsTransmitted=" + packetsTransmitted +
                ", packetsReceived=" + packetsReceived +
                ", array=" + Arrays.toString(array.toArray()) +
                '}';
    }

    /**
     * Merges samples and counts only; a -1 count on either side is taken as 0, and min, avg, max,
     * mdev and packetsOutOfOrder keep their own values.
     */
    public void append(PingResult r) {
        if (r == null)
            return;
        array.addAll(r.array);

        if (packetsReceived == -1)
            packetsReceived = r.packetsReceived == -1 ? 0 : r.packetsReceived;
        else
            packetsReceived += r.packetsReceived == -1 ? 0 : r.packetsReceived;

        if (packetsTransmitted == -1)
            packetsTransmitted = r.packetsTransmitted == -1 ? 0: r.packetsTransmitted;
        else
            packetsTransmitted += r.packetsTransmitted == -1 ? 0 : r.packetsTransmitted;
    }

    /**
     * A null source yields a new result with the default -1 values; the sample list is a new list,
     * so later appends to one do not change the other.
     */
    public static PingResult copy(PingResult pingResult) {
        PingResult r = new PingResult();

        if (pingResult == null)
            return r;

        r.min = pingResult.min;
        r.avg = pingResult.avg;
        r.max = pingResult.max;
        r.mdev = pingResult.mdev;
        r.packetsTransmitted = pingResult.packetsTransmitted;
        r.packetsReceived = pingResult.packetsReceived;
        r.packetsOutOfOrder = pingResult.packetsOutOfOrder;
        r.array = new ArrayList<>(pingResult.array);

        return r;
    }

    /**
     * Samples of -1 are skipped, and avg, min and max are filled only where they are still -1;
     * samples 10, -1, 20, 15 give min 10, max 20 and avg 15.0.
     */
    public void calcFromArray() {
        if (array.isEmpty())
            return;

        float count = 0;
        float sum = 0;

        float min = -1;
        float max = -1;

        for (Float p : array) {
            if (p == -1)
                continue;

            if (min == -1)
                min = p;

            if (max == -1)
                max = p;

            if (p > max)
                max = p;

            if (p < min)
                min = p;

            count ++;
            sum += p;
        }

        // When every sample is -1, count stays 0 and avg is left as it was, while min and max
        // remain -1.
        if (avg == -1 && count != 0)
            avg = NetworkUtils.roundTo(sum / count, 2);

        if (this.min == -1)
            this.min = min;

        if (this.max == -1)
            this.max = max;
    }
}
