/*
 * Mutable holder: the Double losses start as null, while the int counts and packetDiscard start at
 * zero.
 */
package com.bradania.android.sdk.Models;

/** Packet loss figures of one PacketLossTest run. Loss values are percentages, null when unknown. */
public class PacketLossResult {
    public Double packetLoss;
    public Double packetLossUL;
    public Double packetLossDL;
    public int packetsOutOfOrder;
    public int maxSequential;
    public int minSequential;
    public double packetDiscard;
}
