/*
 * Robolectric tests of the passive cell snapshot. A fake TelephonyManager cell list is built with
 * Robolectric's cell builders, read by PState or PCellInfo, and checked in the JSON they produce.
 * The checks cover the serving and neighbour split, dropping out-of-range readings, the eNB and
 * sector ids derived from the cell id, an NR cell with no id, the fidelity of PCellInfo.copy, and
 * the cell-list read for Android 10 and later returning a fresh cached list without waiting for a
 * refresh.
 */
package com.bradania.android.sdk.Models.Passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class CellSnapshotTest {

    /**
     * Only registration, CI, PCI and RSRP vary between cells. MCC/MNC 262/01, TAC 4321, EARFCN
     * 1300 and the other signal values are fixed. The timestamp is the current elapsed-realtime
     * clock, so the cell's age is zero when it is read.
     */
    private static CellInfo lteCell(boolean registered, int ci, int pci, int rsrp) {
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(registered)
                .setTimeStampNanos(android.os.SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(ci).setPci(pci).setTac(4321).setEarfcn(1300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-11).setRssnr(25).setCqi(9).setRssi(-70).setTimingAdvance(5).build())
                .build();
    }

    @Test
    public void snapshotOfTheServingAndNeighbourCells() throws Exception {
        Context context = TestHost.app();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An unregistered NR cell whose NCI is UNAVAILABLE_LONG but whose PCI is known (77).
        CellInfo nrWithoutId = CellInfoNrBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(CellInfo.UNAVAILABLE_LONG).setPci(77).build()).build();
        // The registered LTE cell becomes server "0". The unregistered LTE and NR cells become
        // neighbours "0" and "1" in list order.
        shadowOf(tm).setAllCellInfo(Arrays.asList(lteCell(true, 0x12345AB, 101, -95), lteCell(false, 0x1234501, 7, -30), nrWithoutId));
        // "26201" is the same MCC and MNC that every LTE cell carries.
        shadowOf(tm).setNetworkOperator("26201");
        shadowOf(tm).setNetworkOperatorName("Stub Mobile");
        // A mobile connection is needed for the active connection to read "LTE".
        TestHost.connectMobile();

        List<PState> states = PState.getPStatePerSIMList(context);
        // One SIM gives one PState, whose JSON sits under "subId_0".
        assertEquals(1, states.size());
        PState state = states.get(0);
        state.generateNewState(context);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, state.tNetworkType);
        assertEquals("LTE", state.tActiveConnection);

        JSONObject sub = state.fillJson(new JSONObject(), true).getJSONObject("subId_0");
        assertEquals(0x12345AB, sub.getInt("CellID"));
        assertEquals(4321, sub.getInt("TAC"));
        assertEquals("Stub Mobile", sub.getString("NetworkOperatorName"));
        JSONObject serving = sub.getJSONObject("CellList").getJSONObject("Servers").getJSONObject("0");
        assertEquals(-95, serving.getInt("LteRsrp"));
        // The raw RSSNR of 25 is reported as 2, that is 25 / 10 with the fraction dropped, which
        // lies within -20..30.
        assertEquals(2, serving.getInt("LteRssnr"));
        // For CI 0x12345AB, the eNB id is everything above the low 8 bits (0x12345), and the
        // sector is the low byte 0xAB, which is 171.
        assertEquals(0x12345AB >> 8, serving.getInt("LteENBId"));
        assertEquals(0xAB, serving.getInt("LteSectorId"));
        JSONObject neighbour = sub.getJSONObject("CellList").getJSONObject("Neighbours").getJSONObject("0");
        assertEquals(7, neighbour.getInt("LtePci"));
        // -30 dBm lies outside LTE's RSRP range: the reading is dropped, not reported
        assertFalse(neighbour.has("LteRsrp"));
        // The RSRQ of -11 lies inside -34..3, so the neighbour's other readings survive even
        // though its RSRP was dropped.
        assertTrue(neighbour.has("LteRsrq"));
        // an NR cell of unknown identity keeps its PCI and reports no cell id
        JSONObject nr = sub.getJSONObject("CellList").getJSONObject("Neighbours").getJSONObject("1");
        assertEquals(77, nr.getInt("NrPci"));
        // The JSON itself is the failure message, so a stray key can be seen directly.
        assertFalse(nr.toString(), nr.has("cellId"));
    }

    @Test
    public void aCopyKeepsEveryIdentityOfTheCell() throws Exception {
        PCellInfo source = PCellInfo.getDummyObject();
        PCellInfo copy = PCellInfo.copy(source);
        // The copy must hash like its source, and the dummy's CDMA system id of 12 must survive.
        assertEquals(source.getHash(), copy.getHash());
        assertEquals(12, copy.getJsonObject().getInt("CdmaSystemId"));
    }

    @Test
    public void aFreshCellListIsTakenWithoutARefresh() throws Exception {
        Context context = TestHost.app();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cached = Collections.singletonList(lteCell(true, 1, 2, -90));
        shadowOf(tm).setAllCellInfo(cached);
        // what a refresh would deliver
        shadowOf(tm).setCallbackCellInfos(Collections.singletonList(lteCell(true, 3, 4, -90)));
        // The read runs on its own thread, so that a call blocking on a refresh is cut off by the
        // 3-second waitFor instead of hanging the test.
        FutureTask<List<CellInfo>> read = new FutureTask<>(() -> PCellInfo.getCellListSupportBGAndroid10(context, tm));
        new Thread(read).start();
        TestHost.waitFor(read::isDone, 3000);
        // assertSame proves that the cached list instance itself was returned.
        assertSame(cached, read.get());
    }
}
