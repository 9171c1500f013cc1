/*
 * Stands in for the host app in the SDK tests: it starts one stub server set for the whole JVM and
 * points the SDK's manifest settings and stored config at it. It also fakes Wi-Fi or mobile
 * connectivity, grants permissions, builds fresh location fixes, resets WorkManager and reads Room
 * backups. waitFor is the common wait: it drives the Robolectric main looper together with real
 * time, so both posted messages and background threads make progress. sent builds on waitFor to
 * find a JSON body that a stub collector received.
 */
package com.bradania.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.utils.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StubServers;

/** Plays the host app for the tests: the stub servers, the settings, Wi-Fi and waiting. */
public final class TestHost {

    private static StubServers stub;

    private TestHost() {
    }

    /**
     * Synchronized and lazy, so the stub servers are started once and then shared by every test
     * class in the JVM.
     */
    public static synchronized StubServers stub() throws Exception {
        if (stub == null) {
            stub = new StubServers().start();
        }
        return stub;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the host app's manifest meta-data that the SDK's settings read. */
    public static void setting(String key, Object value) {
        // Writes straight into Robolectric's package info for this app, which is where the SDK
        // reads its manifest meta-data.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        String name = "com.bradania.android.sdk." + key;
        // Booleans are stored as booleans and every other value as its string form; for example,
        // the number 5 is stored as "5".
        if (value instanceof Boolean) {
            info.applicationInfo.metaData.putBoolean(name, (Boolean) value);
        } else {
            info.applicationInfo.metaData.putString(name, String.valueOf(value));
        }
    }

    /** The stub's servers as the SDK's collectors, config server and UPnP network; returns the stub. */
    public static StubServers useStub() throws Exception {
        StubServers s = stub();
        // The stub is shared, so a failing collector or a server mode left behind by an earlier
        // test is put back here.
        s.setCollectorFailing(false);
        s.setServersMode(StubServers.ServersMode.LIST);
        setting("LOG_C_URL", s.httpUrl());
        setting("LOG_S_URL", s.httpUrl());
        setting("CONFIG_URL", s.httpUrl() + "/config");
        setting("SSDP_ADDRESS", StubServers.HOST);
        // The stored config sends the server list request to the stub's /servers path and lists
        // this test app's package among the app ids.
        storeConfig("{\"settings\":{\"getServers\":{\"url\":\"" + s.httpUrl() + "/servers\",\"appIds\":[\"" + app().getPackageName() + "\"]}}}");
        return s;
    }

    /** A WorkManager of this test's application, as a host app initialises it. */
    public static WorkManager workManager() {
        // Clears the static WorkManager instances, because WorkManager.initialize refuses to run a
        // second time while one exists.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app(), new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build());
        WorkManager workManager = WorkManager.getInstance(app());
        // a new installation has no works yet
        try {
            // Both calls block until done, so the caller starts with no queued or finished works.
            workManager.cancelAllWork().getResult().get();
            workManager.pruneWork().getResult().get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return workManager;
    }

    /**
     * The last stored backup row that matches, read off the main thread as Room asks; other works of
     * the SDK may store rows meanwhile, so a test tells its rows by their content.
     */
    public static BackupEntity backup(Predicate<BackupEntity> matches) throws InterruptedException {
        AtomicReference<BackupEntity> found = new AtomicReference<>();
        // Room refuses queries on the main thread by default, so the rows are read on a thread of
        // their own and join waits for it.
        Thread t = new Thread(() -> {
            for (BackupEntity row : AppDatabase.getInstance(app()).backupDao().getAll()) {
                // Every match overwrites the previous one, so the last matching row in getAll
                // order wins.
                if (matches.test(row)) found.set(row);
            }
        });
        t.start();
        t.join();
        return found.get();
    }

    public static void storeConfig(String json) {
        ConfigManager.getInstance(app()).setConfigJson(json);
    }

    /** Connected to Wi-Fi, with the stub's address as the router. */
    public static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        // The gateway is the stub's own address, so the router ping in the latency test reaches
        // the stub.
        dhcp.gateway = 0x0100007F; // 127.0.0.1, in the platform's byte order
        dhcp.ipAddress = 0x0100007F;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    public static void connectMobile() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both clocks are set to now, so the fix counts as fresh to code that checks its age.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs the main looper until the condition holds; false when it did not within the time. The
     * loopers' clock is moved on with the real one, so delayed messages come due.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Timed by the wall clock, while the looper's clock is advanced in the same 20 ms steps
        // inside the loop.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs every message already due before the condition is checked, so results posted to
            // the main thread are seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives background threads time to work; idleFor then advances the
            // looper's clock by the same 20 ms so delayed messages come due. With () -> false and
            // 50 ms this simply pumps for about three rounds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // One more pump and check after the deadline, so a result that arrived during the last
        // sleep is not missed.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The first body posted to a collector since index from that matches, waiting up to timeoutMs. */
    public static JSONObject sent(List<String> posted, int from, Predicate<JSONObject> matches, long timeoutMs) throws Exception {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        waitFor(() -> {
            List<String> bodies;
            // Stub threads append to the list, so a copy is taken while holding its lock and
            // parsed outside it.
            synchronized (posted) {
                bodies = new ArrayList<>(posted.subList(from, posted.size()));
            }
            for (String body : bodies) {
                try {
                    JSONObject json = new JSONObject(body);
                    if (matches.test(json)) {
                        found.set(json);
                        return true;
                    }
                } catch (JSONException ignored) {
                }
            }
            return false;
        }, timeoutMs);
        // Null when no body matched in time.
        return found.get();
    }
}
