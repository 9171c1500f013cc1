/*
 * Turns per-subscription cell scans into a record of which cells were seen, how often, and with
 * what signal readings. start() copies the location and posts a scan to a private HandlerThread.
 * On that thread, parseCells reads each CellInfo into a scratch CellData and folds it into the
 * subscription's CellState list through applyCellData. When reporting is enabled, each scan's raw
 * cells are also broadcast. getJsonResult later splits each list into registered and other cells
 * under a "subId_<id>" key, and reset() discards everything that was gathered.
 */
package com.bradania.android.sdk.measurement.tasks;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.measurement.MeasurementModule;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.bradania.android.sdk.utils.SignalStrengthRanges;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NeighborVisibilityModule implements MeasurementModule {

    @Override
    public String getName() {
        return "NeighborVisibility";
    }

    /**
     * Application context, used by parseCells for the reporting check and the state broadcast.
     */
    private Context context;
    /**
     * Copy of the most recent non-null location given to start(). reset() does not clear it, so
     * hasData() can stay satisfied on the location side across resets.
     */
    private Location lastLocation = null;
    /**
     * -1L means no scan has run since the last clear. The first scan after that sets it.
     */
    private volatile long startTimestamp = -1L;
    /**
     * Set only inside getJsonResult and cleared again before it returns, so it is -1L outside that
     * call.
     */
    private volatile long finishTimestamp = -1L;
    /**
     * Subscription id to accumulated cells. It is touched only while holding this module's
     * monitor, either in the synchronized methods or in the scan's synchronized block, so a plain
     * HashMap suffices.
     */
    private HashMap<Integer, CellState> cellStates = new HashMap<>();
    /**
     * Created lazily by start() and dropped by stop(). Every scan runs on its looper, one at a
     * time.
     */
    private HandlerThread handlerThread;
    private Gson gson;

    /**
     * Scratch values for one CellInfo in one scan. Unset int fields hold Integer.MAX_VALUE, unset
     * boxed fields hold null, and cellId holds -1L until a type branch sets it. applyCellData
     * skips every field still at its sentinel.
     */
    private class CellData {
        int gsmRssi = Integer.MAX_VALUE;
        int arfcn = Integer.MAX_VALUE;
        long cellId = -1L;
        int mcc = Integer.MAX_VALUE;
        int mnc = Integer.MAX_VALUE;
        int lac = Integer.MAX_VALUE; //for GSM, WCDMA & TDSCDMA
        int tac = Integer.MAX_VALUE;
        Integer nrSsRsrp = null;
        Integer nrCsiRsrp = null;
        String mccString = null;
        String mncString = null;
        String type = "";
        Integer tdscdmaRscp = null;
        Integer tdscdmaLevel = null;
        Integer gsmBer = null;
        Integer gsmLevel = null;
        Integer gsmTimingAdvance = null;
        Integer cdmaDbm = null;
        Integer cdmaEcio = null;
        Integer evdoSnr = null;
        Integer cdmaLevel = null;
        Integer lteRsrp = null;
        Integer lteRsrq = null;
        Integer lteRssnr = null;
        Integer lteCqi = null;
        Integer lteRssi = null;
        Integer lteLevel = null;
        Integer lteTimingAdvance = null;
        Integer wcdmaRscp = null;
        Integer nrSsSinr = null;
        Integer nrSsRsrq = null;
        Integer nrCsiSinr = null;
        Integer nrCsiRsrq = null;
        Integer nrLevel = null;
        Integer nrPci = null;
        /**
         * Both serving flags stay false below API 28, because the connection status is read only
         * from API 28 on.
         */
        boolean primaryServing = false;
        boolean secondaryServing = false;
        boolean registered = false;
        Integer gsmBsic = null;
        Integer ltePci = null;
        Integer cdmaNetworkId = null;
        Integer cdmaSystemId = null;
        Integer wcdmaPsc = null;
        Integer tdscdmaCpid = null;

    }

    /**
     * State for one subscription. cells grows across scans until reset(), while json holds only
     * the latest scan's report.
     */
    private class CellState implements CellStateSource {
        JSONObject json = new JSONObject();
        volatile List<PCellInfo> cells = new ArrayList<>();

        /**
         * Counts as valid only with at least one accumulated cell. hasData() uses this to decide
         * whether any subscription has anything to report.
         */
        @Override
        public boolean isValid() {
            return !(cells == null || cells.isEmpty());
        }
    }

    /**
     * reset() puts both timestamps at -1L and empties the map before any scan can run.
     */
    public NeighborVisibilityModule(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        reset();
    }

    /**
     * Runs on the caller's thread only to prepare the work. The scan itself runs later on the
     * handler thread, after this synchronized method has released the lock, so pState is read
     * after start() returns.
     */
    @Override
    public synchronized void start(final Location location, final PState... pState) {
        // Calling start with no states passes an empty array, not null. That case goes on and
        // posts a scan that only sets startTimestamp.
        if (pState == null) {
            EDebug.l("@ NeighborVisibilityModule::start(): pState == null");
            return;
        }

        // A HandlerThread that has finished cannot be restarted, so a new one is created after
        // stop() or after the old thread ends.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread(getName());
            handlerThread.start();
        }

        // A null location keeps the previous one. Copying it means later changes the caller makes
        // to its Location object do not affect what is reported.
        if (location != null) {
            lastLocation = new Location(location);
        }

        // A new Handler per call on the same looper. Scans therefore run in the order start() was
        // called.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The scan holds the module's lock, so getJsonResult and reset never see it half
                // applied.
                synchronized (NeighborVisibilityModule.this) {
                    try {
                        // The start time is taken at the first scan after construction, reset() or
                        // getJsonResult, not at each call.
                        if (startTimestamp == -1L) {
                            startTimestamp = System.currentTimeMillis();
                        }
                        // If the same subscription id appears twice in one call, it is parsed
                        // twice, and a cell seen in both entries gains two visibility counts.
                        for (PState p : pState) {
                            // Covers both a missing key and a key mapped to null, so parseCells
                            // never receives a null state.
                            if (!cellStates.containsKey(p.subscriptionId) || cellStates.get(p.subscriptionId) == null) {
                                cellStates.put(p.subscriptionId, new CellState());
                            }
                            parseCells(cellStates.get(p.subscriptionId), p);
                        }

                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                }
            }
        });
    }

    /**
     * Reads one subscription's cell list into state. Valid cells update the matching accumulated
     * entry or are appended. When reporting is enabled, every cell from this scan is also written
     * to state.json and broadcast.
     */
    private void parseCells(CellState state, PState pState) {
        try {
            // json is replaced before the empty check. An empty scan therefore clears the previous
            // report and sends no broadcast, while the accumulated cells stay as they were.
            state.json = new JSONObject();
            List<CellInfo> cellInfoList = pState.tCellInfoList;
            if (cellInfoList == null || cellInfoList.isEmpty()) {
                EDebug.l("@ NeighborVisibilityModule:: cellInfoList.isEmpty()");
                return;
            }

            // Next key for state.json. It advances only when reporting is enabled, giving keys
            // "0", "1" and so on.
            int i = 0;
            for (CellInfo cellInfo : cellInfoList) {
                CellData cellData = new CellData();
                if (Build.VERSION.SDK_INT >= 28) {
                    cellData.primaryServing = (cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING);
                    cellData.secondaryServing = (cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING);
                }
                // registered feeds incrementConnected(), and getJsonResult uses that count to
                // place a cell under Servers.
                cellData.registered = cellInfo.isRegistered();

                // The branches are tested in order and at most one runs. A CellInfo of any other
                // type leaves cellData at its defaults.
                if (cellInfo instanceof CellInfoGsm) {
                    //Cell Identity
                    CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                    cellData.arfcn = identityGsm.getArfcn();
                    cellData.gsmBsic = identityGsm.getBsic();

                    //Signal Level
                    CellSignalStrengthGsm gsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                    cellData.lac = identityGsm.getLac();
                    cellData.mcc = identityGsm.getMcc();
                    cellData.mnc = identityGsm.getMnc();
                    cellData.type = "Gsm";
                    cellData.cellId = identityGsm.getCid();
                    // Takes the dBm value when the range check accepts it, otherwise a value
                    // converted from the ASU level. If neither passes, gsmRssi keeps its sentinel
                    // and is not applied.
                    if (SignalStrengthRanges.GsmRanges.validDbm(gsm.getDbm()) != null) {
                        cellData.gsmRssi = gsm.getDbm();
                    } else if (SignalStrengthRanges.GsmRanges.asuToDbm(gsm.getAsuLevel()) != null) {
                        cellData.gsmRssi = SignalStrengthRanges.GsmRanges.asuToDbm(gsm.getAsuLevel());
                    }
                    // Bit error rate is read from API Q on and timing advance from API O on. Below
                    // those levels the fields stay null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SignalStrengthRanges.GsmRanges.validBer(gsm.getBitErrorRate()) != null) {
                        cellData.gsmBer = gsm.getBitErrorRate();
                    }
                    if (SignalStrengthRanges.GsmRanges.validLevel(gsm.getLevel()) != null) {
                        cellData.gsmLevel = gsm.getLevel();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalStrengthRanges.GsmRanges.validTimingAdvance(gsm.getTimingAdvance()) != null) {
                        cellData.gsmTimingAdvance = gsm.getTimingAdvance();
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    //Cell Identity
                    CellIdentityLte identityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                    cellData.arfcn = identityLte.getEarfcn();

                    //Signal Level
                    CellSignalStrengthLte lte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                    cellData.tac = identityLte.getTac();
                    cellData.mcc = identityLte.getMcc();
                    cellData.mnc = identityLte.getMnc();
                    cellData.type = "Lte";
                    cellData.cellId = identityLte.getCi();
                    cellData.ltePci = identityLte.getPci();
                    // Below API O, RSRP always comes from the ASU conversion, because the && makes
                    // the first test fail.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalStrengthRanges.LteRanges.validRsrp(lte.getRsrp()) != null) {
                        cellData.lteRsrp = lte.getRsrp();
                    } else if (SignalStrengthRanges.LteRanges.asuToRsrp(lte.getAsuLevel()) != null) {
                        cellData.lteRsrp = SignalStrengthRanges.LteRanges.asuToRsrp(lte.getAsuLevel());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalStrengthRanges.LteRanges.validRsrq(lte.getRsrq()) != null) {
                        cellData.lteRsrq = lte.getRsrq();
                    }
                    // The raw value is divided by 10 with integer truncation before the range
                    // check, so 125 becomes 12 and -35 becomes -3.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalStrengthRanges.LteRanges.validRssnr(lte.getRssnr() / 10) != null) {
                        cellData.lteRssnr = lte.getRssnr() / 10;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalStrengthRanges.LteRanges.validCqi(lte.getCqi()) != null) {
                        cellData.lteCqi = lte.getCqi();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SignalStrengthRanges.LteRanges.validRssi(lte.getRssi()) != null) {
                        cellData.lteRssi = lte.getRssi();
                    }
                    // Unlike the readings above, level and timing advance have no API-level gate.
                    if (SignalStrengthRanges.LteRanges.validLevel(lte.getLevel()) != null) {
                        cellData.lteLevel = lte.getLevel();
                    }
                    if (SignalStrengthRanges.LteRanges.validTimingAdvance(lte.getTimingAdvance()) != null) {
                        cellData.lteTimingAdvance = lte.getTimingAdvance();
                    }
                } else if (cellInfo instanceof CellInfoWcdma) {
                    //Cell Identity
                    CellIdentityWcdma identityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    cellData.arfcn = identityWcdma.getUarfcn();

                    //Signal Level
                    CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                    cellData.lac = identityWcdma.getLac();
                    cellData.mcc = identityWcdma.getMcc();
                    cellData.mnc = identityWcdma.getMnc();
                    cellData.type = "Wcdma";
                    cellData.cellId = identityWcdma.getCid();
                    cellData.wcdmaPsc = identityWcdma.getPsc();
                    // Same order as GSM: a valid dBm reading first, then the ASU conversion.
                    if (SignalStrengthRanges.WcdmaRanges.validRscp(wcdma.getDbm()) != null) {
                        cellData.wcdmaRscp = wcdma.getDbm();
                    } else if (SignalStrengthRanges.WcdmaRanges.asuToRscp(wcdma.getAsuLevel()) != null) {
                        cellData.wcdmaRscp = SignalStrengthRanges.WcdmaRanges.asuToRscp(wcdma.getAsuLevel());
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    //Cell Identity
                    CellIdentityCdma identityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                    // CDMA sets no ARFCN, LAC, MCC or MNC. The PCellInfo is built with the ARFCN
                    // sentinel Integer.MAX_VALUE, and applyCellData skips the other three.
                    cellData.type = "Cdma";

                    //Signal Level
                    CellSignalStrengthCdma cdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                    cellData.cellId = identityCdma.getBasestationId();
                    cellData.cdmaNetworkId = identityCdma.getNetworkId();
                    cellData.cdmaSystemId = identityCdma.getSystemId();
                    // Takes the first value that passes the range check, in the order CDMA, EVDO,
                    // then the generic dBm. For example, an unusable CDMA value with a valid EVDO
                    // value yields the EVDO value.
                    if (SignalStrengthRanges.CdmaRanges.validDbm(cdma.getCdmaDbm()) != null) {
                        cellData.cdmaDbm = cdma.getCdmaDbm();
                    } else if (SignalStrengthRanges.CdmaRanges.validDbm(cdma.getEvdoDbm()) != null) {
                        cellData.cdmaDbm = cdma.getEvdoDbm();
                    } else if (SignalStrengthRanges.CdmaRanges.validDbm(cdma.getDbm()) != null) {
                        cellData.cdmaDbm = cdma.getDbm();
                    }
                    if (SignalStrengthRanges.CdmaRanges.validEcio(cdma.getCdmaEcio()) != null) {
                        cellData.cdmaEcio = cdma.getCdmaEcio();
                    } else if (SignalStrengthRanges.CdmaRanges.validEcio(cdma.getEvdoEcio()) != null) {
                        cellData.cdmaEcio = cdma.getEvdoEcio();
                    }
                    if (SignalStrengthRanges.CdmaRanges.validEvdoSnr(cdma.getEvdoSnr()) != null) {
                        cellData.evdoSnr = cdma.getEvdoSnr();
                    }
                    if (SignalStrengthRanges.CdmaRanges.validLevel(cdma.getLevel()) != null) {
                        cellData.cdmaLevel = cdma.getLevel();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                    CellIdentity cis = ((CellInfoNr) cellInfo).getCellIdentity();
                    if (cis instanceof CellIdentityNr) {
                        //Cell Identity
                        CellIdentityNr identityNr = (CellIdentityNr) cis;
                        cellData.arfcn = identityNr.getNrarfcn();
                        cellData.tac = identityNr.getTac();
                        // NR gives MCC and MNC only as strings here, so the int fields keep their
                        // sentinels and the string setters are used.
                        cellData.mccString = identityNr.getMccString();
                        cellData.mncString = identityNr.getMncString();
                        cellData.type = "Nr";

                        //Signal Level
                        CellSignalStrengthNr nr = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength(); //5G
                        cellData.cellId = identityNr.getNci() == CellInfo.UNAVAILABLE_LONG ? Integer.MAX_VALUE : identityNr.getNci();
                        cellData.nrPci = identityNr.getPci();
                        if (SignalStrengthRanges.NrRanges.validSsSinr(nr.getSsSinr()) != null) {
                            cellData.nrSsSinr = nr.getSsSinr();
                        }
                        if (SignalStrengthRanges.NrRanges.validSsRsrq(nr.getSsRsrq()) != null) {
                            cellData.nrSsRsrq = nr.getSsRsrq();
                        }
                        // SS-RSRP falls back to getDbm(). CSI-RSRP below goes through the same
                        // RSRP range check but has no fallback.
                        if (SignalStrengthRanges.NrRanges.validRsrp(nr.getSsRsrp()) != null) {
                            cellData.nrSsRsrp = nr.getSsRsrp();
                        } else if (SignalStrengthRanges.NrRanges.validRsrp(nr.getDbm()) != null) {
                            cellData.nrSsRsrp = nr.getDbm();
                        }
                        if (SignalStrengthRanges.NrRanges.validCsiSinr(nr.getCsiSinr()) != null) {
                            cellData.nrCsiSinr = nr.getCsiSinr();
                        }
                        if (SignalStrengthRanges.NrRanges.validCsiRsrq(nr.getCsiRsrq()) != null) {
                            cellData.nrCsiRsrq = nr.getCsiRsrq();
                        }
                        if (SignalStrengthRanges.NrRanges.validRsrp(nr.getCsiRsrp()) != null) {
                            cellData.nrCsiRsrp = nr.getCsiRsrp();
                        }
                        if (SignalStrengthRanges.NrRanges.validLevel(nr.getLevel()) != null) {
                            cellData.nrLevel = nr.getLevel();
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                    //Cell Identity
                    CellIdentityTdscdma identityTdscdma = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                    cellData.arfcn = identityTdscdma.getUarfcn();
                    cellData.lac = identityTdscdma.getLac();
                    cellData.mccString = identityTdscdma.getMccString();
                    cellData.mncString = identityTdscdma.getMncString();
                    cellData.type = "Tdscdma";

                    //Signal Level
                    CellSignalStrengthTdscdma tdscdma = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();
                    cellData.cellId = identityTdscdma.getCid();
                    cellData.tdscdmaCpid = identityTdscdma.getCpid();
                    // Uses RSCP when it is in range, otherwise getDbm().
                    if (SignalStrengthRanges.TdscdmaRanges.validRscp(tdscdma.getRscp()) != null) {
                        cellData.tdscdmaRscp = tdscdma.getRscp();
                    } else if (SignalStrengthRanges.TdscdmaRanges.validRscp(tdscdma.getDbm()) != null) {
                        cellData.tdscdmaRscp = tdscdma.getDbm();
                    }
                    if (SignalStrengthRanges.TdscdmaRanges.validLevel(tdscdma.getLevel()) != null) {
                        cellData.tdscdmaLevel = tdscdma.getLevel();
                    }
                }

                // A cell without any usable identity is not counted
                boolean validVis = true;
                // The cell is dropped only when cellId and every secondary id are all missing. For
                // example, an LTE cell with CI at Integer.MAX_VALUE and PCI 123 is kept, while a
                // GSM cell with both CID and BSIC at Integer.MAX_VALUE is dropped.
                if (cellData.cellId == Integer.MAX_VALUE && (cellData.tdscdmaCpid == null || cellData.tdscdmaCpid == Integer.MAX_VALUE) && (cellData.nrPci == null || cellData.nrPci == Integer.MAX_VALUE) && (cellData.gsmBsic == null || cellData.gsmBsic == Integer.MAX_VALUE)
                        && (cellData.cdmaNetworkId == null || cellData.cdmaNetworkId == Integer.MAX_VALUE) && (cellData.cdmaSystemId == null || cellData.cdmaSystemId == Integer.MAX_VALUE) && (cellData.ltePci == null || cellData.ltePci == Integer.MAX_VALUE)
                        && (cellData.wcdmaPsc == null || cellData.wcdmaPsc == Integer.MAX_VALUE)) {
                    validVis = false;
                }

                // The cellId check also excludes cells no branch handled, whose cellId is still
                // -1L.
                if (validVis && cellData.cellId != -1L && !cellData.type.isEmpty()) {
                    PCellInfo pCellInfo = new PCellInfo(cellData.cellId, cellData.type, cellData.arfcn);
                    // The candidate is filled before the comparison, so isEqual can use any field
                    // applyCellData sets.
                    applyCellData(cellData, pCellInfo);

                    boolean itemExists = false;
                    // Only the first entry that isEqual matches gets this scan's data, and the
                    // filled candidate is then discarded. Each match raises that entry's
                    // visibility count by one per scan.
                    for (PCellInfo info : state.cells) {
                        if (info.isEqual(pCellInfo)) {
                            applyCellData(cellData, info);
                            itemExists = true;
                            break;
                        }
                    }
                    if (!itemExists) {
                        state.cells.add(pCellInfo);
                    }
                }

                // This path ignores the filter above. It builds a separate PCellInfo that holds
                // only this scan's values, so every cell from this scan is reported with a
                // visibility of one, including cells kept out of the accumulated list.
                if (NetworkUtils.isReportingEnabled(context)) {
                    PCellInfo pCellInfo = new PCellInfo(cellData.cellId, cellData.type, cellData.arfcn);
                    applyCellData(cellData, pCellInfo);
                    state.json.put(String.valueOf(i), pCellInfo.getJsonObject());
                    i++;
                }
            }
            // One broadcast per subscription per scan, holding the whole json built in the loop,
            // tagged "NVM" and carrying the subscription id.
            if (NetworkUtils.isReportingEnabled(context)) {
                Bundle bundle = new Bundle();
                bundle.putString("state", "NVM");
                bundle.putString("data", state.json.toString());
                bundle.putInt("subId", pState.subscriptionId);
                NetworkUtils.sendStateBroadcast(context.getApplicationContext(), bundle);
            }
        } catch (Throwable ex) {
            // Any error ends this subscription's scan at that point. Cells already folded in stay,
            // and the broadcast for this scan is not sent.
            EDebug.l(ex);
        }
    }

    /**
     * Adds one scan's reading of a cell to pCellInfo. Every field still at its sentinel is
     * skipped, so missing values in this scan do not touch what the entry already holds.
     */
    private void applyCellData(CellData cellData, PCellInfo pCellInfo) {
        if (pCellInfo == null) return;
        // Each call counts as one sighting, so the visibility count equals the number of scans
        // that matched this entry.
        pCellInfo.incrementVis();

        if (cellData.lac != Integer.MAX_VALUE)
            pCellInfo.setLAC(cellData.lac);

        if (cellData.mcc != Integer.MAX_VALUE)
            pCellInfo.setMCC(cellData.mcc);

        if (cellData.mnc != Integer.MAX_VALUE)
            pCellInfo.setMNC(cellData.mnc);

        if (cellData.tac != Integer.MAX_VALUE)
            pCellInfo.setTAC(cellData.tac);

        if (cellData.nrPci != null)
            pCellInfo.setNrPci(cellData.nrPci);

        if (cellData.mccString != null)
            pCellInfo.setMCCStr(cellData.mccString);

        if (cellData.mncString != null)
            pCellInfo.setMNCStr(cellData.mncString);

        // These counters rise by one per scan in which the cell was primary serving, secondary
        // serving or registered.
        if (cellData.primaryServing)
            pCellInfo.incrementPrimaryServingConn();

        if (cellData.secondaryServing)
            pCellInfo.incrementSecondaryServingConn();

        if (cellData.registered)
            pCellInfo.incrementConnected();

        if (cellData.gsmRssi != Integer.MAX_VALUE)
            pCellInfo.putGsmRssi(cellData.gsmRssi);

        if (cellData.nrSsRsrp != null)
            pCellInfo.putNrSsRsrp(cellData.nrSsRsrp);

        if (cellData.nrCsiRsrp != null)
            pCellInfo.putNrCsiRsrp(cellData.nrCsiRsrp);

        if (cellData.tdscdmaRscp != null)
            pCellInfo.putTdscdmaRsrp(cellData.tdscdmaRscp);

        if (cellData.tdscdmaLevel != null)
            pCellInfo.putTdscdmaLevel(cellData.tdscdmaLevel);

        if (cellData.gsmBer != null)
            pCellInfo.putGsmBer(cellData.gsmBer);

        if (cellData.gsmLevel != null)
            pCellInfo.putGsmLevel(cellData.gsmLevel);

        if (cellData.gsmTimingAdvance != null)
            pCellInfo.putGsmTimingAdvance(cellData.gsmTimingAdvance);

        if (cellData.cdmaDbm != null)
            pCellInfo.putCdmaDbm(cellData.cdmaDbm);

        if (cellData.cdmaEcio != null)
            pCellInfo.putCdmaEcio(cellData.cdmaEcio);

        if (cellData.evdoSnr != null)
            pCellInfo.putEvdoSnr(cellData.evdoSnr);

        if (cellData.cdmaLevel != null)
            pCellInfo.putCdmaLevel(cellData.cdmaLevel);

        if (cellData.lteRsrp != null)
            pCellInfo.putLteRsrp(cellData.lteRsrp);

        if (cellData.lteRsrq != null)
            pCellInfo.putLteRsrq(cellData.lteRsrq);

        if (cellData.lteRssnr != null)
            pCellInfo.putLteRssnr(cellData.lteRssnr);

        if (cellData.lteCqi != null)
            pCellInfo.putLteCqi(cellData.lteCqi);

        if (cellData.lteRssi != null)
            pCellInfo.putLteRssi(cellData.lteRssi);

        if (cellData.lteLevel != null)
            pCellInfo.putLteLevel(cellData.lteLevel);

        if (cellData.lteTimingAdvance != null)
            pCellInfo.putLteTimingAdvance(cellData.lteTimingAdvance);

        if (cellData.wcdmaRscp != null)
            pCellInfo.putWcdmaRscp(cellData.wcdmaRscp);

        if (cellData.nrSsSinr != null)
            pCellInfo.putNrSsSinr(cellData.nrSsSinr);

        if (cellData.nrSsRsrq != null)
            pCellInfo.putNrSsRsrq(cellData.nrSsRsrq);

        if (cellData.nrCsiSinr != null)
            pCellInfo.putNrCsiSinr(cellData.nrCsiSinr);

        if (cellData.nrCsiRsrq != null)
            pCellInfo.putNrCsiRsrq(cellData.nrCsiRsrq);

        if (cellData.nrLevel != null)
            pCellInfo.putNrLevel(cellData.nrLevel);

        // Identity values from here down are set with whatever this scan read. They are applied
        // after the readings, but all of them come from the same scan.
        if (cellData.gsmBsic != null)
            pCellInfo.setGSMBsic(cellData.gsmBsic);

        if (cellData.ltePci != null)
            pCellInfo.setLTEPci(cellData.ltePci);

        if (cellData.cdmaNetworkId != null)
            pCellInfo.setCdmaNetworkId(cellData.cdmaNetworkId);

        if (cellData.cdmaSystemId != null)
            pCellInfo.setCdmaSystemId(cellData.cdmaSystemId);

        if (cellData.wcdmaPsc != null)
            pCellInfo.setWcdmaPsc(cellData.wcdmaPsc);

        if (cellData.tdscdmaCpid != null)
            pCellInfo.setTdscdmaCpid(cellData.tdscdmaCpid);
    }

    /**
     * True only when at least one subscription has accumulated cells and a location has been given
     * at some point. For example, two subscriptions where one has cells, but no location was ever
     * passed, give false.
     */
    @Override
    public synchronized boolean hasData() {
        boolean containsData = false;
        for (Integer key : cellStates.keySet()) {
            // The loop continues after a match and does not stop early. Null states count as
            // having no data.
            containsData = containsData || cellStates.get(key) != null && cellStates.get(key).isValid();
        }

        return containsData && lastLocation != null;
    }

    @Override
    public synchronized void getJsonResult(JSONObject resultsBox, boolean includeLocation, boolean includeTimestamps) {
        // Without data the method returns before touching the timestamps, so a scan in progress
        // keeps its start time.
        if (!hasData()) {
            EDebug.l("NeighborVisibilityModule::getJsonResult: INVALID result");
            return;
        }

        // The same finish time is written for every subscription in this call.
        finishTimestamp = System.currentTimeMillis();
        try {

            for (Integer id : cellStates.keySet()) {
                CellState state = cellStates.get(id);
                if (state == null) continue;

                // An existing subscription object in resultsBox is reused. Keys written below
                // replace earlier values under the same names, and other keys are left as they
                // are.
                if (!resultsBox.has("subId_" + id)) {
                    resultsBox.put("subId_" + id, new JSONObject());
                }

                // If resultsBox already holds a value under this key that is not a JSONObject, the
                // cast throws. The catch below logs it, and the remaining subscriptions are
                // skipped.
                JSONObject subObject = (JSONObject) resultsBox.get("subId_" + id);
                JSONObject cellList = new JSONObject();
                JSONObject servers = new JSONObject();
                JSONObject neighbours = new JSONObject();
                // One index shared by servers and neighbours
                int i = 0;
                for (PCellInfo info : state.cells) {
                    // A cell counts as a server when it was registered in at least one scan. For
                    // example, cells A (registered), B (not) and C (registered) give Servers
                    // {"0":A,"2":C} and Neighbours {"1":B}.
                    if (info.getConnected() > 0) {
                        servers.put(String.valueOf(i), info.getJsonObject());
                        i++;
                    } else {
                        neighbours.put(String.valueOf(i), info.getJsonObject());
                        i++;
                    }
                }

                // Empty groups are left out. A subscription with no cells gets no CellList, but it
                // still gets the timestamps and location requested below.
                if (servers.length() > 0) {
                    cellList.put("Servers", servers);
                }

                if (neighbours.length() > 0) {
                    cellList.put("Neighbours", neighbours);
                }

                if (cellList.length() > 0) {
                    subObject.put("CellList", cellList);
                }

                // When no scan has run since the previous getJsonResult, StartTimestamp is written
                // as -1 while the cells from earlier scans are still listed.
                if (includeTimestamps) {
                    subObject.put("StartTimestamp", startTimestamp);
                    subObject.put("FinishTimestamp", finishTimestamp);
                }

                if (includeLocation) {
                    // lastLocation is non-null here because hasData() required it.
                    subObject.put("Location", LocationUtils.toJson(lastLocation));
                }
            }

        } catch (Exception ex) {
            EDebug.l(ex);
        }

        // Only the timestamps are cleared here. Collected cells stay, so a later getJsonResult
        // reports them again until reset() is called.
        startTimestamp = -1L;
        finishTimestamp = -1L;
    }

    /**
     * Being synchronized, this waits for a scan that is already running, because the scan holds
     * the same lock until it finishes.
     */
    @Override
    public synchronized void stop() {
        // quit() drops posted scans that have not run yet. The quitting thread is forgotten, so a
        // later start() posts to a new one.
        if (handlerThread != null) handlerThread.quit();
        handlerThread = null;
    }

    /**
     * Clears the collected cells and the timestamps, but not lastLocation or the handler thread.
     * Scans posted before this call still run afterwards and start new states.
     */
    @Override
    public synchronized void reset() {
        startTimestamp = -1L;
        finishTimestamp = -1L;
        cellStates.clear();
    }
}
