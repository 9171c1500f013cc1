/*
 * Runs the passive measurement service under Robolectric against the shared stub servers and
 * checks it end to end through its Messenger, its broadcasts and its lifecycle. setUp resets the
 * service's static deadlines and flags, fakes a mobile connection, one registered LTE cell and
 * starting traffic counters. startService creates and binds the service, and send posts a message
 * whose answers reach the replies list through the main looper. tick moves the traffic counters in
 * real time so the worker has throughput readings. tearDown removes the task unless a test has
 * already set service to null because the service ended by itself.
 */
package com.bradania.android.sdk.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.SimpleLocation;
import com.bradania.android.sdk.TestHost;
import com.bradania.android.sdk.measurement.MainHandlerThread;
import com.bradania.android.sdk.measurement.tasks.ThroughputModule;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PassiveServiceTest {

    private final Context context = TestHost.app();
    private StubServers stub;
    private PassiveMeasurementsService service;
    /**
     * Filled on the main looper only, so a test reads it after waitFor or send has pumped that
     * looper.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        // A copy is kept because the handled Message is recycled by the looper once the callback
        // returns.
        replies.add(Message.obtain(msg));
        return true;
    }));

    @Before
    public void setUp() throws Exception {
        stub = TestHost.useStub();
        TestHost.connectMobile();
        // each service below runs as in a new process
        ReflectionHelpers.setStaticField(PassiveMeasurementsService.class, "serviceEndTime", null);
        ReflectionHelpers.setStaticField(PassiveMeasurementsService.class, "chargingServiceEndTime", null);
        // These static flags outlive a service instance, so a flag left set by the broadcast test
        // would otherwise carry into the next test.
        PassiveMeasurementsService.activeTestRunning = false;
        PassiveMeasurementsService.speedTestRunning = false;
        // The single registered cell has Ci 555, which the first test later finds in the saved
        // cell list.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(android.os.SystemClock.elapsedRealtimeNanos())
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(555).setPci(3).setTac(9).setEarfcn(1300).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRsrq(-10).build())
                        .build()));
        // Starting totals; tick raises them from here so every reading shows new bytes.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(200000);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Stops a service that is still running, so its worker and receivers do not leak into
            // the next test.
            service.onTaskRemoved(null);
        }
    }

    private Messenger startService() throws Exception {
        service = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        // A non-null listener marks the end of the service's startup; the wait is up to 10
        // seconds.
        assertTrue(TestHost.waitFor(() -> service.locationListener != null, 10000));
        return messenger;
    }

    private void send(Messenger messenger, int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        message.obj = data;
        message.replyTo = replyTo;
        messenger.send(message);
        // Pumps the main looper for about 50 ms so the service handles the message and any reply
        // arrives before the caller asserts.
        TestHost.waitFor(() -> false, 50);
    }

    private Bundle registration() {
        Bundle data = new Bundle();
        data.putString("customerTag", "tag-1");
        data.putString("customerID", "customer-1");
        data.putString("uniqueID", "unique-1");
        // The fix goes in as Gson JSON of a SimpleLocation, so the service gets a location with
        // the registration itself.
        data.putString("locationStr", new Gson().toJson(SimpleLocation.create(TestHost.fix("fused", 50.1, 8.6, 12))));
        return data;
    }

    /** Traffic moves while the worker ticks, so throughput has readings. */
    private void tick(int seconds) throws Exception {
        // Four steps per second of 250 ms each; every step adds 50000 received and 5000 sent
        // bytes. For example, tick(5) makes 20 steps and leaves the received total at 1000000 + 20
        // * 50000 = 2000000.
        for (int i = 1; i <= seconds * 4; i++) {
            ShadowTrafficStats.setTotalRxBytes(1000000 + i * 50000);
            ShadowTrafficStats.setTotalTxBytes(200000 + i * 5000);
            TestHost.waitFor(() -> false, 250);
        }
    }

    @Test
    public void registeredServiceCollectsAndSavesOnRequest() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Messenger messenger = startService();
        // Message 1 carries the registration bundle; five seconds of ticking follow before message
        // 5 asks for a save.
        send(messenger, 1, registration());
        tick(5);
        int sentBefore = stub.logc.size();
        send(messenger, 5, null);
        // The saved body is recognised by its Modules key, and only bodies posted after sentBefore
        // count.
        JSONObject saved = TestHost.sent(stub.logc, sentBefore, json -> json.has("Modules"), 10000);
        JSONArray modules = saved.getJSONArray("Modules");
        assertEquals("[\"Timer\",\"Throughput\",\"NeighborVisibility\"]", modules.toString());
        assertEquals("unique-1", saved.getString("UniqueID"));
        assertEquals("tag-1", saved.getString("CustomerTag"));
        assertEquals("customer-1", saved.getString("CustomerID"));
        // Five seconds were ticked, so at least 2 seconds of collecting is a loose lower bound
        // that allows for slow startup.
        assertTrue(saved.toString(), saved.getInt("TotalCollectingTime") >= 2);
        JSONObject sub = saved.getJSONObject("subId_0");
        assertTrue(sub.toString(), sub.has("DL_LTE_NOACTIVE"));
        // 555 is the Ci that setUp gave the registered LTE cell.
        assertEquals(555, sub.getJSONObject("CellList").getJSONObject("Servers").getJSONObject("0").getInt("cellId"));
    }

    @Test
    public void statusRequestIsAnsweredAndAShorterLifeEndsTheService() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Messenger messenger = startService();
        send(messenger, 4, null);
        // Message 4 is answered with a reply that has the same what and arg1 set to 1, before any
        // registration.
        assertEquals(4, replies.get(0).what);
        assertEquals(1, replies.get(0).arg1);

        send(messenger, 1, registration());
        tick(2);
        int sentBefore = stub.logc.size();
        Bundle life = new Bundle();
        life.putLong("serviceLivingTime", 1000);
        // A living time of 1000 ms ends the service at its next deadline check, and it posts to
        // the collector before stopping.
        send(messenger, 6, life);
        // the service checks its deadline once a minute
        assertTrue(TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 70000));
        assertTrue(stub.logc.size() > sentBefore);
        // The service has stopped itself, so tearDown must not call onTaskRemoved on it.
        service = null;
    }

    @Test
    public void activeTestAndSpeedTestBroadcastsFlipTheFlags() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        startService();
        // The service learns of both flags through broadcasts, so each flip is awaited for up to 2
        // seconds, not checked at once.
        NetworkUtils.setCommandRunning(context, true);
        assertTrue(TestHost.waitFor(() -> PassiveMeasurementsService.activeTestRunning, 2000));
        NetworkUtils.setCommandRunning(context, false);
        assertTrue(TestHost.waitFor(() -> !PassiveMeasurementsService.activeTestRunning, 2000));

        NetworkUtils.setSpeedTestActive(context, true);
        assertTrue(TestHost.waitFor(() -> PassiveMeasurementsService.speedTestRunning, 2000));
        // A throughput module made apart from the service still sees the static speedTestRunning
        // flag.
        ThroughputModule throughput = new ThroughputModule(context);
        PState state = PState.getPStatePerSIMList(context).get(0);
        Location location = TestHost.fix("gps", 1, 2, 3);
        for (int i = 0; i < 3; i++) {
            throughput.start(location, state);
            tick(1);
        }
        // Three starts with a second of traffic each give no data while a speed test is marked
        // active.
        assertFalse(throughput.hasData());
        NetworkUtils.setSpeedTestActive(context, false);
        assertTrue(TestHost.waitFor(() -> !PassiveMeasurementsService.speedTestRunning, 2000));
        for (int i = 0; i < 3; i++) {
            throughput.start(location, state);
            tick(1);
        }
        // The same three rounds collect data once the flag is cleared, so the flag alone made the
        // difference.
        assertTrue(throughput.hasData());
        throughput.stop();
    }

    /**
     * True when the worker's private handler has its private tick runnable queued; both fields are
     * read by reflection.
     */
    private boolean ticking() {
        MainHandlerThread worker = service.worker;
        Handler handler = ReflectionHelpers.getField(worker, "handler");
        return handler.hasCallbacks(ReflectionHelpers.getField(worker, "tick"));
    }

    @Test
    public void locationRequiredDecidesWhetherTheWorkerRunsWithoutAFix() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        startService();
        // With isLocation false the worker may run without a real fix, so the service makes up a
        // location with the provider DEBUG and starts ticking.
        Intent blank = new Intent("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION").putExtra("isLocation", false);
        context.sendBroadcast(blank);
        assertTrue(TestHost.waitFor(() -> service.lastLocation != null && ticking(), 3000));
        assertEquals("DEBUG", service.lastLocation.getProvider());

        context.sendBroadcast(new Intent("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION").putExtra("isLocation", true));
        // No real fix is ever delivered here, so requiring a location again must take the tick off
        // the handler.
        assertTrue(TestHost.waitFor(() -> !ticking(), 3000));
    }

    @Test
    public void aDestroyBySystemTearsTheServiceDown() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built through a controller so that the test can later run the system's destroy step on
        // the same instance.
        ServiceController<PassiveMeasurementsService> controller = Robolectric.buildService(PassiveMeasurementsService.class).create();
        service = controller.get();
        assertTrue(TestHost.waitFor(() -> service.locationListener != null, 10000));
        // The worker is kept before destroy, so that it can still be checked after the service is
        // torn down.
        MainHandlerThread worker = service.worker;
        controller.destroy();
        // The worker thread must end within 5 seconds of onDestroy.
        assertTrue(TestHost.waitFor(() -> !worker.isAlive(), 5000));
        service = null;
    }

    @Test
    public void serviceFinishesAtOnceWithoutPermissionOrWhenNotAllowed() throws Exception {
        // No permission is granted yet, so the service stops itself and never creates a worker.
        service = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        assertTrue(TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertNull(service.worker);

        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even with the location permission granted, this meta-data setting makes the service stop
        // itself without a worker.
        TestHost.setting("PASSIVE_WORKER_ALLOWED", false);
        service = Robolectric.buildService(PassiveMeasurementsService.class).create().get();
        assertTrue(TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertNull(service.worker);
        TestHost.setting("PASSIVE_WORKER_ALLOWED", true);
        service = null;
    }
}
