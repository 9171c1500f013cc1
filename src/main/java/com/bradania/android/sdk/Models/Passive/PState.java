/*
 * Keeps one snapshot of cellular state for one SIM subscription and turns it into JSON and into
 * the public SCellInfo model. Fields prefixed t are read synchronously from TelephonyManager by
 * generateNewState, which also registers, once per object, a PhoneStateListener on a dedicated
 * Looper thread that fills the l-prefixed fields asynchronously. A companion timeout thread wakes
 * every second: it clears signal values when signal callbacks go quiet, and it unregisters the
 * listener and quits its looper once 30 s pass with no new generateNewState call, so callers must
 * keep calling generateNewState to keep the listener alive. Integer.MAX_VALUE throughout means
 * "unknown or not yet received", and fillJson, getSCellInfo and isChanged all read the snapshot
 * after generateNewState has filled it. getPStatePerSIMList builds one object per active
 * subscription.
 */
package com.bradania.android.sdk.Models.Passive;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.CellularTech;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.measurement.SubscriptionHelper;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.bradania.android.sdk.utils.SignalStrengthRanges;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class PState {

    /**
     * Non-null while the listener is registered. It is assigned on the listener thread and cleared
     * by the timeout thread's finally block, which is what lets the next generateNewState register
     * again.
     */
    private PhoneStateListener pStateListener;
    /**
     * At most one of these is meant to run. Starting a new one interrupts the previous one.
     */
    private Thread pStateListenerTimeoutThread;
    /**
     * Hosts the Looper that delivers the listener's callbacks. Looper.loop keeps it alive until
     * the timeout thread quits that looper.
     */
    private Thread pStateListenerThread;

    /**
     * The l-prefixed call, data and service state values are written only by the listener
     * callbacks and stay Integer.MAX_VALUE until the first matching event arrives.
     */
    public int lCallState = Integer.MAX_VALUE;
    public int lDataConnection = Integer.MAX_VALUE;
    public int lServiceState = Integer.MAX_VALUE;
    /**
     * Declared volatile because the listener thread writes it and other threads read it.
     */
    public volatile String lServiceStateStr = null;
    public volatile String lSignalStrengthStr = null;
    /**
     * Holds the last SignalStrength object as delivered. It is shared by reference with copies and
     * is not cleared by resetSignals.
     */
    public SignalStrength lSignalStrength = null;
    /**
     * Stores getRssnr undivided, while lLTE_RSSNR holds the value divided by 10, and it is written
     * only when the divided value passes validRssnr. It starts at 0, not Integer.MAX_VALUE, and
     * resetSignals and copy leave it alone, so it keeps the last accepted reading.
     */
    public int SNR = 0;

    // TDSCDMA
    public int lTDSCDMA_RSRP  = Integer.MAX_VALUE;
    /**
     * Filled from getRscp, falling back to getDbm, on API 29 and later.
     */
    public int lTDSCDMA_LEVEL  = Integer.MAX_VALUE;
    // GSM
    public int lGSM_RSSI  = Integer.MAX_VALUE;
    /**
     * Like the other validated signal fields, this is set only when the SignalStrengthRanges check
     * accepts the reading. Otherwise it stays at the Integer.MAX_VALUE left by resetSignals.
     */
    public int lGSM_BER  = Integer.MAX_VALUE;
    public int lGSM_LEVEL  = Integer.MAX_VALUE;
    /**
     * Comes from getTimingAdvance on API 29 and later, and only when validTimingAdvance accepts
     * it.
     */
    public int lGSM_TIMING_ADVANCE  = Integer.MAX_VALUE;
    // CDMA
    public int lCDMA_dBm = Integer.MAX_VALUE;
    /**
     * Filled from getCdmaEcio, with getEvdoEcio used when the CDMA value is rejected.
     */
    public int lCDMA_ECIO = Integer.MAX_VALUE;
    public int lEVDO_SNR = Integer.MAX_VALUE;
    public int lCDMA_LEVEL = Integer.MAX_VALUE;
    // LTE
    public int lLTE_RSRP = Integer.MAX_VALUE;
    /**
     * Each LTE value comes from the first CellSignalStrengthLte in a report. Before API 29 the
     * RSRP, RSRQ, RSSNR and CQI values are read through reflection instead.
     */
    public int lLTE_RSRQ = Integer.MAX_VALUE;
    /**
     * Holds getRssnr divided by 10 with integer division, so 135 becomes 13 and -15 becomes -1.
     */
    public int lLTE_RSSNR = Integer.MAX_VALUE;
    public int lLTE_CQI = Integer.MAX_VALUE;
    public int lLTE_RSSI = Integer.MAX_VALUE;
    public int lLTE_LEVEL = Integer.MAX_VALUE;
    public int lLTE_TIMING_ADVANCE = Integer.MAX_VALUE;
    // WCDMA
    public int lWCDMA_RSCP = Integer.MAX_VALUE;
    /**
     * Comes from getEcNo on API 30 and later with no range check. It is the quality value returned
     * by getSignalQuality on WCDMA networks.
     */
    public int lWCDMA_ECNO = Integer.MAX_VALUE;
    // NR
    public int lNR_SS_SINR = Integer.MAX_VALUE;
    public int lNR_SS_RSRQ = Integer.MAX_VALUE;
    /**
     * Filled from getSsRsrp, falling back to getDbm when the SS value fails validation.
     */
    public int lNR_SS_RSRP = Integer.MAX_VALUE;
    public int lNR_CSI_SINR = Integer.MAX_VALUE;
    public int lNR_CSI_RSRQ = Integer.MAX_VALUE;
    public int lNR_CSI_RSRP = Integer.MAX_VALUE;
    public int lNR_LEVEL = Integer.MAX_VALUE;

    // real values
    public int lLTE_RSRP_RAW = Integer.MAX_VALUE;
    public int lLTE_RSRQ_RAW = Integer.MAX_VALUE;
    public int lGSM_BER_RAW = Integer.MAX_VALUE;
    /**
     * On API 29 and later this is getDbm. On older versions it is the GSM ASU value converted by
     * asuToDbm, or Integer.MAX_VALUE when the conversion fails.
     */
    public int lGSM_RSSI_RAW = Integer.MAX_VALUE;
    public int lWCDMA_RSCP_RAW = Integer.MAX_VALUE;

    /**
     * Set only when an NR override type or an NR secondary type is found during generateNewState,
     * and cleared at the start of every generateNewState call.
     */
    public String t5GMode = null;
    /**
     * Either "WIFI" when Wi-Fi is connected, or the connection-type name of tNetworkType.
     */
    public String tActiveConnection = null;
    public String tPhoneTypeStr = null;
    public String tNetworkOperator = null;
    public String tNetworkOperatorName = null;
    public String tSimOperator = null;
    public String tSimOperatorName = null;
    public String tNetworkCountryIso = null;
    public String tSimCountryIso = null;
    /**
     * The raw cell list from the last snapshot. fillJson derives serving and neighbour cells from
     * it again when a full update is requested.
     */
    public List<CellInfo> tCellInfoList;
    public boolean tIsDataEnabled = false;
    public int tDataState = Integer.MAX_VALUE;
    public int tNetworkType = Integer.MAX_VALUE;
    public int tCallState = Integer.MAX_VALUE;
    /**
     * The serving cell's id narrowed to int, or Integer.MAX_VALUE when no serving cell was found.
     */
    public int tCellID = Integer.MAX_VALUE;
    public int tChNumber = Integer.MAX_VALUE;
    /**
     * The duplex mode, channel number and cell bandwidths come from ServiceState callbacks on API
     * 28 and later, so they trail the t-prefixed fields.
     */
    public String lDuplexMode = null;
    public int lChNumber = Integer.MAX_VALUE;
    public int[] lCellBandwidths = null;
    /**
     * The serving cell picked from tCellInfoList by PCellInfo.getServingCellInfo. When it is null,
     * the network type is taken from TelephonyManager instead.
     */
    public PCellInfo tServingCellInfo = null;
    public boolean tIsRoaming;
    /**
     * The subscription this snapshot describes. It forms the JSON key and is compared with the
     * default call and data subscriptions in getSCellInfo. The fallback object from
     * getPStatePerSIMList uses 0.
     */
    public int subscriptionId = Integer.MAX_VALUE;
    /**
     * Captured once at construction, so a later change of the default subscription is not
     * reflected here.
     */
    public int defaultSubscriptionId = Integer.MAX_VALUE;

    private volatile long serviceStateChangedTimestamp;
    private volatile long callStateChangedTimestamp;
    private volatile long dataConnectionStateChangedTimestamp;
    /**
     * Read by the timeout thread. It stays 0 until the first signal callback, so the staleness
     * check holds, and signals are reset, on every tick before then.
     */
    private volatile long signalStrengthsChangedTimestamp;
    /**
     * Moved forward by every generateNewState call. The timeout thread ends the listener 30 s
     * after the last move.
     */
    private volatile long generateNewStateTimestamp;
    private long lastListenerUpdateTime;

    private TelephonyManager telephonyManager;

    /**
     * Prefix of the key under which fillJson stores this subscription's object, for example
     * "subId_2" for subscription 2.
     */
    public static final String SUB_PREFIX_STR = "subId_";


    /**
     * A one-element array lets the listener thread's Runnable publish its Looper. The timeout
     * thread, which that same listener thread starts after storing the Looper, reads it later in
     * order to quit it.
     */
    final Looper[] listenersLooperForPState = new Looper[1];

    /**
     * Only stores the manager and ids. No listener is registered until generateNewState runs.
     */
    public PState(TelephonyManager telephonyManager, int subId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subId;

        // A null default subscription id from SubscriptionHelper is kept as Integer.MAX_VALUE.
        Integer def = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
        this.defaultSubscriptionId = def != null? def : Integer.MAX_VALUE;
    }

    /**
     * The copy shares the TelephonyManager but gets none of the private listener, thread or looper
     * state. Calling generateNewState on a copy therefore registers a separate listener.
     */
    public PState(PState p) {
        copy(p);
    }

    public TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    /**
     * Copies field by field. Strings and the SignalStrength object are shared by reference, while
     * the cell list, the bandwidth array and the serving cell get their own containers.
     */
    public void copy(PState p) {

        this.tSimOperatorName = p.tSimOperatorName;
        this.lCallState = p.lCallState;
        this.lDataConnection = p.lDataConnection;
        this.lServiceState = p.lServiceState;
        this.lSignalStrengthStr = p.lSignalStrengthStr;
        this.lSignalStrength = p.lSignalStrength;
        this.lServiceStateStr = p.lServiceStateStr;
        this.lTDSCDMA_LEVEL = p.lTDSCDMA_LEVEL;
        this.lTDSCDMA_RSRP = p.lTDSCDMA_RSRP;
        this.lGSM_TIMING_ADVANCE = p.lGSM_TIMING_ADVANCE;
        this.lGSM_LEVEL = p.lGSM_LEVEL;
        this.lGSM_RSSI = p.lGSM_RSSI;
        this.lGSM_BER = p.lGSM_BER;
        this.lCDMA_dBm = p.lCDMA_dBm;
        this.lCDMA_ECIO = p.lCDMA_ECIO;
        this.lEVDO_SNR = p.lEVDO_SNR;
        this.lCDMA_LEVEL = p.lCDMA_LEVEL;
        this.lLTE_RSRP = p.lLTE_RSRP;
        this.lLTE_RSRQ = p.lLTE_RSRQ;
        this.lLTE_RSSNR = p.lLTE_RSSNR;
        this.lLTE_CQI = p.lLTE_CQI;
        this.lLTE_TIMING_ADVANCE = p.lLTE_TIMING_ADVANCE;
        this.lLTE_LEVEL = p.lLTE_LEVEL;
        this.lLTE_RSSI = p.lLTE_RSSI;
        this.lWCDMA_RSCP = p.lWCDMA_RSCP;
        this.lWCDMA_ECNO = p.lWCDMA_ECNO;
        this.lNR_SS_SINR = p.lNR_SS_SINR;
        this.lNR_SS_RSRQ = p.lNR_SS_RSRQ;
        this.lNR_SS_RSRP = p.lNR_SS_RSRP;
        this.lNR_CSI_SINR = p.lNR_CSI_SINR;
        this.lNR_CSI_RSRQ = p.lNR_CSI_RSRQ;
        this.lNR_CSI_RSRP = p.lNR_CSI_RSRP;
        this.lNR_LEVEL = p.lNR_LEVEL;
        this.lLTE_RSRP_RAW = p.lLTE_RSRP_RAW;
        this.lLTE_RSRQ_RAW = p.lLTE_RSRQ_RAW;
        this.lGSM_BER_RAW = p.lGSM_BER_RAW;
        this.lGSM_RSSI_RAW = p.lGSM_RSSI_RAW;
        this.lWCDMA_RSCP_RAW = p.lWCDMA_RSCP_RAW;
        this.t5GMode = p.t5GMode;
        this.tActiveConnection = p.tActiveConnection;
        this.tPhoneTypeStr = p.tPhoneTypeStr;
        this.tNetworkOperator = p.tNetworkOperator;
        this.tNetworkOperatorName = p.tNetworkOperatorName;
        this.tSimOperator = p.tSimOperator;
        this.tNetworkCountryIso = p.tNetworkCountryIso;
        this.tSimCountryIso = p.tSimCountryIso;
        // A null source list makes the ArrayList constructor throw a NullPointerException, which
        // is caught here so that the copy ends up with a null list.
        try {
            this.tCellInfoList = new ArrayList<>(p.tCellInfoList);
        } catch (Exception e) {
            this.tCellInfoList = null;
        }
        this.tIsDataEnabled = p.tIsDataEnabled;
        this.tDataState = p.tDataState;
        this.tNetworkType = p.tNetworkType;
        this.tCallState = p.tCallState;
        this.tCellID = p.tCellID;
        this.tChNumber = p.tChNumber;
        this.lDuplexMode = p.lDuplexMode;
        this.lChNumber = p.lChNumber;
        // The array is copied only when the source has one. Otherwise this object's field is left
        // as it was.
        if (p.lCellBandwidths != null) {
            this.lCellBandwidths = Arrays.copyOf(p.lCellBandwidths, p.lCellBandwidths.length);
        }
        this.tServingCellInfo = PCellInfo.copy(p.tServingCellInfo);
        this.subscriptionId = p.subscriptionId;
        this.defaultSubscriptionId = p.defaultSubscriptionId;
        this.lastListenerUpdateTime = p.lastListenerUpdateTime;
        this.tIsRoaming = p.tIsRoaming;
        this.telephonyManager = p.telephonyManager;
    }


    /**
     * Refreshes the t-prefixed fields from TelephonyManager and makes sure the listener for the
     * l-prefixed fields is running. Call it repeatedly, at intervals well under 30 s, to keep
     * signal values flowing.
     */
    public void generateNewState(Context context) {

        // Every t-prefixed value is cleared first, so a value the platform no longer reports does
        // not carry over from the previous snapshot. The l-prefixed listener values are
        // deliberately left untouched.
        this.tSimOperatorName = null;
        this.tNetworkOperatorName = null;
        this.tSimCountryIso = null;
        this.tNetworkCountryIso = null;
        this.tSimOperator = null;
        this.tNetworkOperator = null;
        this.tPhoneTypeStr = null;
        this.t5GMode = null;
        this.tActiveConnection = null;
        this.tDataState = Integer.MAX_VALUE;
        this.tChNumber = Integer.MAX_VALUE;
        this.tCellID = Integer.MAX_VALUE;
        this.tCallState = Integer.MAX_VALUE;
        this.tNetworkType = Integer.MAX_VALUE;
        this.tCellInfoList = null;
        this.tIsRoaming = false;
        this.tIsDataEnabled = false;

        boolean hasPhoneState = NetworkUtils.hasPermission(context, "android.permission.READ_PHONE_STATE");
        // Set before registration so that a timeout thread started now sees a fresh timestamp and
        // does not expire at once.
        generateNewStateTimestamp = System.currentTimeMillis();

        // The listener delivers its values asynchronously, so the l* fields may still hold earlier
        // readings when this method returns. READ_PHONE_STATE only decides whether call-state
        // events are requested when the listener is first registered.
        registerListenersForPState(hasPhoneState);
        tDataState = telephonyManager.getDataState();

        // Exceptions here, for example a SecurityException when a permission is missing, are
        // swallowed and leave the call state at Integer.MAX_VALUE and data-enabled at false.
        // isDataEnabled exists only from API 26.
        try {
            tCallState = telephonyManager.getCallState();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tIsDataEnabled = telephonyManager.isDataEnabled();
            }
        } catch (Exception ignored){}

        tCellInfoList = PCellInfo.getCellListSupportBGAndroid10(context, telephonyManager);

        // Each operator and country string is kept only when it is non-empty, so an empty value
        // stays null. fillJson skips null and empty values either way.
        if (telephonyManager.getNetworkOperator() != null && !telephonyManager.getNetworkOperator().isEmpty()) {
            tNetworkOperator = telephonyManager.getNetworkOperator();
        }
        if (telephonyManager.getNetworkOperatorName() != null && !telephonyManager.getNetworkOperatorName().isEmpty()) {
            tNetworkOperatorName = telephonyManager.getNetworkOperatorName();
        }

        if (telephonyManager.getSimOperator() != null && !telephonyManager.getSimOperator().isEmpty()) {
            tSimOperator = telephonyManager.getSimOperator();
        }
        if (telephonyManager.getSimOperatorName() != null && !telephonyManager.getSimOperatorName().isEmpty()) {
            tSimOperatorName = telephonyManager.getSimOperatorName();
        }

        if (telephonyManager.getNetworkCountryIso() != null && !telephonyManager.getNetworkCountryIso().isEmpty()) {
            tNetworkCountryIso = telephonyManager.getNetworkCountryIso();
        }

        if (telephonyManager.getSimCountryIso() != null && !telephonyManager.getSimCountryIso().isEmpty()) {
            tSimCountryIso = telephonyManager.getSimCountryIso();
        }

        tIsRoaming = NetworkUtils.isRoaming(context, telephonyManager);

        // Maps the phone type constant to a label. An unrecognised value keeps its number, for
        // example "UNKNOWN_7".
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            tPhoneTypeStr = "NONE";
        } else if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM){
            tPhoneTypeStr = "GSM";
        } else if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
            tPhoneTypeStr = "CDMA";
        } else if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP){
            tPhoneTypeStr = "SIP";
        } else {
            tPhoneTypeStr = "UNKNOWN_" + telephonyManager.getPhoneType();
        }

        // getCellId returns a long, and the int cast keeps only its low 32 bits.
        tServingCellInfo = PCellInfo.getServingCellInfo(tCellInfoList);
        if (tServingCellInfo != null) {
            tCellID = (int) tServingCellInfo.getCellId();
            tChNumber = tServingCellInfo.getChannelNumber();
        }
        // Without a typed serving cell, the network type comes from getNetworkType. An LTE result
        // is replaced by the secondary type when one is reported.
        if (tServingCellInfo == null || tServingCellInfo.getType() == null) {
            try {
                tNetworkType = telephonyManager.getNetworkType();
                if (NetworkUtils.isLteNetworkType(tNetworkType)) {
                    Integer secondaryType = NetworkUtils.getSecondaryNetworkType(context, telephonyManager);
                    if (secondaryType != null)
                        tNetworkType = secondaryType;
                }
            } catch (Exception ignored){
                tNetworkType = Integer.MAX_VALUE;
            }
            // Override values NR_NSA, NR_ADVANCED and NETWORK_TYPE_NR are all stored as NR, with
            // their name kept in t5GMode. Any other non-null override is stored as returned, and
            // null becomes NETWORK_TYPE_UNKNOWN.
            if (tNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN || tNetworkType == Integer.MAX_VALUE) {
                Integer type = NetworkUtils.getOverrideNetworkType(context, telephonyManager);
                if (type != null && (type == NetworkUtils.NR_NSA ||
                        type == NetworkUtils.NR_ADVANCED ||
                        type == TelephonyManager.NETWORK_TYPE_NR)) {
                    t5GMode = NetworkUtils.get5gModeName(type);
                    type = TelephonyManager.NETWORK_TYPE_NR;
                }

                tNetworkType = type == null? TelephonyManager.NETWORK_TYPE_UNKNOWN:type;
            }
            // A connected Wi-Fi link takes precedence over the cellular type name when reporting
            // the active connection.
            if (NetworkUtils.isWifiConnected(context)) {
                tActiveConnection = "WIFI";
            } else {
                tActiveConnection = NetworkUtils.getConnectionTypeName(tNetworkType);
            }
        } else {

            // With a serving cell, its type string decides the network type, except that an IWLAN
            // override wins over every cell type. A type string that matches none of the branches
            // leaves tNetworkType at the Integer.MAX_VALUE set at the start.
            String servingCellType = tServingCellInfo.getType();
            Integer type = NetworkUtils.getOverrideNetworkType(context, telephonyManager);
            if (type != null && type == TelephonyManager.NETWORK_TYPE_IWLAN) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_IWLAN;
            } else if (servingCellType.contentEquals("Gsm")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_GPRS;
            } else if (servingCellType.contentEquals("Cdma")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_CDMA;
            } else if (servingCellType.contentEquals("Tdscdma")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
            } else if (servingCellType.contentEquals("Wcdma")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_UMTS;
            } else if (servingCellType.contentEquals("Lte")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_LTE;

                Integer secondaryType = NetworkUtils.getSecondaryNetworkType(context, telephonyManager);
                if(secondaryType != null) {
                    t5GMode = NetworkUtils.get5gModeName(secondaryType);
                    tNetworkType = TelephonyManager.NETWORK_TYPE_NR;
                }
            } else if (servingCellType.contentEquals("Nr")) {
                tNetworkType = TelephonyManager.NETWORK_TYPE_NR;
            }

            if (NetworkUtils.isWifiConnected(context)) {
                tActiveConnection = "WIFI";
            } else {
                tActiveConnection = NetworkUtils.getConnectionTypeName(tNetworkType);
            }
        }
    }

    /**
     * Sets every per-technology signal value, raw and validated, back to Integer.MAX_VALUE. SNR,
     * lSignalStrength, the state strings, the call, data and service states, and the ServiceState
     * duplex, channel and bandwidth fields are not touched. It runs at the start of each signal
     * callback so that technologies missing from a new report do not keep old values, and from the
     * timeout thread when readings go stale.
     */
    public void resetSignals() {
        this.lWCDMA_RSCP_RAW = Integer.MAX_VALUE;
        this.lGSM_RSSI_RAW = Integer.MAX_VALUE;
        this.lGSM_BER_RAW = Integer.MAX_VALUE;
        this.lLTE_RSRQ_RAW = Integer.MAX_VALUE;
        this.lLTE_RSRP_RAW = Integer.MAX_VALUE;
        this.lNR_LEVEL = Integer.MAX_VALUE;
        this.lNR_CSI_RSRP = Integer.MAX_VALUE;
        this.lNR_CSI_RSRQ = Integer.MAX_VALUE;
        this.lNR_CSI_SINR = Integer.MAX_VALUE;
        this.lNR_SS_RSRP = Integer.MAX_VALUE;
        this.lNR_SS_RSRQ = Integer.MAX_VALUE;
        this.lNR_SS_SINR = Integer.MAX_VALUE;
        this.lWCDMA_RSCP = Integer.MAX_VALUE;
        this.lLTE_TIMING_ADVANCE = Integer.MAX_VALUE;
        this.lLTE_LEVEL = Integer.MAX_VALUE;
        this.lLTE_RSSI = Integer.MAX_VALUE;
        this.lLTE_CQI = Integer.MAX_VALUE;
        this.lLTE_RSSNR = Integer.MAX_VALUE;
        this.lLTE_RSRQ = Integer.MAX_VALUE;
        this.lLTE_RSRP = Integer.MAX_VALUE;
        this.lCDMA_LEVEL = Integer.MAX_VALUE;
        this.lEVDO_SNR = Integer.MAX_VALUE;
        this.lCDMA_ECIO = Integer.MAX_VALUE;
        this.lCDMA_dBm = Integer.MAX_VALUE;
        this.lWCDMA_ECNO = Integer.MAX_VALUE;
        this.lGSM_TIMING_ADVANCE = Integer.MAX_VALUE;
        this.lGSM_LEVEL = Integer.MAX_VALUE;
        this.lGSM_BER = Integer.MAX_VALUE;
        this.lGSM_RSSI = Integer.MAX_VALUE;
        this.lTDSCDMA_LEVEL = Integer.MAX_VALUE;
        this.lTDSCDMA_RSRP = Integer.MAX_VALUE;
    }

    /**
     * Same as the two-argument form but without the CellList section.
     */
    public JSONObject fillJson(JSONObject pStateJSON) {
        return fillJson(pStateJSON, false);
    }

    /**
     * Adds this subscription's object to pStateJSON under "subId_<id>", for example "subId_3", and
     * returns the same instance. A null argument returns null. An exception before the final put
     * is swallowed and the input comes back without this subscription's entry. Optional values are
     * written only when known, that is not Integer.MAX_VALUE, null or empty.
     */
    public JSONObject fillJson(JSONObject pStateJSON, boolean updateAppFull) {

        if (pStateJSON == null) {
            return null;
        }

        JSONObject cellListJson = new JSONObject();
        try {

            String tNetworkTypeStr = NetworkUtils.getConnectionTypeName(tNetworkType);
            if (tServingCellInfo != null) {

                cellListJson.put("Timestamp", tServingCellInfo.timeStamp);
                // Bands are joined with "|" and the trailing separator is cut off, so bands {3, 7}
                // become "3|7".
                if (tServingCellInfo.bands != null && tServingCellInfo.bands.length > 0) {
                    StringBuilder s = new StringBuilder();
                    for (int band : tServingCellInfo.bands) {
                        s.append(band).append("|");
                    }
                    cellListJson.put("Bands", s.toString().substring(0, s.length() - 1));
                }

                // The numeric MCC is preferred. The string form is used only when the number is
                // unknown, and the same rule applies to MNC.
                if (tServingCellInfo.getMCC() != Integer.MAX_VALUE) {
                    cellListJson.put("MCC", tServingCellInfo.getMCC());
                } else if (tServingCellInfo.getMCCStr() != null) {
                    cellListJson.put("MCC", tServingCellInfo.getMCCStr());
                }
                if (tServingCellInfo.getMNC() != Integer.MAX_VALUE) {
                    cellListJson.put("MNC", tServingCellInfo.getMNC());
                } else if (tServingCellInfo.getMNCStr() != null) {
                    cellListJson.put("MNC", tServingCellInfo.getMNCStr());
                }

                // LAC and TAC are independent, and both are written when both are known.
                if (tServingCellInfo.getLAC() != Integer.MAX_VALUE) {
                    cellListJson.put("LAC", tServingCellInfo.getLAC());
                }
                if (tServingCellInfo.getTAC() != Integer.MAX_VALUE) {
                    cellListJson.put("TAC", tServingCellInfo.getTAC());
                }

            }

            if (tCellID != Integer.MAX_VALUE) {
                cellListJson.put("CellID", tCellID);
            }

            if (!tNetworkTypeStr.isEmpty()) {
                cellListJson.put("NetworkType", tNetworkTypeStr);
            }
            if (t5GMode != null && !t5GMode.isEmpty()) {
                cellListJson.put("5GMode", t5GMode);
            }
            if (tActiveConnection != null && !tActiveConnection.isEmpty()) {
                cellListJson.put("ActiveConnType", tActiveConnection);
            }
            if (tChNumber != Integer.MAX_VALUE) {
                cellListJson.put("ChNumber", tChNumber);
            }

            // Written in Arrays.toString form, for example "[20000, 10000]".
            if (lCellBandwidths != null && lCellBandwidths.length > 0) {
                cellListJson.put("CellBandwidths", Arrays.toString(lCellBandwidths));
            }

            if (tNetworkOperator != null && !tNetworkOperator.isEmpty()) {
                cellListJson.put("NetworkOperator", tNetworkOperator);
            }

            if (tNetworkOperatorName != null && !tNetworkOperatorName.isEmpty()) {
                cellListJson.put("NetworkOperatorName", tNetworkOperatorName);
            }

            if (tSimOperator != null && !tSimOperator.isEmpty()) {
                cellListJson.put("SimOperator", tSimOperator);
            }

            if (tNetworkCountryIso != null && !tNetworkCountryIso.isEmpty()) {
                cellListJson.put("NetworkCountryIso", tNetworkCountryIso);
            }
            if (tSimCountryIso != null && !tSimCountryIso.isEmpty()) {
                cellListJson.put("SimCountryIso", tSimCountryIso);
            }

            if (tPhoneTypeStr != null && !tPhoneTypeStr.isEmpty()) {
                cellListJson.put("PhoneType", tPhoneTypeStr);
            }
            if (lDuplexMode != null && !lDuplexMode.isEmpty()) {
                cellListJson.put("DuplexMode", lDuplexMode);
            }
            // Roaming is always present once the earlier puts have succeeded, even when false.
            cellListJson.put("Roaming", tIsRoaming);

            // A full update recomputes the serving cell and the neighbours from tCellInfoList
            // rather than reusing tServingCellInfo. Its own try block means a failure here drops
            // only the CellList part.
            if (updateAppFull) {

                // Fill CellList
                try {
                    JSONObject cList = new JSONObject();

                    PCellInfo servTowerInfo = PCellInfo.getServingCellInfo(tCellInfoList);
                    List<PCellInfo> neiList = PCellInfo.getNeighborCellInfoList(tCellInfoList);
                    if (servTowerInfo != null) {
                        cList.put("Servers", (new JSONObject()).put("0", servTowerInfo.getJsonObject(true)));
                    }
                    if (neiList != null && !neiList.isEmpty()) {
                        // Neighbours are keyed by their position as strings, "0", "1" and so on,
                        // in list order. The single server always uses key "0".
                        Integer i = 0;

                        JSONObject neighbours = new JSONObject();
                        for (PCellInfo c : neiList) {
                            neighbours.put(i.toString(), c.getJsonObject(true));
                            ++i;
                        }
                        cList.put("Neighbours", neighbours);
                    }
                    cellListJson.put("CellList", cList);
                } catch (Exception ignored){}

            }

            pStateJSON.put(SUB_PREFIX_STR + subscriptionId, cellListJson);

        } catch (Exception e) {
        }

        return pStateJSON;
    }

    /**
     * Builds a fresh SCellInfo twice and returns the LAC when known, otherwise the TAC. When both
     * are unknown the TAC's value is returned as is.
     */
    public Integer getLac() {
        return getSCellInfo().getLAC() != Integer.MAX_VALUE? getSCellInfo().getLAC()
                :getSCellInfo().getTAC();
    }


    /**
     * Lists every public state field except SNR and none of the private listener, thread or
     * timestamp fields.
     */
    @Override
    public String toString() {
        return "PState{" +
                "lCallState=" + lCallState +
                ", lDataConnection=" + lDataConnection +
                ", lServiceState=" + lServiceState +
                ", lServiceStateStr='" + lServiceStateStr + '\'' +
                ", lSignalStrengthStr='" + lSignalStrengthStr + '\'' +
                ", lTDSCDMA_RSRP=" + lTDSCDMA_RSRP +
                ", lTDSCDMA_LEVEL=" + lTDSCDMA_LEVEL +
                ", lGSM_RSSI=" + lGSM_RSSI +
                ", lGSM_BER=" + lGSM_BER +
                ", lGSM_LEVEL=" + lGSM_LEVEL +
                ", lGSM_TIMING_ADVANCE=" + lGSM_TIMING_ADVANCE +
                ", lCDMA_dBm=" + lCDMA_dBm +
                ", lCDMA_ECIO=" + lCDMA_ECIO +
                ", lEVDO_SNR=" + lEVDO_SNR +
                ", lCDMA_LEVEL=" + lCDMA_LEVEL +
                ", lLTE_RSRP=" + lLTE_RSRP +
                ", lLTE_RSRQ=" + lLTE_RSRQ +
                ", lLTE_RSSNR=" + lLTE_RSSNR +
                ", lLTE_CQI=" + lLTE_CQI +
                ", lLTE_RSSI=" + lLTE_RSSI +
                ", lLTE_LEVEL=" + lLTE_LEVEL +
                ", lLTE_TIMING_ADVANCE=" + lLTE_TIMING_ADVANCE +
                ", lWCDMA_RSCP=" + lWCDMA_RSCP +
                ", lNR_SS_SINR=" + lNR_SS_SINR +
                ", lNR_SS_RSRQ=" + lNR_SS_RSRQ +
                ", lNR_SS_RSRP=" + lNR_SS_RSRP +
                ", lNR_CSI_SINR=" + lNR_CSI_SINR +
                ", lNR_CSI_RSRQ=" + lNR_CSI_RSRQ +
                ", lNR_CSI_RSRP=" + lNR_CSI_RSRP +
                ", lNR_LEVEL=" + lNR_LEVEL +
                ", lLTE_RSRP_RAW=" + lLTE_RSRP_RAW +
                ", lLTE_RSRQ_RAW=" + lLTE_RSRQ_RAW +
                ", lGSM_BER_RAW=" + lGSM_BER_RAW +
                ", lGSM_RSSI_RAW=" + lGSM_RSSI_RAW +
                ", lWCDMA_RSCP_RAW=" + lWCDMA_RSCP_RAW +
                ", t5GMode='" + t5GMode + '\'' +
                ", tActiveConnection='" + tActiveConnection + '\'' +
                ", tPhoneTypeStr='" + tPhoneTypeStr + '\'' +
                ", tNetworkOperator='" + tNetworkOperator + '\'' +
                ", tNetworkOperatorName='" + tNetworkOperatorName + '\'' +
                ", tSimOperator='" + tSimOperator + '\'' +
                ", tNetworkCountryIso='" + tNetworkCountryIso + '\'' +
                ", tSimCountryIso='" + tSimCountryIso + '\'' +
                ", tCellInfoList=" + tCellInfoList +
                ", tIsDataEnabled=" + tIsDataEnabled +
                ", tDataState=" + tDataState +
                ", tNetworkType=" + tNetworkType +
                ", tCallState=" + tCallState +
                ", tCellID=" + tCellID +
                ", tChNumber=" + tChNumber +
                ", lDuplexMode='" + lDuplexMode + '\'' +
                ", lChNumber=" + lChNumber +
                ", lCellBandwidths=" + Arrays.toString(lCellBandwidths) +
                ", tServingCellInfo=" + tServingCellInfo +
                ", subscriptionId=" + subscriptionId +
                ", defaultSubscriptionId=" + defaultSubscriptionId +
                ", tIsRoaming=" + tIsRoaming +
                '}';
    }

    /**
     * Synchronized so that two concurrent generateNewState calls cannot both start a listener
     * thread. Because registration finishes on the new thread, an alive thread also counts as
     * registered.
     */
    private synchronized void registerListenersForPState(boolean isFullPermSet) {

        // Only one listener per PState exists at a time. Later snapshots reuse it and only move
        // generateNewStateTimestamp forward. The listener is made on its own thread, so a thread
        // still alive counts as a listener too.
        if (pStateListener != null || (pStateListenerThread != null && pStateListenerThread.isAlive()))
            return;

        if (telephonyManager == null) {
            EDebug.l("PState::registerListenersForPState: telephonyManager == null");
            return;
        }
        // The PhoneStateListener is created on this thread after Looper.prepare, so the listener's
        // callbacks are delivered on this thread's looper. Looper.loop then blocks until the
        // timeout thread quits it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Looper looper = Looper.myLooper();
                listenersLooperForPState[0] = looper;

                _registerListenersForPState(isFullPermSet);

                Looper.loop();

            }
        });
        // The random suffix ranges from 0 to 99, so names are not unique.
        t.setName("PState_Listener_" + (new Random()).nextInt(100));
        pStateListenerThread = t;
        t.start();

    }

    /**
     * Runs on the listener thread. It creates the listener, subscribes it to the events selected
     * by the permission flag, and starts the timeout thread.
     */
    private void _registerListenersForPState(boolean isFullPermSet) {

        pStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {

                super.onServiceStateChanged(serviceState);
                // The timestamp is taken before parsing, so it advances even when reading the
                // ServiceState throws.
                serviceStateChangedTimestamp = System.currentTimeMillis();
                try {

                    lServiceStateStr = serviceState.toString();
                    lServiceState = serviceState.getState();
                    // On API 28 and later the duplex mode, channel number and bandwidths come from
                    // ServiceState. A duplex mode that is neither FDD nor TDD gives null, and a
                    // channel number of -1 is stored as Integer.MAX_VALUE.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD) {
                            lDuplexMode = "FDD";
                        } else if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD) {
                            lDuplexMode = "TDD";
                        } else {
                            lDuplexMode = null;
                        }
                        lChNumber = serviceState.getChannelNumber() == -1 ? Integer.MAX_VALUE : serviceState.getChannelNumber();
                        lCellBandwidths = serviceState.getCellBandwidths();
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                callStateChangedTimestamp = System.currentTimeMillis();
                try {
                    lCallState = state;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            @Override
            public void onDataConnectionStateChanged(int dataState) {
                super.onDataConnectionStateChanged(dataState);
                dataConnectionStateChangedTimestamp = System.currentTimeMillis();
                try {
                    lDataConnection = dataState;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Each report first clears all signal values and then fills only what it contains. On
            // API 29 and later the values come from the typed CellSignalStrength list. On older
            // versions the values come from the legacy getters, chosen by the tNetworkType of the
            // last snapshot.
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                // Read by the timeout thread. Every report, valid or not, postpones the staleness
                // reset.
                signalStrengthsChangedTimestamp = System.currentTimeMillis();
                resetSignals();
                try {

                    lSignalStrengthStr = signalStrength.toString();
                    lSignalStrength = signalStrength;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        boolean hasNR = false;
                        boolean hasLTE = false;
                        boolean hasWCDMA = false;
                        boolean hasCDMA = false;
                        boolean hasTDSCDMA = false;
                        boolean hasGSM = false;

                        List<CellSignalStrength> signalStrengths = signalStrength.getCellSignalStrengths();

                        // Only the first entry of each technology is used
                        for (CellSignalStrength css: signalStrengths) {

                            // Each NR value is taken only when its validator returns non-null.
                            // Otherwise it stays at the Integer.MAX_VALUE that resetSignals just
                            // set.
                            if (css instanceof CellSignalStrengthNr && !hasNR) {
                                hasNR = true;

                                lNR_SS_SINR = SignalStrengthRanges.NrRanges.validSsSinr(((CellSignalStrengthNr) css).getSsSinr())!=null?
                                        ((CellSignalStrengthNr) css).getSsSinr() : lNR_SS_SINR;
                                lNR_SS_RSRQ = SignalStrengthRanges.NrRanges.validSsRsrq(((CellSignalStrengthNr) css).getSsRsrq())!=null?
                                        ((CellSignalStrengthNr) css).getSsRsrq() : lNR_SS_RSRQ;
                                lNR_SS_RSRP = SignalStrengthRanges.NrRanges.validRsrp(((CellSignalStrengthNr) css).getSsRsrp())!=null?
                                        ((CellSignalStrengthNr) css).getSsRsrp() : lNR_SS_RSRP;
                                // getDbm serves as a second source for SS RSRP when getSsRsrp
                                // fails validation.
                                if (lNR_SS_RSRP == Integer.MAX_VALUE
                                        && SignalStrengthRanges.NrRanges.validRsrp(((CellSignalStrengthNr) css).getDbm()) != null) {
                                    lNR_SS_RSRP = ((CellSignalStrengthNr) css).getDbm();
                                }
                                lNR_CSI_SINR = SignalStrengthRanges.NrRanges.validCsiSinr(((CellSignalStrengthNr) css).getCsiSinr())!=null?
                                        ((CellSignalStrengthNr) css).getCsiSinr() : lNR_CSI_SINR;
                                lNR_CSI_RSRQ = SignalStrengthRanges.NrRanges.validCsiRsrq(((CellSignalStrengthNr) css).getCsiRsrq())!=null?
                                        ((CellSignalStrengthNr) css).getCsiRsrq() : lNR_CSI_RSRQ;
                                lNR_CSI_RSRP = SignalStrengthRanges.NrRanges.validRsrp(((CellSignalStrengthNr) css).getCsiRsrp())!=null?
                                        ((CellSignalStrengthNr) css).getCsiRsrp() : lNR_CSI_RSRP;
                                lNR_LEVEL = SignalStrengthRanges.NrRanges.validLevel(((CellSignalStrengthNr) css).getLevel())!=null?
                                        ((CellSignalStrengthNr) css).getLevel() : lNR_LEVEL;

                            } else if (css instanceof CellSignalStrengthLte && !hasLTE) {
                                hasLTE = true;
                                
                                // Real values
                                lLTE_RSRP_RAW = ((CellSignalStrengthLte) css).getRsrp();
                                lLTE_RSRQ_RAW = ((CellSignalStrengthLte) css).getRsrq();

                                // Valid
                                // RSRP
                                if (SignalStrengthRanges.LteRanges.validRsrp(((CellSignalStrengthLte) css).getRsrp())!=null) {
                                    lLTE_RSRP = ((CellSignalStrengthLte) css).getRsrp();
                                } else if (SignalStrengthRanges.LteRanges.asuToRsrp(((CellSignalStrengthLte) css).getAsuLevel())!=null){
                                    Integer _lLTE_RSRP = SignalStrengthRanges.LteRanges.asuToRsrp(((CellSignalStrengthLte) css).getAsuLevel());
                                    if (_lLTE_RSRP != null)
                                        _lLTE_RSRP = SignalStrengthRanges.LteRanges.validRsrp(_lLTE_RSRP);
                                    lLTE_RSRP = _lLTE_RSRP != null? _lLTE_RSRP : Integer.MAX_VALUE;
                                }

                                // RSRQ
                                lLTE_RSRQ = SignalStrengthRanges.LteRanges.validRsrq(((CellSignalStrengthLte) css).getRsrq())!=null?
                                        ((CellSignalStrengthLte) css).getRsrq() : lLTE_RSRQ;

                                // RSSNR
                                lLTE_RSSNR = SignalStrengthRanges.LteRanges.validRssnr(((CellSignalStrengthLte) css).getRssnr()/10)!=null?
                                        ((CellSignalStrengthLte) css).getRssnr()/10 : lLTE_RSSNR;
                                SNR = SignalStrengthRanges.LteRanges.validRssnr(((CellSignalStrengthLte) css).getRssnr()/10)!=null?
                                        ((CellSignalStrengthLte) css).getRssnr() : SNR;

                                // CQI
                                lLTE_CQI = SignalStrengthRanges.LteRanges.validCqi(((CellSignalStrengthLte) css).getCqi())!=null?
                                        ((CellSignalStrengthLte) css).getCqi() : lLTE_CQI;

                                // RSSI
                                lLTE_RSSI = SignalStrengthRanges.LteRanges.validRssi(((CellSignalStrengthLte) css).getRssi())!=null?
                                        ((CellSignalStrengthLte) css).getRssi() : lLTE_RSSI;
                                lLTE_LEVEL = SignalStrengthRanges.LteRanges.validLevel(((CellSignalStrengthLte) css).getLevel())!=null?
                                        ((CellSignalStrengthLte) css).getLevel() : lLTE_LEVEL;
                                lLTE_TIMING_ADVANCE = SignalStrengthRanges.LteRanges.validTimingAdvance(((CellSignalStrengthLte) css).getTimingAdvance())!=null?
                                        ((CellSignalStrengthLte) css).getTimingAdvance() : lLTE_TIMING_ADVANCE;

                            } else if (css instanceof CellSignalStrengthWcdma && !hasWCDMA) {
                                hasWCDMA = true;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    lWCDMA_ECNO = ((CellSignalStrengthWcdma) css).getEcNo();
                                }

                                // Real values
                                lWCDMA_RSCP_RAW = ((CellSignalStrengthWcdma) css).getDbm();

                                // Valid
                                // RSCP
                                if (SignalStrengthRanges.WcdmaRanges.validRscp(((CellSignalStrengthWcdma) css).getDbm())!=null) {
                                    lWCDMA_RSCP = ((CellSignalStrengthWcdma) css).getDbm();
                                } else {
                                    Integer _lWCDMA_RSCP = SignalStrengthRanges.WcdmaRanges.asuToRscp(((CellSignalStrengthWcdma) css).getAsuLevel());
                                    if (_lWCDMA_RSCP != null)
                                        _lWCDMA_RSCP = SignalStrengthRanges.WcdmaRanges.validRscp(_lWCDMA_RSCP);
                                    lWCDMA_RSCP = _lWCDMA_RSCP != null ? _lWCDMA_RSCP : Integer.MAX_VALUE;
                                }

                            } else if (css instanceof CellSignalStrengthCdma && !hasCDMA) {
                                hasCDMA = true;

                                // Valid
                                lCDMA_dBm = SignalStrengthRanges.CdmaRanges.validDbm(((CellSignalStrengthCdma) css).getCdmaDbm())!=null?
                                        ((CellSignalStrengthCdma) css).getCdmaDbm() : lCDMA_dBm;
                                if (lCDMA_dBm == Integer.MAX_VALUE) {
                                    lCDMA_dBm = SignalStrengthRanges.CdmaRanges.validDbm(((CellSignalStrengthCdma) css).getEvdoDbm())!=null?
                                            ((CellSignalStrengthCdma) css).getEvdoDbm() : lCDMA_dBm;
                                }
                                if (lCDMA_dBm == Integer.MAX_VALUE) {
                                    lCDMA_dBm = SignalStrengthRanges.CdmaRanges.validDbm(((CellSignalStrengthCdma) css).getDbm())!=null?
                                            ((CellSignalStrengthCdma) css).getDbm() : lCDMA_dBm;
                                }


                                lCDMA_ECIO = SignalStrengthRanges.CdmaRanges.validEcio(((CellSignalStrengthCdma) css).getCdmaEcio())!=null?
                                        ((CellSignalStrengthCdma) css).getCdmaEcio() : lCDMA_ECIO;
                                if (lCDMA_ECIO == Integer.MAX_VALUE) {
                                    lCDMA_ECIO = SignalStrengthRanges.CdmaRanges.validEcio(((CellSignalStrengthCdma) css).getEvdoEcio())!=null?
                                            ((CellSignalStrengthCdma) css).getEvdoEcio() : lCDMA_ECIO;
                                }

                                lEVDO_SNR = SignalStrengthRanges.CdmaRanges.validEvdoSnr(((CellSignalStrengthCdma) css).getEvdoSnr())!=null?
                                        ((CellSignalStrengthCdma) css).getEvdoSnr() : lEVDO_SNR;
                                lCDMA_LEVEL = SignalStrengthRanges.CdmaRanges.validLevel(((CellSignalStrengthCdma) css).getLevel())!=null?
                                        ((CellSignalStrengthCdma) css).getLevel() : lCDMA_LEVEL;

                            } else if (css instanceof CellSignalStrengthTdscdma && !hasTDSCDMA) {
                                hasTDSCDMA = true;

                                lTDSCDMA_RSRP = SignalStrengthRanges.TdscdmaRanges.validRscp(((CellSignalStrengthTdscdma) css).getRscp())!=null?
                                        ((CellSignalStrengthTdscdma) css).getRscp() : lTDSCDMA_RSRP;
                                if (lTDSCDMA_RSRP == Integer.MAX_VALUE) {
                                    lTDSCDMA_RSRP = SignalStrengthRanges.TdscdmaRanges.validRscp(((CellSignalStrengthTdscdma) css).getDbm())!=null?
                                            ((CellSignalStrengthTdscdma) css).getDbm() : lTDSCDMA_RSRP;
                                }
                                lTDSCDMA_LEVEL = SignalStrengthRanges.TdscdmaRanges.validLevel(((CellSignalStrengthTdscdma) css).getLevel())!=null?
                                        ((CellSignalStrengthTdscdma) css).getLevel() : lTDSCDMA_LEVEL;

                            } else if (css instanceof CellSignalStrengthGsm && !hasGSM) {
                                hasGSM = true;

                                // Real values
                                lGSM_RSSI_RAW = ((CellSignalStrengthGsm) css).getDbm();
                                lGSM_BER_RAW = ((CellSignalStrengthGsm) css).getBitErrorRate();

                                // RSSI
                                if (SignalStrengthRanges.GsmRanges.validDbm(((CellSignalStrengthGsm) css).getDbm())!=null) {
                                    lGSM_RSSI = ((CellSignalStrengthGsm) css).getDbm();
                                } else {
                                    Integer _lGSM_RSSI = SignalStrengthRanges.GsmRanges.asuToDbm(((CellSignalStrengthGsm) css).getAsuLevel());
                                    if (_lGSM_RSSI != null) {
                                        _lGSM_RSSI = SignalStrengthRanges.GsmRanges.validDbm(_lGSM_RSSI);
                                    }
                                    lGSM_RSSI = _lGSM_RSSI != null? _lGSM_RSSI : Integer.MAX_VALUE;
                                }

                                // BER
                                lGSM_BER = SignalStrengthRanges.GsmRanges.validBer(((CellSignalStrengthGsm) css).getBitErrorRate())!=null?
                                        ((CellSignalStrengthGsm) css).getBitErrorRate() : lGSM_BER;
                                lGSM_LEVEL = SignalStrengthRanges.GsmRanges.validLevel(((CellSignalStrengthGsm) css).getLevel())!=null?
                                        ((CellSignalStrengthGsm) css).getLevel() : lGSM_LEVEL;
                                lGSM_TIMING_ADVANCE = SignalStrengthRanges.GsmRanges.validTimingAdvance(((CellSignalStrengthGsm) css).getTimingAdvance())!=null?
                                        ((CellSignalStrengthGsm) css).getTimingAdvance() : lGSM_TIMING_ADVANCE;
                            }
                        }


                    } else { // deprecated

                        // Before API 29 the GSM signal strength in ASU is converted once, and the
                        // result serves as GSM RSSI or as WCDMA RSCP depending on tNetworkType. A
                        // failed conversion becomes Integer.MAX_VALUE so the validators reject it.
                        Integer _lGSM_RSSI = SignalStrengthRanges.GsmRanges.asuToDbm(signalStrength.getGsmSignalStrength());
                        if (_lGSM_RSSI == null) {
                            _lGSM_RSSI = Integer.MAX_VALUE;
                        }

                        // On a GSM-type network the legacy CDMA readings are filled in as well.
                        // Network types that match none of these three branches keep every signal
                        // value cleared.
                        if (NetworkUtils.isGsmNetworkType(tNetworkType)) {

                            // Real
                            lGSM_RSSI_RAW = _lGSM_RSSI;
                            lGSM_BER_RAW = signalStrength.getGsmBitErrorRate();

                            lGSM_RSSI = SignalStrengthRanges.GsmRanges.validDbm(_lGSM_RSSI) != null ?
                                    _lGSM_RSSI : Integer.MAX_VALUE;
                            lGSM_BER = SignalStrengthRanges.GsmRanges.validBer(signalStrength.getGsmBitErrorRate()) != null ?
                                    signalStrength.getGsmBitErrorRate() : Integer.MAX_VALUE;

                            lCDMA_dBm = SignalStrengthRanges.CdmaRanges.validDbm(signalStrength.getCdmaDbm()) != null ?
                                    signalStrength.getCdmaDbm() : Integer.MAX_VALUE;

                            lCDMA_ECIO = SignalStrengthRanges.CdmaRanges.validEcio(signalStrength.getCdmaEcio()) != null ?
                                    signalStrength.getCdmaEcio() : Integer.MAX_VALUE;


                        } else if (NetworkUtils.isWcdmaNetworkType(tNetworkType)) {

                            // Real
                            lWCDMA_RSCP_RAW = _lGSM_RSSI;

                            lWCDMA_RSCP = SignalStrengthRanges.WcdmaRanges.validRscp(_lGSM_RSSI) != null ?
                                    _lGSM_RSSI : Integer.MAX_VALUE;
                        } else if (NetworkUtils.isLteNetworkType(tNetworkType)) {

                            // LTE values are read through hidden SignalStrength getters
                            try {

                                // The getters are looked up by name at run time. A missing method
                                // or failed call stops at that point, so the LTE values after it
                                // stay at Integer.MAX_VALUE while the ones already set are kept.
                                Class<?> aClass = signalStrength.getClass();
                                Method getLteRsrp = aClass.getMethod("getLteRsrp");
                                int _lLTE_RSRP = (int) getLteRsrp.invoke(signalStrength);

                                // Real
                                lLTE_RSRP_RAW = _lLTE_RSRP;

                                if (SignalStrengthRanges.LteRanges.validRsrp(_lLTE_RSRP) != null) {
                                    lLTE_RSRP = _lLTE_RSRP;
                                }

                                Method getLteRsrq = aClass.getMethod("getLteRsrq");
                                int _lLTE_RSRQ = (int) getLteRsrq.invoke(signalStrength);

                                // Real
                                lLTE_RSRQ_RAW = _lLTE_RSRQ;

                                if (SignalStrengthRanges.LteRanges.validRsrq(_lLTE_RSRQ) != null) {
                                    lLTE_RSRQ = _lLTE_RSRQ;
                                }

                                Method getLteRssnr = aClass.getMethod("getLteRssnr");
                                // The RSSNR is divided by 10 with integer division, as on the API
                                // 29 path.
                                int _lLTE_RSSNR = (int) getLteRssnr.invoke(signalStrength) / 10;
                                if (SignalStrengthRanges.LteRanges.validRssnr(_lLTE_RSSNR) != null) {
                                    lLTE_RSSNR = _lLTE_RSSNR;
                                }

                                Method getLteCqi = aClass.getMethod("getLteCqi");
                                int _lLTE_CQI = (int) getLteCqi.invoke(signalStrength);

                                if (SignalStrengthRanges.LteRanges.validCqi(_lLTE_CQI) != null) {
                                    lLTE_CQI = _lLTE_CQI;
                                }


                            } catch (Throwable ee) {
                                EDebug.l(ee);
                            }
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

        };

        // Service state, data connection and signal strength events are always requested. Call
        // state events are added only when READ_PHONE_STATE was granted.
        int events = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        if (isFullPermSet) {
            events |= PhoneStateListener.LISTEN_CALL_STATE;
        }

        try {
            // The timeout thread is started only after listen returns without an exception.
            telephonyManager.listen(pStateListener, events);
            startPStateListenersTimeoutThread();
        } catch (Exception e) {
            EDebug.l(e);
        }

    }

    /**
     * Starts the thread that ends the listener. It checks every second whether 30 s have passed
     * since the last generateNewState call, and if so it resets the signals and stops. It also
     * resets the signals, but keeps running, once 30 s pass with no signal callback. For example,
     * with a last generateNewState call at time 0, expiry comes on the first check at or after 30
     * s.
     */
    private void startPStateListenersTimeoutThread() {
        if (pStateListenerTimeoutThread != null) {
            pStateListenerTimeoutThread.interrupt();
        }
        pStateListenerTimeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean listenerExpired = false;
                    while (!Thread.interrupted() && !listenerExpired) {

                        NetworkUtils.sleep(1000);
                        listenerExpired = System.currentTimeMillis() - generateNewStateTimestamp >= 30000;

                        if (listenerExpired || System.currentTimeMillis() - signalStrengthsChangedTimestamp >= 30000) {
                            // Clear the signals once the timeout has passed
                            resetSignals();
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    // The finally block runs on expiry, interruption or error. It unregisters with
                    // LISTEN_NONE, nulls the listener and quits the looper, which ends Looper.loop
                    // and the listener thread, so the next generateNewState registers again.
                    if (telephonyManager != null && pStateListener != null) {
                        telephonyManager.listen(pStateListener, PhoneStateListener.LISTEN_NONE);
                        pStateListener = null;
                        listenersLooperForPState[0].quit();
                    }
                }
            }
        });
        pStateListenerTimeoutThread.setName("PStateListenerTimeoutThread");
        pStateListenerTimeoutThread.start();
    }


    /**
     * Builds a new SCellInfo on every call. Cell identity and signal values are taken from
     * tServingCellInfo when one exists, and the operator, SIM and roaming values come from the
     * t-prefixed fields.
     */
    public SCellInfo getSCellInfo() {

        SCellInfo sCellInfo = new SCellInfo();
        if (tServingCellInfo != null) {
            sCellInfo.setLAC(tServingCellInfo.getLAC());
            sCellInfo.setTAC(tServingCellInfo.getTAC());
            sCellInfo.setCellId(tServingCellInfo.getCellId());
            sCellInfo.setMCC(tServingCellInfo.getMCC());
            sCellInfo.setMNC(tServingCellInfo.getMNC());
            sCellInfo.setChannelNumber(tServingCellInfo.getChannelNumber());
            sCellInfo.setType(tServingCellInfo.getType());


            // Only one primary signal value is set: the first non-null one in the order GSM RSSI,
            // WCDMA RSCP, LTE RSRP, NR SS RSRP.
            if (tServingCellInfo.getGsmRssi() != null)
                sCellInfo.setGsmRSSI( tServingCellInfo.getGsmRssi() );
            else if (tServingCellInfo.getWcdmaRscp() != null)
                sCellInfo.setWcdmaRSCP( tServingCellInfo.getWcdmaRscp() );
            else if (tServingCellInfo.getLteRsrp() != null)
                sCellInfo.setLteRSRP( tServingCellInfo.getLteRsrp() );
            else if (tServingCellInfo.getNrSsRsrp() != null)
                sCellInfo.setNrRSRP( tServingCellInfo.getNrSsRsrp() );

            if (tServingCellInfo.getLteRssnr() != null)
                sCellInfo.setLteRSSNR( tServingCellInfo.getLteRssnr() );
            if (tServingCellInfo.getLteCqi() != null)
                sCellInfo.setLteCQI( tServingCellInfo.getLteCqi() );
            if (tServingCellInfo.getLteRsrq() != null)
                sCellInfo.setLteRSRQ( tServingCellInfo.getLteRsrq() );
            // NR SS RSRQ is written through setLteRSRQ after the LTE value, so when both are
            // present the NR value is the one kept.
            if (tServingCellInfo.getNrSsRsrq() != null)
                sCellInfo.setLteRSRQ( tServingCellInfo.getNrSsRsrq() );

            if (tServingCellInfo.getNrSsSinr() != null)
                sCellInfo.setNrSINR( tServingCellInfo.getNrSsSinr() );
        }

        sCellInfo.setNetworkOperator(tNetworkOperator);
        sCellInfo.setNetworkOperatorName(tNetworkOperatorName);
        sCellInfo.setSimOperator(tSimOperator);
        sCellInfo.setSimOperatorName(tSimOperatorName);

        // Each flag is set only when SubscriptionHelper reports an id. The comparison uses the
        // current default ids, not the defaultSubscriptionId captured at construction.
        SubscriptionHelper helper = SubscriptionHelper.getInstance();
        Integer defaultSubId = helper.getDefaultSubscriptionId();
        Integer dataSubId = helper.getDefaultDataSubscriptionId();

        if (defaultSubId != null)
            sCellInfo.setFromCallSim(subscriptionId == defaultSubId);

        if (dataSubId != null)
            sCellInfo.setFromDataSim(subscriptionId == dataSubId);

        sCellInfo.setRoaming(tIsRoaming);

        return sCellInfo;
    }

    /**
     * Picks the signal value that matches tNetworkType: GSM RSSI for GSM types, WCDMA RSCP for
     * WCDMA types, and LTE RSRP for every other type, NR and CDMA included. An unknown value comes
     * back as Integer.MAX_VALUE, not null.
     */
    public Integer getSignalLevel() {
        if (NetworkUtils.isGsmNetworkType(tNetworkType)) {
            return lGSM_RSSI;
        }
        if (NetworkUtils.isWcdmaNetworkType(tNetworkType)) {
            return lWCDMA_RSCP;
        }
        return lLTE_RSRP;
    }

    /**
     * Same choice of technology as getSignalLevel: GSM bit error rate, WCDMA EcNo, or otherwise
     * LTE RSRQ, with Integer.MAX_VALUE when unknown.
     */
    public Integer getSignalQuality() {
        if (NetworkUtils.isGsmNetworkType(tNetworkType)) {
            return lGSM_BER;
        }
        if (NetworkUtils.isWcdmaNetworkType(tNetworkType)) {
            return lWCDMA_ECNO;
        }
        return lLTE_RSRQ;
    }

    /**
     * Reports a change when the cell id, the technology as judged by CellularTech.isEqual, the
     * channel number or the active connection differ. The active connection is compared only when
     * both sides have one. One broadcast is sent with the first reason in that priority order, so
     * a cell id change together with a technology change is reported as "MHT_CID_CHANGED".
     */
    public static boolean isChanged(Context context, PState prevState, PState newState) {
        CellularTech prevTech = new CellularTech(prevState.tNetworkType);
        CellularTech newTech = new CellularTech(newState.tNetworkType);
        if (newState.tCellID != prevState.tCellID ||
                !newTech.isEqual(prevTech) ||
                newState.tChNumber != prevState.tChNumber ||
                (newState.tActiveConnection != null && prevState.tActiveConnection != null &&
                        !newState.tActiveConnection.contentEquals(prevState.tActiveConnection))) {

            Bundle bundle = new Bundle();
            if (newState.tCellID != prevState.tCellID) {
                bundle.putString("state", "MHT_CID_CHANGED");
            } else if (!newTech.isEqual(prevTech)) {
                bundle.putString("state", "MHT_NT_CHANGED");
            } else if (newState.tChNumber != prevState.tChNumber) {
                bundle.putString("state", "MHT_CH_NUM_CHANGED");
            } else if (newState.tActiveConnection != null && prevState.tActiveConnection != null &&
                    !newState.tActiveConnection.contentEquals(prevState.tActiveConnection)) {
                bundle.putString("state", "MHT_AC_CHANGED");
            }

            NetworkUtils.sendStateBroadcast(context, bundle);

            return true;
        }


        return false;
    }

    /**
     * Creates one PState per active subscription, each with a TelephonyManager scoped to that
     * subscription through createForSubscriptionId. None of them is listening until
     * generateNewState is called.
     */
    public static List<PState> getPStatePerSIMList(Context context) {
        List<PState> pStates = new ArrayList<>();
        TelephonyManager tm = SubscriptionHelper.getInstance().getTelephonyManager(context);
        try {
            Set<Integer> activeSIMSubscriptionId = SubscriptionHelper.getInstance().getActiveSubscriptionIds();
            if (activeSIMSubscriptionId != null && !activeSIMSubscriptionId.isEmpty()) {
                for (int subId : activeSIMSubscriptionId) {
                    TelephonyManager dtm = tm.createForSubscriptionId(subId);
                    pStates.add(new PState(dtm, subId));
                }
            }
        } catch (Exception e) {
            EDebug.l("No READ_PHONE_STATE permission");
        }

        // Without active subscriptions, or after an early failure, a single state on the base
        // manager with subscription id 0 is returned, so the list is never empty.
        if (pStates.isEmpty()) {
            pStates.add(new PState(tm, 0));
        }

        return pStates;
    }
}
