/*
 * Public fields: the Integer ones stay null when not set, and the int and long ones default to 0.
 */
package com.bradania.android.sdk.Public.Model;

/** The serving cell's coverage at the end of a speed test. */
public class CellCoverageInfo {
    public Integer signalLevel;
    public Integer signalQuality;
    public Integer lac;
    public int snr;
    public Integer pci;
    public int channelNumber;
    public long cellId;
    public int mcc;
    public int mnc;
}
