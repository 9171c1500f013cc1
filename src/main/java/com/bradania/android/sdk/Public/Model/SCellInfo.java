/*
 * Plain holder that is filled through setters and read through toString, with getters only for LAC
 * and TAC. The numeric identifiers start at Integer.MAX_VALUE, the signal Integers and the strings
 * at null, and the flags at false. An unset identifier can therefore be told apart from a measured
 * zero.
 */
package com.bradania.android.sdk.Public.Model;

/**
 * Serving cell of one SIM, as handed to the SDK's caller in a speed test result. Integer.MAX_VALUE
 * and null mean a value is unavailable.
 */
public class SCellInfo {
    private int LAC = Integer.MAX_VALUE;
    private int TAC = Integer.MAX_VALUE;
    /**
     * A long that holds Integer.MAX_VALUE (2147483647), not Long.MAX_VALUE, so one sentinel check
     * covers it and the int fields alike.
     */
    private long cellId = Integer.MAX_VALUE;
    private int MCC = Integer.MAX_VALUE;
    private int MNC = Integer.MAX_VALUE;
    private int channelNumber = Integer.MAX_VALUE;
    private String type;
    /**
     * Boxed so that a reading that is not available stays null instead of taking a number.
     */
    private Integer gsmRSSI, wcdmaRSCP, lteRSRP, nrRSRP, lteRSSNR, lteCQI, lteRSRQ, nrSINR;
    private String networkOperator, networkOperatorName, simOperator, simOperatorName;
    private boolean fromCallSim, fromDataSim, roaming;

    public int getLAC() {
        return LAC;
    }

    /**
     * No range check: any int is stored, and storing Integer.MAX_VALUE marks the value as
     * unavailable again.
     */
    public void setLAC(int LAC) {
        this.LAC = LAC;
    }

    public int getTAC() {
        return TAC;
    }

    public void setTAC(int TAC) {
        this.TAC = TAC;
    }

    /**
     * Takes a long, so cell ids above the int range fit.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public void setMCC(int MCC) {
        this.MCC = MCC;
    }

    public void setMNC(int MNC) {
        this.MNC = MNC;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Passing null puts a reading back to unavailable.
     */
    public void setGsmRSSI(Integer gsmRSSI) {
        this.gsmRSSI = gsmRSSI;
    }

    public void setWcdmaRSCP(Integer wcdmaRSCP) {
        this.wcdmaRSCP = wcdmaRSCP;
    }

    public void setLteRSRP(Integer lteRSRP) {
        this.lteRSRP = lteRSRP;
    }

    public void setNrRSRP(Integer nrRSRP) {
        this.nrRSRP = nrRSRP;
    }

    public void setLteRSSNR(Integer lteRSSNR) {
        this.lteRSSNR = lteRSSNR;
    }

    public void setLteCQI(Integer lteCQI) {
        this.lteCQI = lteCQI;
    }

    public void setLteRSRQ(Integer lteRSRQ) {
        this.lteRSRQ = lteRSRQ;
    }

    public void setNrSINR(Integer nrSINR) {
        this.nrSINR = nrSINR;
    }

    /**
     * The operator strings are kept as given, and toString prints them in quotes.
     */
    public void setNetworkOperator(String networkOperator) {
        this.networkOperator = networkOperator;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    public void setSimOperatorName(String simOperatorName) {
        this.simOperatorName = simOperatorName;
    }

    public void setFromCallSim(boolean fromCallSim) {
        this.fromCallSim = fromCallSim;
    }

    public void setFromDataSim(boolean fromDataSim) {
        this.fromDataSim = fromDataSim;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * Prints every field; an unset identifier shows as 2147483647 and an unset string as 'null' in
     * quotes.
     */
    @Override
    public String toString() {
        return "SCellInfo{" +
                "type='" + type + '\'' +
                ", cellId=" + cellId +
                ", LAC=" + LAC +
                ", TAC=" + TAC +
                ", MCC=" + MCC +
                ", MNC=" + MNC +
                ", channelNumber=" + channelNumber +
                ", gsmRSSI=" + gsmRSSI +
                ", wcdmaRSCP=" + wcdmaRSCP +
                ", lteRSRP=" + lteRSRP +
                ", lteRSRQ=" + lteRSRQ +
                ", lteRSSNR=" + lteRSSNR +
                ", lteCQI=" + lteCQI +
                ", nrRSRP=" + nrRSRP +
                ", nrSINR=" + nrSINR +
                ", networkOperator='" + networkOperator + '\'' +
                ", networkOperatorName='" + networkOperatorName + '\'' +
                ", simOperator='" + simOperator + '\'' +
                ", simOperatorName='" + simOperatorName + '\'' +
                ", fromCallSim=" + fromCallSim +
                ", fromDataSim=" + fromDataSim +
                ", roaming=" + roaming +
                '}';
    }
}
