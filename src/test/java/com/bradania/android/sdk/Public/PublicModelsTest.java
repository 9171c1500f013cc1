/*
 * Robolectric tests of public model classes. They check that EDebug in a release build writes
 * nothing, shows no dialog and sends no files. They cover PingResult's loss and discard
 * arithmetic, its null-tolerant merging, its statistics computed from the array, and the
 * independence of its copies. They also check RtpResult's loss percentage, and Server's copy
 * constructor, equality and printInfo text.
 */
package com.bradania.android.sdk.Public;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PublicModelsTest {

    @Test
    public void releaseBuildLogsNothingAndSendsNoFiles() {
        ShadowLog.clear();
        StringBuilder sink = new StringBuilder();
        // EDebug output is routed into the sink and reset to null afterwards, so later tests log
        // normally.
        EDebug.outLog = sink::append;
        EDebug.l("message %d", 1);
        EDebug.l(new RuntimeException("boom"), "failed");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EDebug.sendLogFiles(activity);
        EDebug.outLog = null;
        // An empty sink, no MAIN_LOG lines and no dialog show that every call was a no-op.
        assertEquals("", sink.toString());
        assertTrue(ShadowLog.getLogsForTag("MAIN_LOG").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pingResultLossDiscardAppendAndCopy() {
        PingResult a = new PingResult();
        // With no counts set, the loss is -1.
        assertEquals(-1, a.getPacketLoss());
        a.packetsTransmitted = 3;
        a.packetsReceived = 2;
        // Sending 3 and receiving 2 loses 33.3 %, which is reported as 34, so the share is rounded
        // up.
        assertEquals(34, a.getPacketLoss());
        a.packetsTransmitted = 10;
        a.packetsReceived = 8;
        a.packetsOutOfOrder = 1;
        // Discard counts lost and out-of-order packets together: (10 − 8 + 1) / 10 = 30 %.
        assertEquals(30.0, a.getPacketDiscard(), 1e-9);

        PingResult b = new PingResult();
        // The -1 entry stands for a lost reply and is left out by calcFromArray. Min 10 and max 14
        // come from the other three entries, and the average is (12 + 10 + 14) / 3 = 12.
        b.array.addAll(Arrays.asList(12f, -1f, 10f, 14f));
        b.packetsTransmitted = 4;
        // copy(null) gives an empty result and append(null) changes nothing, so the merged counts
        // equal b's: 4 sent and 0 received.
        PingResult merged = PingResult.copy(null);
        merged.append(b);
        merged.append(null);
        assertEquals(4, merged.packetsTransmitted);
        assertEquals(0, merged.packetsReceived);
        merged.calcFromArray();
        assertEquals(10f, merged.min, 0f);
        assertEquals(14f, merged.max, 0f);
        assertEquals(12f, merged.avg, 0f);

        PingResult copy = PingResult.copy(merged);
        copy.array.add(99f);
        // The copy has its own array, so adding to it leaves the source at 4 entries.
        assertEquals(4, merged.array.size());
    }

    @Test
    public void rtpLossShare() {
        // The first and ninth arguments, 150 and 200, give (200 − 150) / 200 = 25 %. With all
        // zeros the result is 0 rather than a division error.
        assertEquals(25f, new RtpResult(150, 0, 0, 0, 0, 0, 0, 0, 200, 0).getPacketLossPercentage(), 1e-4f);
        assertEquals(0f, new RtpResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0).getPacketLossPercentage(), 0f);
    }

    @Test
    public void serverCopyEqualityAndInfo() {
        Server server = new Gson().fromJson("{\"Id\":3,\"Domain\":\"a\",\"Location\":{\"City\":\"Rome\",\"Country\":\"Italy\"}}", Server.class);
        // printInfo joins City and Country with ", ".
        assertEquals("Rome, Italy", server.printInfo());
        Server copy = new Server(server);
        assertEquals(server, copy);
        // The copy equals its source and hashes the same, so the set holds one entry.
        assertEquals(1, new HashSet<>(Arrays.asList(server, copy)).size());
        assertFalse(server.equals(null));
        // The copy constructor gives the copy its own Location object with the same values.
        assertNotSame(server.Location, copy.Location);
        assertEquals("Rome", copy.Location.City);
        Server bare = new Server(new Gson().fromJson("{\"Id\":4}", Server.class));
        // A server without a Location still prints ", ", while one built with the no-argument
        // constructor prints "".
        assertEquals(", ", bare.printInfo());
        assertFalse(bare.equals(server));
        assertEquals("", new Server().printInfo());
    }
}
