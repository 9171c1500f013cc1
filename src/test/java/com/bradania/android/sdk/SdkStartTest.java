/*
 * End-to-end Robolectric tests of SDK startup against StubServers, which serves the config and
 * collects posted results. They check several behaviours. init schedules the periodic workers, and
 * foreground mode enqueues a one-time variant only for a worker that is missing. ConfigWorker runs
 * only this app's jobs and posts their results. BackupWorker keeps stored rows while the collector
 * fails and deletes them once they are sent. Geofences follow location fixes, and repeated
 * geofence transitions enqueue a single config run. setUp clears the stub's config, simulates a
 * mobile connection and takes the test WorkManager before each test.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.positioning.ForegroundModeHelper;
import com.bradania.android.sdk.positioning.GeoCalculator;
import com.bradania.android.sdk.positioning.GeofenceHelper;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Context context = TestHost.app();
    private StubServers stub;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.useStub();
        // Clears any config served during an earlier test.
        stub.setConfig(null);
        TestHost.connectMobile();
        workManager = TestHost.workManager();
    }

    private List<WorkInfo> infos(String name) throws Exception {
        // Blocks on the future for the unique work's history.
        return workManager.getWorkInfosForUniqueWork(name).get();
    }

    /**
     * Only the last WorkInfo in the history counts. An empty history or a failed lookup reads as
     * false, so waitFor keeps polling.
     */
    private boolean succeeded(String name) {
        try {
            List<WorkInfo> infos = infos(name);
            return !infos.isEmpty() && infos.get(infos.size() - 1).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            return false;
        }
    }

    private void insert(BackupEntity row) throws Exception {
        // Room rejects database access on the main thread by default, so the insert runs on its
        // own thread, and join waits for the row to be stored.
        Thread t = new Thread(() -> AppDatabase.getInstance(context).backupDao().insert(row));
        t.start();
        t.join();
    }


    @Test
    public void initSchedulesTheWorksAndForegroundModeRelaunchesMissingOnes() throws Exception {
        BradaniaSDK.init(context);
        for (String name : new String[]{"PASSIVE_WORKER", "CONFIG_COMMAND_WORKER", "BackupWorker"}) {
            assertTrue(name, TestHost.waitFor(() -> NetworkUtils.isWorkerRunning(context, name), 5000));
        }
        ForegroundModeHelper.getInstance().stop2();
        // With every periodic worker present, stopping foreground mode finds no one-time
        // BackupWorker queued.
        assertTrue(infos("BackupWorker_ONE_TIME").isEmpty());

        // Waiting on getResult makes sure the cancellation is done before isWorkerRunning is
        // checked and start2 runs.
        workManager.cancelUniqueWork("BackupWorker").getResult().get();
        assertFalse(NetworkUtils.isWorkerRunning(context, "BackupWorker"));
        ForegroundModeHelper.getInstance().start2(context);
        // start2 finds BackupWorker missing and enqueues BackupWorker_ONE_TIME. The config worker
        // is still running, so no CONFIG_COMMAND_WORKER_ONE_TIME is queued.
        assertTrue(TestHost.waitFor(() -> succeeded("BackupWorker_ONE_TIME"), 10000));
        ForegroundModeHelper.getInstance().stop2();
        assertTrue(infos("CONFIG_COMMAND_WORKER_ONE_TIME").isEmpty());
    }

    @Test
    public void configWorkerRunsTheJobsOfThisAppOnly() throws Exception {
        // The job "mine" holds a DN2IP command allowed in roaming and a SCREENSIZE command limited
        // to Wi-Fi while the test runs on mobile. The job "theirs" holds DEVICEINFO for another
        // app. getServers points at the stub.
        stub.setConfig("{\"jobs\":[{\"id\":\"mine\",\"appIds\":[\"" + context.getPackageName() + "\"],\"commands\":["
                + "{\"id\":\"c1\",\"command\":\"<CMD>DN2IP|host=localhost\",\"runInRoaming\":true},"
                + "{\"id\":\"c2\",\"command\":\"<CMD>SCREENSIZE|\",\"connectionType\":\"WIFI\"}]},"
                + "{\"id\":\"theirs\",\"appIds\":[\"other.app\"],\"commands\":[{\"id\":\"c3\",\"command\":\"<CMD>DEVICEINFO|\"}]}],"
                + "\"settings\":{\"getServers\":{\"url\":\"" + stub.httpUrl() + "/servers\",\"appIds\":[\"" + context.getPackageName() + "\"]}}}");
        // Only bodies posted after this count belong to this run.
        int sentBefore = stub.logc.size();
        BradaniaSDK.Probe.startConfigWorkerOnce(context);
        assertTrue(TestHost.waitFor(() -> succeeded("CONFIG_COMMAND_WORKER_ONE_TIME"), 30000));

        int mine = 0;
        // The sublist is copied, so further posts to the stub's list cannot invalidate it during
        // the loop.
        for (String body : new ArrayList<>(stub.logc.subList(sentBefore, stub.logc.size()))) {
            JSONObject sent = new JSONObject(body);
            // A "|Manufacturer=" result would mean the other app's DEVICEINFO command ran.
            assertFalse(body, sent.getString("CommandResult").contains("|Manufacturer="));
            if (sent.getString("CommandResult").startsWith("|Domain=localhost|IP=127.0.0.1")) {
                assertEquals("ONE_TIME", sent.getString("TriggerType"));
                mine++;
            }
        }
        // Exactly one such result means the command ran once in this run.
        assertEquals(1, mine);
    }

    @Test
    public void backupWorkerResendsStoredRowsAndDeletesTheSentOnes() throws Exception {
        BackupEntity logC = new BackupEntity();
        logC.timestamp = System.currentTimeMillis();
        // Rows of type logC are expected in the stub's logc list, and rows of type logS in its
        // logs list.
        logC.type = "logC";
        logC.payload = "{\"CommandResult\":\"|stored\"}";
        BackupEntity logS = new BackupEntity();
        logS.timestamp = System.currentTimeMillis();
        logS.type = "logS";
        logS.payload = "{\"TestResult\":\"stored\"}";
        insert(logC);
        insert(logS);

        // While the collector fails, the worker still ends SUCCEEDED, but both rows must stay
        // stored.
        stub.setCollectorFailing(true);
        BradaniaSDK.Probe.startBackupWorkerOnce(context);
        assertTrue(TestHost.waitFor(() -> succeeded("BackupWorker_ONE_TIME"), 10000));
        assertNotNull(TestHost.backup(row -> row.payload.equals(logC.payload)));
        assertNotNull(TestHost.backup(row -> row.payload.equals(logS.payload)));

        stub.setCollectorFailing(false);
        int logcBefore = stub.logc.size(), logsBefore = stub.logs.size();
        BradaniaSDK.Probe.startBackupWorkerOnce(context);
        // A lookup that throws reads as false, so polling continues until both rows are gone or 10
        // s pass.
        assertTrue(TestHost.waitFor(() -> {
            try {
                return TestHost.backup(row -> row.payload.equals(logC.payload) || row.payload.equals(logS.payload)) == null;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // Each payload arrives unchanged at the list matching its type.
        assertTrue(stub.logc.subList(logcBefore, stub.logc.size()).contains(logC.payload));
        assertTrue(stub.logs.subList(logsBefore, stub.logs.size()).contains(logS.payload));
    }

    @Test
    public void geofencesFollowTheFixesAndTheirTransitionsRerunTheConfig() throws Exception {
        // Fine location permission is granted before any fix is handled.
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Location first = TestHost.fix("gps", 48.0, 11.0, 5);
        LocationUtils.handleLocation(context, first);
        Geofence main = GeofencingClient.getRegistered("MainArea");
        assertEquals(48.0, main.getLatitude(), 1e-9);
        // MainArea is centred on the first fix, and BigArea has a radius of 100 000.
        assertEquals(100000f, GeofencingClient.getRegistered("BigArea").getRadius(), 0f);

        double[] moved = GeoCalculator.applyOffset(48.0, 11.0, 149, -40);
        Location fix = TestHost.fix("gps", moved[0], moved[1], 5);
        LocationUtils.handleLocation(context, fix);
        // handleLocation leaves the fix's coordinates unchanged.
        assertEquals(moved[0], fix.getLatitude(), 0);
        assertEquals(moved[1], fix.getLongitude(), 0);
        double[] snapped = GeoCalculator.applyOffset(48.0, 11.0, 100, 0);
        main = GeofencingClient.getRegistered("MainArea");
        // MainArea is not moved onto the second fix. It is expected at applyOffset(100, 0) from
        // the first centre, not at the fix's (149, -40).
        assertEquals(snapped[0], main.getLatitude(), 1e-7);
        assertEquals(snapped[1], main.getLongitude(), 1e-7);

        GeofenceHelper helper = new GeofenceHelper(context);
        double[] near = GeoCalculator.applyOffset(48.0, 11.0, 60000, 60000);
        double[] far = GeoCalculator.applyOffset(48.0, 11.0, 120000, 0);
        // The offset (60000, 60000) lies inside BigArea, and (120000, 0) lies outside it.
        assertTrue(helper.isInBigArea(context, TestHost.fix("gps", near[0], near[1], 5)));
        assertFalse(helper.isInBigArea(context, TestHost.fix("gps", far[0], far[1], 5)));

        new GeofenceBroadcastReceiver().onReceive(context, new Intent());
        // Two transitions leave one entry for the unique one-time config work, so a repeat does
        // not add a second run.
        new GeofenceBroadcastReceiver().onReceive(context, new Intent());
        assertEquals(1, infos("CONFIG_COMMAND_WORKER_ONE_TIME").size());
        assertTrue(TestHost.waitFor(() -> succeeded("CONFIG_COMMAND_WORKER_ONE_TIME"), 10000));
        // The worker records GEOFENCE as the trigger of the run that was started this way.
        assertEquals("GEOFENCE", ConfigWorker.triggerType);
    }
}
