/*
 * Carries one run's received and expected packet counts, jitter, ordering and run-length figures,
 * stall counts and times, and a MOS value as plain fields. One constructor sets them and getters
 * and setters expose them. Packet loss is the only figure derived rather than stored.
 */
package com.bradania.android.sdk.Public;

public class RtpResult {

    /**
     * receivedPackets and numPackets together drive getPacketLossPercentage; every other field is
     * stored and returned unchanged.
     */
    private int receivedPackets;
    private float maxJitter;
    private float meanJitter;
    private int outOfOrder;
    private int minSequential;
    private int maxSequential;
    private int numberOfStalls;
    private long avgStallTime;
    private int numPackets;
    private float MOS;

    /**
     * Arguments are stored as given, with no range checks.
     */
    public RtpResult(int receivedPackets, float maxJitter, float meanJitter, int outOfOrder, int minSequential, int maxSequential,
                     int numberOfStalls, long avgStallTime, int numPackets, float MOS) {
        this.receivedPackets = receivedPackets;
        this.maxJitter = maxJitter;
        this.meanJitter = meanJitter;
        this.outOfOrder = outOfOrder;
        this.minSequential = minSequential;
        this.maxSequential = maxSequential;
        this.numberOfStalls = numberOfStalls;
        this.avgStallTime = avgStallTime;
        this.numPackets = numPackets;
        this.MOS = MOS;
    }

    public int getReceivedPackets() {
        return receivedPackets;
    }

    /**
     * Changing this or numPackets changes what getPacketLossPercentage returns.
     */
    public void setReceivedPackets(int receivedPackets) {
        this.receivedPackets = receivedPackets;
    }

    public float getMaxJitter() {
        return maxJitter;
    }

    public void setMaxJitter(float maxJitter) {
        this.maxJitter = maxJitter;
    }

    public float getMeanJitter() {
        return meanJitter;
    }

    public void setMeanJitter(float meanJitter) {
        this.meanJitter = meanJitter;
    }

    public int getOutOfOrder() {
        return outOfOrder;
    }

    public void setOutOfOrder(int outOfOrder) {
        this.outOfOrder = outOfOrder;
    }

    public int getMinSequential() {
        return minSequential;
    }

    public void setMinSequential(int minSequential) {
        this.minSequential = minSequential;
    }

    public int getMaxSequential() {
        return maxSequential;
    }

    public void setMaxSequential(int maxSequential) {
        this.maxSequential = maxSequential;
    }

    public int getNumberOfStalls() {
        return numberOfStalls;
    }

    public void setNumberOfStalls(int numberOfStalls) {
        this.numberOfStalls = numberOfStalls;
    }

    public long getAvgStallTime() {
        return avgStallTime;
    }

    public void setAvgStallTime(long avgStallTime) {
        this.avgStallTime = avgStallTime;
    }

    public int getNumPackets() {
        return numPackets;
    }

    public void setNumPackets(int numPackets) {
        this.numPackets = numPackets;
    }

    public float getMOS() {
        return MOS;
    }

    public void setMOS(float MOS) {
        this.MOS = MOS;
    }

    /**
     * Returns 0 rather than dividing when numPackets is 0. Otherwise 90 received of 100 gives (1 -
     * 0.9) * 100, about 10.0 given float rounding. Nothing clamps the result, so receivedPackets
     * above numPackets yields a negative percentage.
     */
    public float getPacketLossPercentage() {
        if(this.numPackets == 0)
            return 0;
        return (1.0f - (float)this.receivedPackets / this.numPackets) * 100.0f;
    }

    /**
     * Lists the stored fields only; the derived loss percentage is not included.
     */
    @Override
    public String toString() {
        return "RtpResult{" +
                "receivedPackets=" + receivedPackets +
                ", maxJitter=" + maxJitter +
                ", meanJitter=" + meanJitter +
                ", outOfOrder=" + outOfOrder +
                ", minSequential=" + minSequential +
                ", maxSequential=" + maxSequential +
                ", numberOfStalls=" + numberOfStalls +
                ", avgStallTime=" + avgStallTime +
                ", numPackets=" + numPackets +
                ", MOS=" + MOS +
                '}';
    }
}
