/*
 * Models one observed mobile cell as a set of identity fields plus a running history of signal
 * samples for each metric, and converts platform CellInfo readings into that model. fillPCellInfo
 * copies one reading's identity fields and appends its range-checked signal values to the matching
 * lists. getServingCellInfo applies it to the first registered cell of a list, and
 * getNeighborCellInfoList applies it to every unregistered cell; getCellListSupportBGAndroid10 can
 * supply that list and asks for a fresh one when the cached list is stale. Integer.MAX_VALUE, or
 * null for strings, marks an identity field as unset, and getJsonObject, getHash and isValid all
 * test for that marker. getJsonObject writes either a count per distinct value of each metric or
 * only its latest sample.
 */
package com.bradania.android.sdk.Models.Passive;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.bradania.android.sdk.utils.SignalStrengthRanges;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Instances are mutable and have no synchronization of their own. Each fillPCellInfo call on the
 * same object overwrites the identity fields and appends one more sample per metric, so an object
 * can collect many readings of one cell over time.
 */
public class PCellInfo {

    /**
     * These four counters start at zero and change only through the increment methods, copy or
     * getDummyObject. getJsonObject writes connected and the two serving-connection counts only
     * when they are non-zero. It writes vis on every export that is not in last-sample mode, even
     * when vis is zero.
     */
    private int vis;
    private int connected;
    private int primaryServingConn;
    private int secondaryServingConn;
    /**
     * Integer.MAX_VALUE means unknown even though the field is a long, because every setter path
     * compares it against the int sentinel. getJsonObject also leaves out a value of -1.
     */
    private long cellId;
    private int channelNumber;
    /**
     * fillPCellInfo sets one of "Gsm", "Lte", "Wcdma", "Cdma", "Nr" or "Tdscdma". The value is
     * null on objects built with a null type until a reading fills it. The constructor and
     * getJsonObject test it with contains, while isValid uses exact matches.
     */
    private String type;
    /**
     * Each list keeps raw samples in arrival order, so its last element is the latest reading.
     * Duplicates are kept on purpose: the histogram that getJsonObject builds counts them.
     */
    private List<Integer> gsmRssi;
    private List<Integer> tdscdmaRsrp;
    private List<Integer> tdscdmaLevel;
    private List<Integer> gsmBer;
    private List<Integer> gsmLevel;
    private List<Integer> gsmTimingAdvance;
    private List<Integer> cdmaDbm;
    private List<Integer> cdmaEcio;
    private List<Integer> evdoSnr;
    private List<Integer> cdmaLevel;
    private List<Integer> lteRsrp;
    private List<Integer> lteRsrq;
    private List<Integer> lteRssnr;
    private List<Integer> lteCqi;
    private List<Integer> lteRssi;
    private List<Integer> lteLevel;
    private List<Integer> lteTimingAdvance;
    private List<Integer> wcdmaRscp;
    private List<Integer> nrSsSinr;
    private List<Integer> nrSsRsrq;
    private List<Integer> nrCsiSinr;
    private List<Integer> nrCsiRsrq;
    private List<Integer> nrLevel;
    private List<Integer> nrCsiRsrp;
    private List<Integer> nrSsRsrp;

    /**
     * Integer.MAX_VALUE means unset. The NR and TD-SCDMA branches of fillPCellInfo fill the string
     * forms MCCStr and MNCStr instead of the int MCC and MNC.
     */
    private int MCC, MNC, LAC, TAC, NrPci;
    private String MCCStr, MNCStr;

    /**
     * Wall-clock milliseconds at which the platform took the latest reading, as fillPCellInfo
     * works it out. It stays null until a reading is applied, and getJsonObject does not write it.
     */
    public Long timeStamp;

    /**
     * Set only for LTE readings on SDK 30 and above, and null otherwise. Neither getJsonObject nor
     * copy carries it.
     */
    public int[] bands;

    /**
     * Sub-identifiers derived from cellId by NetworkUtils helpers, one pair per technology. They
     * are recomputed in the constructor and again in getJsonObject, and each stays at
     * Integer.MAX_VALUE when its technology does not match type.
     */
    private int wcdmaRnc, wcdmaCellId;

    // lte cell id
    private int lteENBId, lteSectorId;

    // 5G NR cell id
    private int nrENBId, nrCellId;

    /**
     * Technology-specific identifiers, each unset at Integer.MAX_VALUE. A set one can make isValid
     * pass without a cellId, and several of them form part of getHash.
     */
    private int GSMBsic = Integer.MAX_VALUE;
    private int LTEPci = Integer.MAX_VALUE;
    private int CdmaNetworkId = Integer.MAX_VALUE;
    private int CdmaSystemId = Integer.MAX_VALUE;
    private int WcdmaPsc = Integer.MAX_VALUE;
    private int TdscdmaCpid = Integer.MAX_VALUE;

    /**
     * Builds an object whose identity fields are all unset and whose type is null, the same
     * starting state the static helpers create before they call fillPCellInfo.
     */
    public PCellInfo() {
        this(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
    }

    /**
     * With a null or unmatched type no sub-ids are derived, and every identifier starts at
     * Integer.MAX_VALUE. All sample lists start empty, so the later put methods and getters never
     * see null lists on a newly built object.
     */
    public PCellInfo(long cellId, String type, int channelNumber) {
        this.cellId = cellId;
        this.type = type;
        this.vis = 0;
        this.connected = 0;
        this.primaryServingConn = 0;
        this.secondaryServingConn = 0;

        this.TdscdmaCpid = Integer.MAX_VALUE;
        this.WcdmaPsc = Integer.MAX_VALUE;
        this.CdmaSystemId = Integer.MAX_VALUE;
        this.CdmaNetworkId = Integer.MAX_VALUE;
        this.LTEPci = Integer.MAX_VALUE;
        this.GSMBsic = Integer.MAX_VALUE;
        this.TAC = Integer.MAX_VALUE;
        this.LAC = Integer.MAX_VALUE;
        this.MNC = Integer.MAX_VALUE;
        this.MCC = Integer.MAX_VALUE;
        this.NrPci = Integer.MAX_VALUE;
        this.MNCStr = null;
        this.MCCStr = null;

        this.channelNumber = channelNumber;
        this.gsmRssi = new ArrayList<>();

        this.nrCellId = Integer.MAX_VALUE;
        this.nrENBId = Integer.MAX_VALUE;
        this.lteSectorId = Integer.MAX_VALUE;
        this.lteENBId = Integer.MAX_VALUE;
        this.wcdmaCellId = Integer.MAX_VALUE;
        this.wcdmaRnc = Integer.MAX_VALUE;

        // The contains tests accept any type string holding these words. Callers that pass a null
        // type, such as getServingCellInfo and getNeighborCellInfoList, get no derivation here and
        // rely on getJsonObject to derive the sub-ids later.
        if (type != null && type.contains("Wcdma")) {
            this.wcdmaRnc = NetworkUtils.getWcdmaRnc(cellId);
            this.wcdmaCellId = NetworkUtils.getWcdmaCellId(cellId);
        } else if (type != null && type.contains("Lte")) {
            this.lteENBId = NetworkUtils.getLteEnbId(cellId);
            this.lteSectorId = NetworkUtils.getLteSectorId(cellId);
        } else if (type != null && type.contains("Nr")) {
            this.nrENBId = NetworkUtils.getNrEnbId(cellId);
            this.nrCellId = NetworkUtils.getNrCellId(cellId);
        }

        this.nrCsiRsrp = new ArrayList<>();
        this.nrSsRsrp = new ArrayList<>();
        this.tdscdmaRsrp = new ArrayList<>();
        this.tdscdmaLevel = new ArrayList<>();
        this.gsmBer = new ArrayList<>();
        this.gsmLevel = new ArrayList<>();
        this.gsmTimingAdvance = new ArrayList<>();
        this.cdmaDbm = new ArrayList<>();
        this.cdmaEcio = new ArrayList<>();
        this.evdoSnr = new ArrayList<>();
        this.cdmaLevel = new ArrayList<>();
        this.lteRsrp = new ArrayList<>();
        this.lteRsrq = new ArrayList<>();
        this.lteRssnr = new ArrayList<>();
        this.lteCqi = new ArrayList<>();
        this.lteRssi = new ArrayList<>();
        this.lteLevel = new ArrayList<>();
        this.lteTimingAdvance = new ArrayList<>();
        this.wcdmaRscp = new ArrayList<>();
        this.nrSsSinr = new ArrayList<>();
        this.nrSsRsrq = new ArrayList<>();
        this.nrCsiSinr = new ArrayList<>();
        this.nrCsiRsrq = new ArrayList<>();
        this.nrLevel = new ArrayList<>();
    }

    /**
     * Builds a value-to-count histogram of the samples. For example, [-90, -85, -90] becomes {-90:
     * 2, -85: 1}. A null list gives an empty array, which getJsonObject treats as "no data".
     */
    private SparseIntArray convertListToSparseIntArray(List<Integer> list) {
        SparseIntArray sparseIntArray = new SparseIntArray();
        if (list == null)
            return sparseIntArray;

        try {
            for (int i : list) {
                // Integer.MAX_VALUE is the default for a missing key, so the first time a value is
                // seen it gets a count of 1, and every later sighting raises that count by one.
                int nTimes = sparseIntArray.get(i, Integer.MAX_VALUE);
                if (nTimes == Integer.MAX_VALUE) {
                    sparseIntArray.put(i, 1);
                } else {
                    sparseIntArray.put(i, ++nTimes);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return sparseIntArray;
    }

    /**
     * Never returns null. When neither PCI is set, it returns the NR field, which then holds the
     * Integer.MAX_VALUE sentinel.
     */
    public Integer getPCI() {
        // LTE PCI takes precedence over NR PCI
        if (LTEPci != Integer.MAX_VALUE) {
            return LTEPci;
        }
        return NrPci;
    }

    /**
     * The put methods append without any range check. fillPCellInfo checks each value through
     * SignalStrengthRanges before it calls them.
     */
    public void putNrLevel(int value) {
        nrLevel.add(value);
    }

    public void putNrCsiRsrq(int value) {
        nrCsiRsrq.add(value);
    }

    public void putNrCsiSinr(int value) {
        nrCsiSinr.add(value);
    }

    public void putNrSsRsrq(int value) {
        nrSsRsrq.add(value);
    }

    public void putNrSsSinr(int value) {
        nrSsSinr.add(value);
    }

    public void putWcdmaRscp(int value) {
        wcdmaRscp.add(value);
    }

    public void putLteTimingAdvance(int value) {
        lteTimingAdvance.add(value);
    }

    public void putLteLevel(int value) {
        lteLevel.add(value);
    }

    public void putLteRssi(int value) {
        lteRssi.add(value);
    }

    public void putLteCqi(int value) {
        lteCqi.add(value);
    }

    public void putLteRssnr(int value) {
        lteRssnr.add(value);
    }

    public void putLteRsrq(int value) {
        lteRsrq.add(value);
    }

    public void putLteRsrp(int value) {
        lteRsrp.add(value);
    }

    public void putCdmaLevel(int value) {
        cdmaLevel.add(value);
    }

    public void putEvdoSnr(int value) {
        evdoSnr.add(value);
    }

    public void putCdmaEcio(int value) {
        cdmaEcio.add(value);
    }

    public void putCdmaDbm(int value) {
        cdmaDbm.add(value);
    }

    public void putGsmTimingAdvance(int value) {
        gsmTimingAdvance.add(value);
    }

    public void putGsmLevel(int value) {
        gsmLevel.add(value);
    }

    public void putGsmBer(int value) {
        gsmBer.add(value);
    }

    public void putTdscdmaLevel(int value) {
        tdscdmaLevel.add(value);
    }

    public void putTdscdmaRsrp(int value) {
        tdscdmaRsrp.add(value);
    }

    public void putGsmRssi(int value) {
        gsmRssi.add(value);
    }

    public void putNrCsiRsrp(int value) {
        nrCsiRsrp.add(value);
    }

    public void putNrSsRsrp(int value) {
        nrSsRsrp.add(value);
    }

    /**
     * These getters return the internal lists themselves, not copies, so a caller that changes a
     * returned list also changes what getJsonObject and copy see.
     */
    public List<Integer> getGsmRssiList() { return gsmRssi; }

    public List<Integer> getTdscdmaRsrpList() { return tdscdmaRsrp; }

    public List<Integer> getTdscdmaLevelList() { return tdscdmaLevel; }

    public List<Integer> getGsmBerList() { return gsmBer; }

    public List<Integer> getGsmLevelList() { return gsmLevel; }

    public List<Integer> getGsmTimingAdvanceList() { return gsmTimingAdvance; }

    public List<Integer> getCdmaDbmList() { return cdmaDbm; }

    public List<Integer> getCdmaEcioList() { return cdmaEcio; }

    public List<Integer> getEvdoSnrList() { return evdoSnr; }

    public List<Integer> getCdmaLevelList() { return cdmaLevel; }

    public List<Integer> getLteRsrpList() { return lteRsrp; }

    public List<Integer> getLteRsrqList() { return lteRsrq; }

    public List<Integer> getLteRssnrList() { return lteRssnr; }

    public List<Integer> getLteCqiList() { return lteCqi; }

    public List<Integer> getLteRssiList() { return lteRssi; }

    public List<Integer> getLteLevelList() { return lteLevel; }

    public List<Integer> getLteTimingAdvanceList() { return lteTimingAdvance; }

    public List<Integer> getWcdmaRscpList() { return wcdmaRscp; }

    public List<Integer> getNrSsSinrList() { return nrSsSinr; }

    public List<Integer> getNrSsRsrqList() { return nrSsRsrq; }

    public List<Integer> getNrCsiSinrList() { return nrCsiSinr; }

    public List<Integer> getNrCsiRsrqList() { return nrCsiRsrq; }

    public List<Integer> getNrLevelList() { return nrLevel; }

    public List<Integer> getNrCsiRsrpList() { return nrCsiRsrp; }

    public List<Integer> getNrSsRsrpList() { return nrSsRsrp; }

    /**
     * Each of these getters returns the most recently appended sample, or null when no sample has
     * been recorded. For example, [-95, -92] gives -92.
     */
    public Integer getGsmRssi() {
        return (gsmRssi != null && !gsmRssi.isEmpty()) ? gsmRssi.get(gsmRssi.size() - 1) : null;
    }

    public Integer getTdscdmaRsrp() {
        return (tdscdmaRsrp != null && !tdscdmaRsrp.isEmpty()) ? tdscdmaRsrp.get(tdscdmaRsrp.size() - 1) : null;
    }

    public Integer getTdscdmaLevel() {
        return (tdscdmaLevel != null && !tdscdmaLevel.isEmpty()) ? tdscdmaLevel.get(tdscdmaLevel.size() - 1) : null;
    }

    public Integer getGsmBer() {
        return (gsmBer != null && !gsmBer.isEmpty()) ? gsmBer.get(gsmBer.size() - 1) : null;
    }

    public Integer getGsmLevel() {
        return (gsmLevel != null && !gsmLevel.isEmpty()) ? gsmLevel.get(gsmLevel.size() - 1) : null;
    }

    public Integer getGsmTimingAdvance() {
        return (gsmTimingAdvance != null && !gsmTimingAdvance.isEmpty()) ? gsmTimingAdvance.get(gsmTimingAdvance.size() - 1) : null;
    }

    public Integer getCdmaDbm() {
        return (cdmaDbm != null && !cdmaDbm.isEmpty()) ? cdmaDbm.get(cdmaDbm.size() - 1) : null;
    }

    public Integer getCdmaEcio() {
        return (cdmaEcio != null && !cdmaEcio.isEmpty()) ? cdmaEcio.get(cdmaEcio.size() - 1) : null;
    }

    public Integer getEvdoSnr() {
        return (evdoSnr != null && !evdoSnr.isEmpty()) ? evdoSnr.get(evdoSnr.size() - 1) : null;
    }

    public Integer getCdmaLevel() {
        return (cdmaLevel != null && !cdmaLevel.isEmpty()) ? cdmaLevel.get(cdmaLevel.size() - 1) : null;
    }

    public Integer getLteRsrp() {
        return (lteRsrp != null && !lteRsrp.isEmpty()) ? lteRsrp.get(lteRsrp.size() - 1) : null;
    }

    public Integer getLteRsrq() {
        return (lteRsrq != null && !lteRsrq.isEmpty()) ? lteRsrq.get(lteRsrq.size() - 1) : null;
    }

    public Integer getLteRssnr() {
        return (lteRssnr != null && !lteRssnr.isEmpty()) ? lteRssnr.get(lteRssnr.size() - 1) : null;
    }

    public Integer getLteCqi() {
        return (lteCqi != null && !lteCqi.isEmpty()) ? lteCqi.get(lteCqi.size() - 1) : null;
    }

    public Integer getLteRssi() {
        return (lteRssi != null && !lteRssi.isEmpty()) ? lteRssi.get(lteRssi.size() - 1) : null;
    }

    public Integer getLteLevel() {
        return (lteLevel != null && !lteLevel.isEmpty()) ? lteLevel.get(lteLevel.size() - 1) : null;
    }

    public Integer getLteTimingAdvance() {
        return (lteTimingAdvance != null && !lteTimingAdvance.isEmpty()) ? lteTimingAdvance.get(lteTimingAdvance.size() - 1) : null;
    }

    public Integer getWcdmaRscp() {
        return (wcdmaRscp != null && !wcdmaRscp.isEmpty()) ? wcdmaRscp.get(wcdmaRscp.size() - 1) : null;
    }

    public Integer getNrSsSinr() {
        return (nrSsSinr != null && !nrSsSinr.isEmpty()) ? nrSsSinr.get(nrSsSinr.size() - 1) : null;
    }

    public Integer getNrSsRsrq() {
        return (nrSsRsrq != null && !nrSsRsrq.isEmpty()) ? nrSsRsrq.get(nrSsRsrq.size() - 1) : null;
    }

    public Integer getNrCsiSinr() {
        return (nrCsiSinr != null && !nrCsiSinr.isEmpty()) ? nrCsiSinr.get(nrCsiSinr.size() - 1) : null;
    }

    public Integer getNrCsiRsrq() {
        return (nrCsiRsrq != null && !nrCsiRsrq.isEmpty()) ? nrCsiRsrq.get(nrCsiRsrq.size() - 1) : null;
    }

    public Integer getNrLevel() {
        return (nrLevel != null && !nrLevel.isEmpty()) ? nrLevel.get(nrLevel.size() - 1) : null;
    }

    public Integer getNrCsiRsrp() {
        return (nrCsiRsrp != null && !nrCsiRsrp.isEmpty()) ? nrCsiRsrp.get(nrCsiRsrp.size() - 1) : null;
    }

    public Integer getNrSsRsrp() {
        return (nrSsRsrp != null && !nrSsRsrp.isEmpty()) ? nrSsRsrp.get(nrSsRsrp.size() - 1) : null;
    }

    /**
     * These setters only store the value. Changing cellId or type afterwards does not refresh the
     * derived sub-ids until getJsonObject recomputes them.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setGSMBsic(int bsic) {
        this.GSMBsic = bsic;
    }

    public void setLTEPci(int pci) {
        this.LTEPci = pci;
    }

    public void setCdmaNetworkId(int cdmaNetworkId) {
        this.CdmaNetworkId = cdmaNetworkId;
    }

    public void setCdmaSystemId(int cdmaSystemId) {
        this.CdmaSystemId = cdmaSystemId;
    }

    public void setWcdmaPsc(int wcdmaPsc) {
        this.WcdmaPsc = wcdmaPsc;
    }

    public void setTdscdmaCpid(int tdscdmaCpid) {
        this.TdscdmaCpid = tdscdmaCpid;
    }

    /**
     * The int getters can return Integer.MAX_VALUE, meaning unset, and the string getters can
     * return null.
     */
    public int getMCC() { return this.MCC; }
    public int getMNC() { return this.MNC; }
    public int getLAC() { return this.LAC; }
    public String getMCCStr() { return this.MCCStr; }
    public String getMNCStr() { return this.MNCStr; }
    public int getTAC() { return this.TAC; }
    public int getConnected() { return this.connected; }

    /**
     * The counters are raised one at a time and have no bound. Which events count as visibility or
     * connection is decided by the callers.
     */
    public void incrementVis() {
        this.vis++;
    }

    public void incrementConnected() {
        this.connected++;
    }

    public void incrementPrimaryServingConn() { this.primaryServingConn++; }
    public void incrementSecondaryServingConn() { this.secondaryServingConn++; }

    /**
     * Plain stores. fillPCellInfo passes the platform values through unchanged, including whatever
     * the platform reports when a value is unavailable.
     */
    public void setMCC(int mcc) {
        this.MCC = mcc;
    }

    public void setMNC(int mnc) {
        this.MNC = mnc;
    }

    public void setLAC(int lac) {
        this.LAC = lac;
    }

    public void setTAC(int tac) { this.TAC = tac; }

    public void setMCCStr(String MCCStr) { this.MCCStr = MCCStr; }

    public void setMNCStr(String MNCStr) { this.MNCStr = MNCStr; }

    public void setNrPci(int nrPci) { this.NrPci = nrPci; }

    /**
     * A known cellId is enough to be valid. Without one, the cell is valid only if the identifier
     * matching its type is set; for "Cdma" that is the network or system id. Any other type is
     * invalid without a cellId. type is dereferenced here, so it must be non-null whenever cellId
     * is still the sentinel.
     */
    public boolean isValid() {
        // Any cellId other than the sentinel passes, including -1, which getJsonObject nonetheless
        // leaves out of the JSON.
        if (cellId != Integer.MAX_VALUE) {
            return true;
        } else {
            // An "Nr" type is not among these checks, so an NR cell whose NCI was unavailable is
            // invalid even when NrPci is set.
            if ((type.contentEquals("Gsm") && GSMBsic != Integer.MAX_VALUE)
                    || (type.contentEquals("Cdma")
                    && (CdmaNetworkId != Integer.MAX_VALUE ||  CdmaSystemId != Integer.MAX_VALUE))) {
                return true;
            } else if (type.contentEquals("Wcdma") && (WcdmaPsc != Integer.MAX_VALUE)) {
                return true;
            } else {
                if (type.contentEquals("Tdscdma") && (TdscdmaCpid != Integer.MAX_VALUE)) {
                    return true;
                } else return type.contentEquals("Lte") && (LTEPci != Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Same as getJsonObject(false): the full-history form, with a histogram per metric and the vis
     * counter included.
     */
    public JSONObject getJsonObject() {
        return getJsonObject(false);
    }

    /**
     * Writes only the fields that are set. With isLast true, vis is left out and each metric is
     * written as its latest raw sample instead of a histogram. Any exception thrown while the
     * object is filled is logged, and the fields written before it are still returned.
     */
    public JSONObject getJsonObject(boolean isLast) {

        // The sub-ids are recomputed here because objects filled by fillPCellInfo receive their
        // type and cellId after construction, through the setters. For example, an LTE reading on
        // an object built with a null type would otherwise export no LteENBId or LteSectorId.
        if (type != null && type.contains("Wcdma")) {
            wcdmaRnc = NetworkUtils.getWcdmaRnc(cellId);
            wcdmaCellId = NetworkUtils.getWcdmaCellId(cellId);
        } else if (type != null && type.contains("Lte")) {
            lteENBId = NetworkUtils.getLteEnbId(cellId);
            lteSectorId = NetworkUtils.getLteSectorId(cellId);
        } else if (type != null && type.contains("Nr")) {
            nrENBId = NetworkUtils.getNrEnbId(cellId);
            nrCellId = NetworkUtils.getNrCellId(cellId);
        }

        JSONObject obj = new JSONObject();

        // All histograms are built up front and outside the try, even in last-sample mode, where
        // they serve only to tell whether each list has any entries.
        JSONObject jsonGsmRssi = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(gsmRssi));
        JSONObject jsonNrCsiRsrp = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrCsiRsrp));
        JSONObject jsonNrSsRsrp = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrSsRsrp));

        JSONObject jsonTdscdmaRsrp = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(tdscdmaRsrp));
        JSONObject jsonTdscdmaLevel = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(tdscdmaLevel));
        JSONObject jsonGsmBer = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(gsmBer));
        JSONObject jsonGsmLevel = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(gsmLevel));
        JSONObject jsonGsmTimingAdvance = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(gsmTimingAdvance));
        JSONObject jsonCdmaDbm = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(cdmaDbm));
        JSONObject jsonCdmaEcio = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(cdmaEcio));
        JSONObject jsonEvdoSnr = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(evdoSnr));
        JSONObject jsonCdmaLevel = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(cdmaLevel));
        JSONObject jsonLteRsrp = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteRsrp));
        JSONObject jsonLteRsrq = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteRsrq));
        JSONObject jsonLteRssnr = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteRssnr));
        JSONObject jsonLteCqi = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteCqi));
        JSONObject jsonLteRssi = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteRssi));
        JSONObject jsonLteLevel = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteLevel));
        JSONObject jsonLteTimingAdvance = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(lteTimingAdvance));
        JSONObject jsonWcdmaRscp = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(wcdmaRscp));
        JSONObject jsonNrSsSinr = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrSsSinr));
        JSONObject jsonNrSsRsrq = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrSsRsrq));
        JSONObject jsonNrCsiSinr = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrCsiSinr));
        JSONObject jsonNrCsiRsrq = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrCsiRsrq));
        JSONObject jsonNrLevel = NetworkUtils.sparseIntArrayToJson(convertListToSparseIntArray(nrLevel));


        try {
            // Both the Integer.MAX_VALUE sentinel and -1 count as "no cell id" and are left out.
            if (cellId != Integer.MAX_VALUE && cellId != -1) {
                obj.put("cellId", cellId);
            }

            // In last-sample mode the visibility count is left out; the connection counters below
            // are still written when non-zero.
            if (!isLast) {
                obj.put("vis", vis);
            }

            obj.put("type", type);

            // The derived sub-ids appear only for the technology that matched type, since the
            // derivation above leaves the others at the sentinel.
            if (wcdmaCellId != Integer.MAX_VALUE)
                obj.put("WcdmaCellId", wcdmaCellId);

            if (wcdmaRnc != Integer.MAX_VALUE)
                obj.put("WcdmaRnc", wcdmaRnc);

            if (lteSectorId != Integer.MAX_VALUE)
                obj.put("LteSectorId", lteSectorId);

            if (lteENBId != Integer.MAX_VALUE)
                obj.put("LteENBId", lteENBId);

            if (nrENBId != Integer.MAX_VALUE)
                obj.put("NrENBId", nrENBId);

            if (nrCellId != Integer.MAX_VALUE)
                obj.put("NrCellId", nrCellId);

            // Zero is the untouched starting value of this counter, so a cell never counted as
            // connected carries no connected key.
            if (connected != 0)
                obj.put("connected", connected);

            // Each identifier is written under a fixed key only when it is not the sentinel, so
            // consumers must treat a missing key as unknown.
            if (GSMBsic != Integer.MAX_VALUE)
                obj.put("GsmBsic", GSMBsic);

            if (LTEPci != Integer.MAX_VALUE)
                obj.put("LtePci", LTEPci);

            if (CdmaNetworkId != Integer.MAX_VALUE)
                obj.put("CdmaNetworkId", CdmaNetworkId);

            if (CdmaSystemId != Integer.MAX_VALUE)
                obj.put("CdmaSystemId", CdmaSystemId);

            if (WcdmaPsc != Integer.MAX_VALUE)
                obj.put("WcdmaPsc", WcdmaPsc);

            if (TdscdmaCpid != Integer.MAX_VALUE)
                obj.put("TdscdmaCpid", TdscdmaCpid);

            // The channel number goes out as "chNum". CDMA readings never set it, so CDMA cells
            // usually have no such key.
            if (channelNumber != Integer.MAX_VALUE)
                obj.put("chNum", channelNumber);

            if (MCC != Integer.MAX_VALUE)
                obj.put("MCC", MCC);

            if (MNC != Integer.MAX_VALUE)
                obj.put("MNC", MNC);

            if (LAC != Integer.MAX_VALUE)
                obj.put("LAC", LAC);

            if (TAC != Integer.MAX_VALUE)
                obj.put("TAC", TAC);

            // The string forms of the country and network codes are written only when set, which
            // happens through the NR and TD-SCDMA readings.
            if (MCCStr != null)
                obj.put("MCCStr", MCCStr);

            if (MNCStr != null)
                obj.put("MNCStr", MNCStr);

            if (NrPci != Integer.MAX_VALUE)
                obj.put("NrPci", NrPci);

            // Like connected, these counters are written only when non-zero.
            if (primaryServingConn != 0)
                obj.put("primaryServingConn", primaryServingConn);

            if (secondaryServingConn != 0)
                obj.put("secondaryServingConn", secondaryServingConn);

            // Every metric follows this pattern: the key is written only when its histogram has
            // entries, that is, when the list holds samples. isLast picks the final raw sample
            // over the histogram object. With samples [2, 3], last-sample mode writes 3, and the
            // full form writes the histogram counting each value once.
            if (jsonGsmRssi.length() > 0) {
                if (isLast)
                    obj.put("GsmRssi", gsmRssi.get(gsmRssi.size() - 1));
                else
                    obj.put("GsmRssi", jsonGsmRssi);
            }

            if (jsonTdscdmaRsrp.length() > 0) {
                if (isLast)
                    obj.put("TdscdmaRsrp", tdscdmaRsrp.get(tdscdmaRsrp.size() - 1));
                else
                    obj.put("TdscdmaRsrp", jsonTdscdmaRsrp);
            }

            if (jsonTdscdmaLevel.length() > 0) {
                if (isLast)
                    obj.put("TdscdmaLevel", tdscdmaLevel.get(tdscdmaLevel.size() - 1));
                else
                    obj.put("TdscdmaLevel", jsonTdscdmaLevel);
            }

            if (jsonGsmBer.length() > 0) {
                if (isLast)
                    obj.put("GsmBer", gsmBer.get(gsmBer.size() - 1));
                else
                    obj.put("GsmBer", jsonGsmBer);
            }

            if (jsonGsmLevel.length() > 0) {
                if (isLast)
                    obj.put("GsmLevel", gsmLevel.get(gsmLevel.size() - 1));
                else
                    obj.put("GsmLevel", jsonGsmLevel);
            }

            if (jsonGsmTimingAdvance.length() > 0) {
                if (isLast)
                    obj.put("GsmTimingAdvance", gsmTimingAdvance.get(gsmTimingAdvance.size() - 1));
                else
                    obj.put("GsmTimingAdvance", jsonGsmTimingAdvance);
            }

            if (jsonCdmaDbm.length() > 0) {
                if (isLast)
                    obj.put("CdmaDbm", cdmaDbm.get(cdmaDbm.size() - 1));
                else
                    obj.put("CdmaDbm", jsonCdmaDbm);
            }

            if (jsonCdmaEcio.length() > 0) {
                if (isLast)
                    obj.put("CdmaEcio", cdmaEcio.get(cdmaEcio.size() - 1));
                else
                    obj.put("CdmaEcio", jsonCdmaEcio);
            }

            if (jsonEvdoSnr.length() > 0) {
                if (isLast)
                    obj.put("EvdoSnr", evdoSnr.get(evdoSnr.size() - 1));
                else
                    obj.put("EvdoSnr", jsonEvdoSnr);
            }

            if (jsonCdmaLevel.length() > 0) {
                if (isLast)
                    obj.put("CdmaLevel", cdmaLevel.get(cdmaLevel.size() - 1));
                else
                    obj.put("CdmaLevel", jsonCdmaLevel);
            }

            if (jsonLteRsrp.length() > 0) {
                if (isLast)
                    obj.put("LteRsrp", lteRsrp.get(lteRsrp.size() - 1));
                else
                    obj.put("LteRsrp", jsonLteRsrp);
            }

            if (jsonLteRsrq.length() > 0) {
                if (isLast)
                    obj.put("LteRsrq", lteRsrq.get(lteRsrq.size() - 1));
                else
                    obj.put("LteRsrq", jsonLteRsrq);
            }

            if (jsonLteRssnr.length() > 0) {
                if (isLast)
                    obj.put("LteRssnr", lteRssnr.get(lteRssnr.size() - 1));
                else
                    obj.put("LteRssnr", jsonLteRssnr);
            }

            if (jsonLteCqi.length() > 0) {
                if (isLast)
                    obj.put("LteCqi", lteCqi.get(lteCqi.size() - 1));
                else
                    obj.put("LteCqi", jsonLteCqi);
            }

            if (jsonLteRssi.length() > 0) {
                if (isLast)
                    obj.put("LteRssi", lteRssi.get(lteRssi.size() - 1));
                else
                    obj.put("LteRssi", jsonLteRssi);
            }

            if (jsonLteLevel.length() > 0) {
                if (isLast)
                    obj.put("LteLevel", lteLevel.get(lteLevel.size() - 1));
                else
                    obj.put("LteLevel", jsonLteLevel);
            }

            if (jsonLteTimingAdvance.length() > 0) {
                if (isLast)
                    obj.put("LteTimingAdvance", lteTimingAdvance.get(lteTimingAdvance.size() - 1));
                else
                    obj.put("LteTimingAdvance", jsonLteTimingAdvance);
            }

            if (jsonWcdmaRscp.length() > 0) {
                if (isLast)
                    obj.put("WcdmaRscp", wcdmaRscp.get(wcdmaRscp.size() - 1));
                else
                    obj.put("WcdmaRscp", jsonWcdmaRscp);
            }

            if (jsonNrSsSinr.length() > 0) {
                if (isLast)
                    obj.put("NrSsSinr", nrSsSinr.get(nrSsSinr.size() - 1));
                else
                    obj.put("NrSsSinr", jsonNrSsSinr);
            }

            if (jsonNrSsRsrq.length() > 0) {
                if (isLast)
                    obj.put("NrSsRsrq", nrSsRsrq.get(nrSsRsrq.size() - 1));
                else
                    obj.put("NrSsRsrq", jsonNrSsRsrq);
            }

            if (jsonNrCsiSinr.length() > 0) {
                if (isLast)
                    obj.put("NrCsiSinr", nrCsiSinr.get(nrCsiSinr.size() - 1));
                else
                    obj.put("NrCsiSinr", jsonNrCsiSinr);
            }

            if (jsonNrCsiRsrq.length() > 0) {
                if (isLast)
                    obj.put("NrCsiRsrq", nrCsiRsrq.get(nrCsiRsrq.size() - 1));
                else
                    obj.put("NrCsiRsrq", jsonNrCsiRsrq);
            }

            if (jsonNrLevel.length() > 0) {
                if (isLast)
                    obj.put("NrLevel", nrLevel.get(nrLevel.size() - 1));
                else
                    obj.put("NrLevel", jsonNrLevel);
            }

            if (jsonNrCsiRsrp.length() > 0) {
                if (isLast)
                    obj.put("NrCsiRsrp", nrCsiRsrp.get(nrCsiRsrp.size() - 1));
                else
                    obj.put("NrCsiRsrp", jsonNrCsiRsrp);
            }

            if (jsonNrSsRsrp.length() > 0) {
                if (isLast)
                    obj.put("NrSsRsrp", nrSsRsrp.get(nrSsRsrp.size() - 1));
                else
                    obj.put("NrSsRsrp", jsonNrSsRsrp);
            }

        } catch (Exception e) { EDebug.l(e); }

        return obj;
    }

    public long getCellId() {
        return cellId;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) { this.type = type; }

    /**
     * Two cells match when their hashes match, so fields that getHash leaves out, such as MCC,
     * MNC, TAC, the counters and the samples, do not affect equality. The argument must not be
     * null.
     */
    public boolean isEqual(PCellInfo pCellInfo) {
        return getHash().contentEquals(pCellInfo.getHash());
    }

    /**
     * Returns null for a null source. The constructor re-derives the WCDMA, LTE and NR sub-ids
     * from cellId and type. Only the fields assigned below are carried over; bands keep the value
     * the constructor gives them.
     */
    public static PCellInfo copy(PCellInfo source) {
        if (source == null)
            return null;

        // Passing cellId and type to the constructor re-derives the sub-ids for the matching
        // technology, so the LTE and NR sub-ids on the copy come from that derivation rather than
        // from the source.
        PCellInfo target = new PCellInfo(source.cellId, source.type, source.channelNumber);

        // Each of these fields is copied by value; fields not listed, such as bands and the LTE
        // and NR sub-ids, keep the constructor's values.
        target.timeStamp = source.timeStamp;
        target.vis = source.vis;
        target.connected = source.connected;
        target.cellId = source.cellId;
        target.channelNumber = source.channelNumber;
        target.type = source.type;
        target.MCC = source.MCC;
        target.MNC = source.MNC;
        target.LAC = source.LAC;
        target.primaryServingConn = source.primaryServingConn;
        target.secondaryServingConn = source.secondaryServingConn;
        target.TAC = source.TAC;
        target.MCCStr = source.MCCStr;
        target.MNCStr = source.MNCStr;
        target.NrPci = source.NrPci;

        // Each list is copied into a new ArrayList of the same immutable Integer values, so
        // appending to either object afterwards does not affect the other.
        target.gsmRssi = new ArrayList<>(source.gsmRssi);
        target.tdscdmaRsrp = new ArrayList<>(source.tdscdmaRsrp);
        target.tdscdmaLevel = new ArrayList<>(source.tdscdmaLevel);
        target.gsmBer = new ArrayList<>(source.gsmBer);
        target.gsmLevel = new ArrayList<>(source.gsmLevel);
        target.gsmTimingAdvance = new ArrayList<>(source.gsmTimingAdvance);
        target.cdmaDbm = new ArrayList<>(source.cdmaDbm);
        target.cdmaEcio = new ArrayList<>(source.cdmaEcio);
        target.evdoSnr = new ArrayList<>(source.evdoSnr);
        target.cdmaLevel = new ArrayList<>(source.cdmaLevel);
        target.lteRsrp = new ArrayList<>(source.lteRsrp);
        target.lteRsrq = new ArrayList<>(source.lteRsrq);
        target.lteRssnr = new ArrayList<>(source.lteRssnr);
        target.lteCqi = new ArrayList<>(source.lteCqi);
        target.lteRssi = new ArrayList<>(source.lteRssi);
        target.lteLevel = new ArrayList<>(source.lteLevel);
        target.lteTimingAdvance = new ArrayList<>(source.lteTimingAdvance);
        target.wcdmaRscp = new ArrayList<>(source.wcdmaRscp);
        target.nrSsSinr = new ArrayList<>(source.nrSsSinr);
        target.nrSsRsrq = new ArrayList<>(source.nrSsRsrq);
        target.nrCsiSinr = new ArrayList<>(source.nrCsiSinr);
        target.nrCsiRsrq = new ArrayList<>(source.nrCsiRsrq);
        target.nrLevel = new ArrayList<>(source.nrLevel);
        target.nrCsiRsrp = new ArrayList<>(source.nrCsiRsrp);
        target.nrSsRsrp = new ArrayList<>(source.nrSsRsrp);

        // The source's WCDMA sub-ids overwrite the ones the constructor derived, which makes them
        // match the source even if its cellId changed after they were computed.
        target.wcdmaCellId = source.wcdmaCellId;
        target.wcdmaRnc = source.wcdmaRnc;

        target.GSMBsic = source.GSMBsic;
        target.LTEPci = source.LTEPci;
        target.CdmaNetworkId = source.CdmaNetworkId;
        target.CdmaSystemId = source.CdmaSystemId;
        target.WcdmaPsc = source.WcdmaPsc;
        target.TdscdmaCpid = source.TdscdmaCpid;

        return target;
    }

    @Override
    public String toString() {
        return "PCellInfo{"
                + "vis=" + vis
                + ", cellId=" + cellId
                + ", channelNumber=" + channelNumber
                + ", type='" + type + '\''
                + ", GsmRssi=" + gsmRssi
                + ", MCC=" + MCC
                + ", MNC=" + MNC
                + ", LAC=" + LAC
                + ", TAC=" + TAC
                + "}";
    }

    /**
     * Joins cellId, channel number, type and four technology identifiers with "-", for example
     * "111-222-Lte-" followed by the remaining ids, and hashes that string. A null type appears as
     * the text "null", and unset ids appear as 2147483647, so two cells with nothing set but type
     * still produce equal hashes.
     */
    public String getHash() {
        StringBuilder sb = new StringBuilder();
        sb.append(cellId);
        sb.append("-");
        sb.append(channelNumber);
        sb.append("-");
        sb.append(type);
        sb.append("-");
        sb.append(TdscdmaCpid);
        sb.append("-");
        sb.append(NrPci);
        sb.append("-");
        sb.append(GSMBsic);
        sb.append("-");
        sb.append(LTEPci);
        sb.append("-");
        sb.append(WcdmaPsc);

        return NetworkUtils.hashString(sb.toString());
    }

    /**
     * Single-method listener that receives a list of platform CellInfo objects.
     */
    public interface ICellListCallback {

        void onCellListUpdate(List<CellInfo> list);
    }

    /**
     * Returns the platform's cached cell list when it is fresh enough or the SDK is below 29.
     * Otherwise it asks for an update and polls for up to 500 ms for the callback to deliver one.
     * The result can be null, the stale cached list, or the fresh list, depending on timing and
     * failures.
     */
    public static List<CellInfo> getCellListSupportBGAndroid10(Context context, final TelephonyManager tMgr) {
        // One-element arrays act as mutable holders that the anonymous callback can write to,
        // because captured locals must be effectively final.
        final boolean[] isComplete = {false};
        final List[] list = {null};

        try {
            // getAllCellInfo can throw, for example a SecurityException when location permission
            // is missing. Such an error is ignored and leaves the holder null, and that null then
            // flows out as the result on the early-return paths.
            list[0] = tMgr.getAllCellInfo();
        } catch (Exception ignored) {
        }

        try {
            // requestCellInfoUpdate exists only from API 29, so older systems get the cached list
            // as it is.
            if (Build.VERSION.SDK_INT < 29) {
                return list[0];
            }

            boolean isOld = true;
            // Freshness is judged from the first entry only. An empty or null list counts as old
            // and triggers an update request.
            if (list[0] != null && list[0].size() >= 1) {
                long age;
                // From API 30, getTimestampMillis is read against elapsedRealtime in milliseconds.
                // API 29 falls back to the nanosecond getTimeStamp, converted to milliseconds. For
                // example, an elapsed realtime of 10,000 ms and a stamp of 8,500 ms give an age of
                // 1,500 ms.
                if (Build.VERSION.SDK_INT >= 30) {
                    age = SystemClock.elapsedRealtime() - ((CellInfo) list[0].get(0)).getTimestampMillis();
                } else {
                    age = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - ((CellInfo) list[0].get(0)).getTimeStamp(), TimeUnit.NANOSECONDS);
                }

                // Readings younger than 3,000 ms are returned without a refresh. The 1,500 ms
                // example passes, while an age of 3,000 ms or more leads to a new request.
                if (age < 3000) {
                    isOld = false;
                }
            }

            if (!isOld) {
                return list[0];
            }

            // asynchronously request a fresh list of cells
            tMgr.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cellInfoList) {
                    // The callback runs on the main executor and replaces the holder's list with
                    // its own copy. It sets isComplete inside the same lock that the polling loop
                    // uses, so the waiting thread sees the list and the flag together.
                    synchronized (list) {
                        list[0] = new ArrayList<>(cellInfoList);
                        isComplete[0] = true;
                    }
                }
            });

        } catch (Exception ignored) {
            // Any failure while checking the age or sending the request returns the list read so
            // far, which may be null, without waiting.
            return list[0];
        }

        // waiting for a new list of cells to complete receiving
        long deadline = System.currentTimeMillis() + 500;
        // Checks every 5 ms until 500 ms have passed on the wall clock, so at most about 100
        // checks run before it gives up. An interrupt during the sleep ends the wait early.
        try {
            while (System.currentTimeMillis() < deadline) {
                synchronized (list) {
                    if (isComplete[0])
                        return list[0];
                }
                Thread.sleep(5);
            }
        } catch (Exception ignored) {
        }

        // After the deadline, returns whatever the holder has under the lock. That is the fresh
        // list if the callback arrived after the last check, and the old cached list otherwise.
        synchronized (list) {
            return list[0];
        }
    }

    /**
     * Returns null for a null or empty input. Otherwise it returns a list, possibly empty, with
     * one new object per unregistered cell, in input order. If a reading fails partway through,
     * the objects built so far are returned.
     */
    public static List<PCellInfo> getNeighborCellInfoList(final List<CellInfo> cellList) {
        List<PCellInfo> destinationCellList = new ArrayList<>();

        if (cellList == null) {
            return null;
        }

        try {
            // Iterates over a snapshot copy, so changes the caller later makes to its list do not
            // affect this loop.
            List<CellInfo> list = new ArrayList<>(cellList);
            if(list.isEmpty()) {
                return null;
            }

            for (CellInfo cell : list) {
                if (!cell.isRegistered()) {
                    // Each neighbor gets its own object that starts fully unset with a null type,
                    // so fillPCellInfo supplies every identity field from that single reading.
                    PCellInfo pCellInfo = new PCellInfo(Integer.MAX_VALUE, null, Integer.MAX_VALUE);
                    fillPCellInfo(cell, pCellInfo);
                    destinationCellList.add(pCellInfo);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return destinationCellList;
    }

    /**
     * Fills one object from the first registered cell only; any later registered cells are
     * ignored. Returns null for a null or empty input, for any exception, or when no identity came
     * through.
     */
    public static PCellInfo getServingCellInfo(final List<CellInfo> cellList) {
        PCellInfo pCellInfo = new PCellInfo(Integer.MAX_VALUE, null, Integer.MAX_VALUE);

        if (cellList == null) {
            return null;
        }

        try {
            List<CellInfo> list = new ArrayList<>(cellList);
            if(list.isEmpty()) {
                return null;
            }

            for (CellInfo cell : list) {
                // The loop stops at the first registered entry. With no registered entry, the
                // object stays unset and the check below rejects it.
                if (cell.isRegistered()) {
                    fillPCellInfo(cell, pCellInfo);
                    break;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }

        // The object is rejected only when both the channel number and the cell id are unset. A
        // CDMA reading has no channel number but sets a base-station id, so it passes on its cell
        // id.
        if (pCellInfo.getChannelNumber() == Integer.MAX_VALUE
                && pCellInfo.getCellId() == Integer.MAX_VALUE) {
            return null;
        }

        return pCellInfo;
    }

    /**
     * Overwrites the identity fields and type with the reading's values and appends each signal
     * value that passes its SignalStrengthRanges check. Metrics that are missing, out of range or
     * unsupported on the running SDK are simply not appended. Readings of a type not handled below
     * change only timeStamp.
     */
    public static void fillPCellInfo(CellInfo cellInfo, PCellInfo pCellInfo) {
        // Turns the reading's realtime stamp into wall-clock time. For example, a reading taken
        // 2,000,000,000 ns ago gives elapsedMs 2,000, and timeStamp becomes the current time minus
        // 2,000 ms.
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - cellInfo.getTimeStamp());
        pCellInfo.timeStamp = System.currentTimeMillis() - elapsedMs;

        if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
            pCellInfo.setChannelNumber(cellIdentityGsm.getArfcn());
            pCellInfo.setGSMBsic(cellIdentityGsm.getBsic());

            CellSignalStrengthGsm ss = ((CellInfoGsm) cellInfo).getCellSignalStrength();

            pCellInfo.setLAC(cellIdentityGsm.getLac());
            pCellInfo.setMCC(cellIdentityGsm.getMcc());
            pCellInfo.setMNC(cellIdentityGsm.getMnc());
            pCellInfo.setType("Gsm");
            pCellInfo.setCellId(cellIdentityGsm.getCid());

            // The dBm value is used when it is valid. Otherwise the ASU level is converted, and
            // nothing is stored when neither works.
            if (SignalStrengthRanges.GsmRanges.validDbm(ss.getDbm()) != null) {
                pCellInfo.putGsmRssi(ss.getDbm());
            } else if (SignalStrengthRanges.GsmRanges.asuToDbm(ss.getAsuLevel()) != null) {
                pCellInfo.putGsmRssi(SignalStrengthRanges.GsmRanges.asuToDbm(ss.getAsuLevel()));
            }

            // The bit error rate is read only on API 29 and above, and the timing advance below
            // only on API 26 and above.
            if (Build.VERSION.SDK_INT >= 29) {
                if (SignalStrengthRanges.GsmRanges.validBer(ss.getBitErrorRate()) != null) {
                    pCellInfo.putGsmBer(ss.getBitErrorRate());
                }
            }

            if (SignalStrengthRanges.GsmRanges.validLevel(ss.getLevel()) != null) {
                pCellInfo.putGsmLevel(ss.getLevel());
            }

            if (Build.VERSION.SDK_INT >= 26) {
                if (SignalStrengthRanges.GsmRanges.validTimingAdvance(ss.getTimingAdvance()) != null) {
                    pCellInfo.putGsmTimingAdvance(ss.getTimingAdvance());
                }
            }

        } else if (cellInfo instanceof CellInfoLte) {
            // LTE fills TAC rather than LAC, and also sets the physical cell id, which getPCI
            // prefers over the NR one.
            CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
            pCellInfo.setChannelNumber(cellIdentityLte.getEarfcn());
            CellSignalStrengthLte ss = ((CellInfoLte) cellInfo).getCellSignalStrength();

            pCellInfo.setTAC(cellIdentityLte.getTac());
            pCellInfo.setMCC(cellIdentityLte.getMcc());
            pCellInfo.setMNC(cellIdentityLte.getMnc());
            pCellInfo.setType("Lte");
            pCellInfo.setCellId(cellIdentityLte.getCi());
            pCellInfo.setLTEPci(cellIdentityLte.getPci());

            if (Build.VERSION.SDK_INT >= 30) {
                pCellInfo.bands = cellIdentityLte.getBands();
            }

            // On SDK 25 and below the first condition fails at once, so RSRP always comes from the
            // ASU conversion there.
            if (Build.VERSION.SDK_INT >= 26 && SignalStrengthRanges.LteRanges.validRsrp(ss.getRsrp()) != null) {
                pCellInfo.putLteRsrp(ss.getRsrp());
            } else if (SignalStrengthRanges.LteRanges.asuToRsrp(ss.getAsuLevel()) != null) {
                pCellInfo.putLteRsrp(SignalStrengthRanges.LteRanges.asuToRsrp(ss.getAsuLevel()));
            }

            if (Build.VERSION.SDK_INT >= 26) {
                if (SignalStrengthRanges.LteRanges.validRsrq(ss.getRsrq()) != null) {
                    pCellInfo.putLteRsrq(ss.getRsrq());
                }
            }

            if (Build.VERSION.SDK_INT >= 26) {
                // The raw value is divided by 10 with integer division, which truncates toward
                // zero, before both the range check and the store. For example, 125 becomes 12 and
                // -7 becomes 0.
                if (SignalStrengthRanges.LteRanges.validRssnr(ss.getRssnr() / 10) != null) {
                    pCellInfo.putLteRssnr(ss.getRssnr() / 10);
                }
            }

            if (Build.VERSION.SDK_INT >= 26) {
                if (SignalStrengthRanges.LteRanges.validCqi(ss.getCqi()) != null) {
                    pCellInfo.putLteCqi(ss.getCqi());
                }
            }

            // RSSI is read only from API 29. Level and timing advance below have no SDK gate.
            if (Build.VERSION.SDK_INT >= 29) {
                if (SignalStrengthRanges.LteRanges.validRssi(ss.getRssi()) != null) {
                    pCellInfo.putLteRssi(ss.getRssi());
                }
            }

            if (SignalStrengthRanges.LteRanges.validLevel(ss.getLevel()) != null) {
                pCellInfo.putLteLevel(ss.getLevel());
            }

            if (SignalStrengthRanges.LteRanges.validTimingAdvance(ss.getTimingAdvance()) != null) {
                pCellInfo.putLteTimingAdvance(ss.getTimingAdvance());
            }

        } else if (cellInfo instanceof CellInfoWcdma) {
            // WCDMA keeps its signal as RSCP taken from getDbm, falling back to a conversion of
            // the ASU level when that value fails its check.
            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
            pCellInfo.setChannelNumber(cellIdentityWcdma.getUarfcn());
            CellSignalStrengthWcdma ss = ((CellInfoWcdma) cellInfo).getCellSignalStrength();

            pCellInfo.setLAC(cellIdentityWcdma.getLac());
            pCellInfo.setMCC(cellIdentityWcdma.getMcc());
            pCellInfo.setMNC(cellIdentityWcdma.getMnc());
            pCellInfo.setType("Wcdma");
            pCellInfo.setCellId(cellIdentityWcdma.getCid());
            pCellInfo.setWcdmaPsc(cellIdentityWcdma.getPsc());

            if (SignalStrengthRanges.WcdmaRanges.validRscp(ss.getDbm()) != null) {
                pCellInfo.putWcdmaRscp(ss.getDbm());
            } else if (SignalStrengthRanges.WcdmaRanges.asuToRscp(ss.getAsuLevel()) != null) {
                pCellInfo.putWcdmaRscp(SignalStrengthRanges.WcdmaRanges.asuToRscp(ss.getAsuLevel()));
            }
        } else if (cellInfo instanceof CellInfoCdma) {
            // CDMA sets no channel number and no MCC or MNC, so those fields keep the values the
            // object already had.
            CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
            pCellInfo.setType("Cdma");
            CellSignalStrengthCdma ss = ((CellInfoCdma) cellInfo).getCellSignalStrength();

            pCellInfo.setCellId(cellIdentityCdma.getBasestationId());

            pCellInfo.setCdmaNetworkId(cellIdentityCdma.getNetworkId());
            pCellInfo.setCdmaSystemId(cellIdentityCdma.getSystemId());

            // The first valid value among the CDMA, EVDO and generic dBm readings is stored, and
            // at most one sample is appended.
            if (SignalStrengthRanges.CdmaRanges.validDbm(ss.getCdmaDbm()) != null) {
                pCellInfo.putCdmaDbm(ss.getCdmaDbm());
            } else if (SignalStrengthRanges.CdmaRanges.validDbm(ss.getEvdoDbm()) != null) {
                pCellInfo.putCdmaDbm(ss.getEvdoDbm());
            } else if (SignalStrengthRanges.CdmaRanges.validDbm(ss.getDbm()) != null) {
                pCellInfo.putCdmaDbm(ss.getDbm());
            }

            // Ec/Io prefers the CDMA value over the EVDO one, and stores nothing when both fail
            // the check.
            if (SignalStrengthRanges.CdmaRanges.validEcio(ss.getCdmaEcio()) != null) {
                pCellInfo.putCdmaEcio(ss.getCdmaEcio());
            } else if (SignalStrengthRanges.CdmaRanges.validEcio(ss.getEvdoEcio()) != null) {
                pCellInfo.putCdmaEcio(ss.getEvdoEcio());
            }

            if (SignalStrengthRanges.CdmaRanges.validEvdoSnr(ss.getEvdoSnr()) != null) {
                pCellInfo.putEvdoSnr(ss.getEvdoSnr());
            }

            if (SignalStrengthRanges.CdmaRanges.validLevel(ss.getLevel()) != null) {
                pCellInfo.putCdmaLevel(ss.getLevel());
            }

        } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr) {
            // The SDK check comes before the instanceof test, so the NR and TD-SCDMA classes,
            // which exist only from API 29, are referenced only on such systems.
            CellIdentity cellIdentity = ((CellInfoNr) cellInfo).getCellIdentity();
            // An NR reading whose identity is not a CellIdentityNr is skipped completely and sets
            // no type, so the object keeps its earlier identity.
            if (cellIdentity instanceof CellIdentityNr) {
                CellIdentityNr cellIdentityNr = (CellIdentityNr) cellIdentity;
                pCellInfo.setChannelNumber(cellIdentityNr.getNrarfcn());
                pCellInfo.setTAC(cellIdentityNr.getTac());
                // NR reports the country and network codes only as strings, so the int MCC and MNC
                // stay at their earlier values.
                pCellInfo.setMCCStr(cellIdentityNr.getMccString());
                pCellInfo.setMNCStr(cellIdentityNr.getMncString());
                pCellInfo.setType("Nr");

                CellSignalStrengthNr ss = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();

                // getNci returns a long. Its unavailable marker is mapped to the int sentinel used
                // everywhere else, so isValid, getHash and getJsonObject treat it as unset.
                pCellInfo.setCellId(cellIdentityNr.getNci() == CellInfo.UNAVAILABLE_LONG ? Integer.MAX_VALUE : cellIdentityNr.getNci());
                pCellInfo.setNrPci(cellIdentityNr.getPci());


                if (SignalStrengthRanges.NrRanges.validSsSinr(ss.getSsSinr()) != null) {
                    pCellInfo.putNrSsSinr(ss.getSsSinr());
                }

                if (SignalStrengthRanges.NrRanges.validSsRsrq(ss.getSsRsrq()) != null) {
                    pCellInfo.putNrSsRsrq(ss.getSsRsrq());
                }

                // SS RSRP falls back to the generic dBm value when the SS reading is invalid. CSI
                // RSRP below has no fallback.
                if (SignalStrengthRanges.NrRanges.validRsrp(ss.getSsRsrp()) != null) {
                    pCellInfo.putNrSsRsrp(ss.getSsRsrp());
                } else if (SignalStrengthRanges.NrRanges.validRsrp(ss.getDbm()) != null) {
                    pCellInfo.putNrSsRsrp(ss.getDbm());
                }

                if (SignalStrengthRanges.NrRanges.validCsiSinr(ss.getCsiSinr()) != null) {
                    pCellInfo.putNrCsiSinr(ss.getCsiSinr());
                }

                if (SignalStrengthRanges.NrRanges.validCsiRsrq(ss.getCsiRsrq()) != null) {
                    pCellInfo.putNrCsiRsrq(ss.getCsiRsrq());
                }

                if (SignalStrengthRanges.NrRanges.validRsrp(ss.getCsiRsrp()) != null) {
                    pCellInfo.putNrCsiRsrp(ss.getCsiRsrp());
                }

                if (SignalStrengthRanges.NrRanges.validLevel(ss.getLevel()) != null) {
                    pCellInfo.putNrLevel(ss.getLevel());
                }
            }

        } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoTdscdma) {
            // TD-SCDMA stores its RSCP in the list named tdscdmaRsrp, with getDbm as the fallback
            // when the RSCP fails its check.
            CellIdentityTdscdma cellIdentityTdscdma = ((CellInfoTdscdma) cellInfo).getCellIdentity();
            pCellInfo.setChannelNumber(cellIdentityTdscdma.getUarfcn());
            pCellInfo.setLAC(cellIdentityTdscdma.getLac());

            pCellInfo.setMCCStr(cellIdentityTdscdma.getMccString());
            pCellInfo.setMNCStr(cellIdentityTdscdma.getMncString());
            pCellInfo.setType("Tdscdma");
            CellSignalStrengthTdscdma ss = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();

            pCellInfo.setCellId(cellIdentityTdscdma.getCid());
            pCellInfo.setTdscdmaCpid(cellIdentityTdscdma.getCpid());

            if (SignalStrengthRanges.TdscdmaRanges.validRscp(ss.getRscp()) != null) {
                pCellInfo.putTdscdmaRsrp(ss.getRscp());
            } else if (SignalStrengthRanges.TdscdmaRanges.validRscp(ss.getDbm()) != null) {
                pCellInfo.putTdscdmaRsrp(ss.getDbm());
            }

            if (SignalStrengthRanges.TdscdmaRanges.validLevel(ss.getLevel()) != null) {
                pCellInfo.putTdscdmaLevel(ss.getLevel());
            }
        }
    }

    /**
     * Builds a fully populated sample object with fixed values and two entries in every list,
     * without reading any platform data.
     */
    public static PCellInfo getDummyObject() {

        PCellInfo pCellInfo = new PCellInfo();

        pCellInfo.vis = 2;
        pCellInfo.connected = 2;
        pCellInfo.cellId = 111;
        pCellInfo.channelNumber = 222;
        // Because type is "Lte", getJsonObject recomputes lteENBId and lteSectorId from cellId 111
        // and replaces the 12s set below. The WCDMA and NR sub-ids keep 12, since their
        // recomputation is skipped.
        pCellInfo.type = "Lte";
        pCellInfo.MCC = 12;
        pCellInfo.MNC = 12;
        pCellInfo.LAC = 12;
        pCellInfo.primaryServingConn = 22;
        pCellInfo.secondaryServingConn = 22;
        pCellInfo.TAC = 22;
        pCellInfo.MCCStr = "11";
        pCellInfo.MNCStr = "22";
        pCellInfo.NrPci = 123;

        pCellInfo.wcdmaRnc = 12;
        pCellInfo.wcdmaCellId = 12;
        pCellInfo.lteENBId = 12;
        pCellInfo.lteSectorId = 12;
        pCellInfo.nrENBId = 12;
        pCellInfo.nrCellId = 12;
        pCellInfo.GSMBsic = 12;
        pCellInfo.LTEPci = 12;
        pCellInfo.CdmaNetworkId = 12;
        pCellInfo.CdmaSystemId = 12;
        pCellInfo.WcdmaPsc = 12;
        pCellInfo.TdscdmaCpid = 12;

        // Each list gets [2, 3], so every histogram counts each value once, and last-sample mode
        // and the latest getters yield 3.
        pCellInfo.gsmRssi.add(2);
        pCellInfo.gsmRssi.add(3);

        pCellInfo.tdscdmaRsrp.add(2);
        pCellInfo.tdscdmaRsrp.add(3);

        pCellInfo.tdscdmaLevel.add(2);
        pCellInfo.tdscdmaLevel.add(3);

        pCellInfo.gsmBer.add(2);
        pCellInfo.gsmBer.add(3);

        pCellInfo.gsmLevel.add(2);
        pCellInfo.gsmLevel.add(3);

        pCellInfo.gsmTimingAdvance.add(2);
        pCellInfo.gsmTimingAdvance.add(3);

        pCellInfo.cdmaDbm.add(2);
        pCellInfo.cdmaDbm.add(3);

        pCellInfo.cdmaEcio.add(2);
        pCellInfo.cdmaEcio.add(3);

        pCellInfo.evdoSnr.add(2);
        pCellInfo.evdoSnr.add(3);

        pCellInfo.cdmaLevel.add(2);
        pCellInfo.cdmaLevel.add(3);

        pCellInfo.lteRsrp.add(2);
        pCellInfo.lteRsrp.add(3);

        pCellInfo.lteRsrq.add(2);
        pCellInfo.lteRsrq.add(3);

        pCellInfo.lteRssnr.add(2);
        pCellInfo.lteRssnr.add(3);

        pCellInfo.lteCqi.add(2);
        pCellInfo.lteCqi.add(3);

        pCellInfo.lteRssi.add(2);
        pCellInfo.lteRssi.add(3);

        pCellInfo.lteLevel.add(2);
        pCellInfo.lteLevel.add(3);

        pCellInfo.lteTimingAdvance.add(2);
        pCellInfo.lteTimingAdvance.add(3);

        pCellInfo.wcdmaRscp.add(2);
        pCellInfo.wcdmaRscp.add(3);

        pCellInfo.nrSsRsrq.add(2);
        pCellInfo.nrSsRsrq.add(3);

        pCellInfo.nrCsiSinr.add(2);
        pCellInfo.nrCsiSinr.add(3);

        pCellInfo.nrCsiRsrq.add(2);
        pCellInfo.nrCsiRsrq.add(3);

        pCellInfo.nrLevel.add(2);
        pCellInfo.nrLevel.add(3);

        pCellInfo.nrCsiRsrp.add(2);
        pCellInfo.nrCsiRsrp.add(3);

        pCellInfo.nrSsRsrp.add(2);
        pCellInfo.nrSsRsrp.add(3);
        pCellInfo.nrSsSinr.add(2);
        pCellInfo.nrSsSinr.add(3);

        return pCellInfo;
    }

}
