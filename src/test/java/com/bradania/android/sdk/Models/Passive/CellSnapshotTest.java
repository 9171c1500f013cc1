package com.bradania.android.sdk.Models.Passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellSnapshotTest {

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
        shadowOf(tm).setAllCellInfo(Arrays.asList(lteCell(true, 0x12345AB, 101, -95), lteCell(false, 0x1234501, 7, -30)));
        shadowOf(tm).setNetworkOperator("26201");
        shadowOf(tm).setNetworkOperatorName("Stub Mobile");
        TestHost.connectMobile();

        List<PState> states = PState.getPStatePerSIMList(context);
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
        assertEquals(2, serving.getInt("LteRssnr"));
        assertEquals(0x12345AB >> 8, serving.getInt("LteENBId"));
        assertEquals(0xAB, serving.getInt("LteSectorId"));
        JSONObject neighbour = sub.getJSONObject("CellList").getJSONObject("Neighbours").getJSONObject("0");
        assertEquals(7, neighbour.getInt("LtePci"));
        // -30 dBm lies outside LTE's RSRP range: the reading is dropped, not reported
        assertFalse(neighbour.has("LteRsrp"));
        assertTrue(neighbour.has("LteRsrq"));
    }
}
