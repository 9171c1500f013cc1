/*
 * Checks that each kind of location helper delivers fixes to its listener and stops delivering
 * once stopped, using Robolectric's shadow LocationManager as the only source of fixes. Each test
 * grants the permission it needs, asks a helper for updates, and then waits until the helper has
 * registered a listener. Only then does it push a simulated fix, because a fix pushed earlier
 * reaches no one. The last test drives LocationProvider's blocking getLocation from a second
 * thread while the test thread feeds it a fix.
 */
package com.bradania.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bradania.android.sdk.TestHost;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.LocationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationHelpersTest {

    /**
     * Shared application context from the test host; every helper and the shadow below are built
     * from it.
     */
    private final Context context = TestHost.app();
    /**
     * Shadow of the system LocationManager; tests both feed fixes through it and inspect which
     * listeners are registered on it.
     */
    private ShadowLocationManager locationManager;

    /** Collects what a helper delivers. */
    private static class Collector implements LocationResultListener {
        /**
         * Copy-on-write lists let the test thread poll sizes with waitFor while a helper adds to
         * them from its own callback.
         */
        final List<Location> fixes = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();

        public void onLocation(Location location) {
            fixes.add(location);
        }

        public void onFailed(String reason) {
            failures.add(reason);
        }
    }

    @Before
    public void setUp() {
        // Turning location and both providers on here means a helper finds GPS and network
        // available in every test unless a test changes it.
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Feeding before a helper has registered would drop the fix, so this first waits up to 15 s
     * for any update listener and fails the test if none appears. Only the provider and latitude
     * vary; the other arguments of the fix stay fixed.
     */
    private void feed(String provider, double lat) throws Exception {
        assertTrue(TestHost.waitFor(() -> !locationManager.getLocationUpdateListeners().isEmpty(), 15000));
        locationManager.simulateLocation(TestHost.fix(provider, lat, 13.4, 10));
    }

    @Test
    public void eachHelperDeliversPeriodicFixesUntilStopped() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same request, feed and stop sequence runs for three helper types from the factory,
        // and each assertion carries the type so a failure names it.
        for (String type : new String[]{"SC_MAIN", "SC_OLD_LOCATION_MANAGER", "SC_PASSIVE"}) {
            LocationHelper helper = LocationHelperFactory.createByType(context, type);
            Collector collector = new Collector();
            helper.requestPeriodicLocation(1000, collector);
            feed(LocationManager.GPS_PROVIDER, 52.1);
            assertTrue(type, TestHost.waitFor(() -> !collector.fixes.isEmpty(), 5000));
            // The first fix delivered must be the one just fed, matched on latitude 52.1 to within
            // 1e-9.
            assertEquals(type, 52.1, collector.fixes.get(0).getLatitude(), 1e-9);

            helper.stopLocationUpdates();
            // Stopping must remove the registered listener from the LocationManager, not just
            // silence the collector.
            assertTrue(type, TestHost.waitFor(() -> locationManager.getLocationUpdateListeners().isEmpty(), 5000));
            int delivered = collector.fixes.size();
            locationManager.simulateLocation(TestHost.fix(LocationManager.GPS_PROVIDER, 52.2, 13.4, 10));
            // The condition is never true, so this is a plain 300 ms pause that gives a late
            // delivery time to show up.
            TestHost.waitFor(() -> false, 300);
            // A count unchanged from before the 52.2 fix proves nothing reached the listener after
            // the stop.
            assertEquals(type, delivered, collector.fixes.size());
        }
    }

    @Test
    public void aStopRightAfterTheRequestHolds() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // A stored fix already exists, so a helper that answered straight from storage would show
        // up as a delivered fix below.
        ConfigManager.getInstance(context).saveLocation(TestHost.fix(LocationManager.GPS_PROVIDER, 51.0, 13.4, 10));
        for (String type : new String[]{"SC_MAIN", "SC_OLD_LOCATION_MANAGER"}) {
            LocationHelper helper = LocationHelperFactory.createByType(context, type);
            Collector collector = new Collector();
            helper.requestPeriodicLocation(1000, collector);
            helper.stopLocationUpdates();
            // A 1500 ms pause outlasts the 1000 ms interval, so any periodic tick scheduled before
            // the stop would have fired by now.
            TestHost.waitFor(() -> false, 1500);
            locationManager.simulateLocation(TestHost.fix(LocationManager.GPS_PROVIDER, 52.3, 13.4, 10));
            TestHost.waitFor(() -> false, 300);
            assertTrue(type, collector.fixes.isEmpty());
            assertTrue(type, locationManager.getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void oneTimeLocationDeliversOneFixThenStops() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built directly rather than through the factory, so this exercises the one-time path of
        // LocationManagerHelper alone.
        LocationHelper helper = new LocationManagerHelper(context);
        Collector collector = new Collector();
        helper.requestOneTimeLocation(collector);
        feed(LocationManager.NETWORK_PROVIDER, 48.0);
        // Exactly one fix, not merely at least one, is the one-time contract.
        assertTrue(TestHost.waitFor(() -> collector.fixes.size() == 1, 5000));
        // After its single fix the helper must unregister on its own, without any call to
        // stopLocationUpdates.
        assertTrue(TestHost.waitFor(() -> locationManager.getLocationUpdateListeners().isEmpty(), 5000));
    }

    @Test
    public void fusedHelperWithoutPermissionFails() throws Exception {
        // No permission is granted in this test, so the request must end in onFailed with the
        // exact message checked below.
        Collector collector = new Collector();
        new FusedLocationHelper(context).requestPeriodicLocation(1000, collector);
        assertTrue(TestHost.waitFor(() -> !collector.failures.isEmpty(), 5000));
        assertEquals("Permission not granted!", collector.failures.get(0));
    }

    @Test
    public void providerReturnsAFixFedDuringTheWaitAndNullAfterTheTimeout() throws Exception {
        TestHost.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but no fix ever fed, a 1500 ms wait must end in null rather than block
        // or throw.
        assertNull(LocationProvider.getInstance(context).getLocation(1500, 1, 1, 60000));

        // A one-element array lets the lambda on the other thread hand its result back to this
        // one.
        final Location[] got = {null};
        // getLocation blocks for up to 15 s, so it runs on its own thread while this thread feeds
        // the fix it waits for.
        Thread waiting = new Thread(() -> got[0] = LocationProvider.getInstance(context).getLocation(15000, 1, 1, 60000));
        waiting.start();
        feed(LocationManager.GPS_PROVIDER, 45.5);
        // The waiting thread ends only once getLocation returns, which must happen well before the
        // 15 s timeout once the fix is fed.
        assertTrue(TestHost.waitFor(() -> !waiting.isAlive(), 15000));
        assertNotNull(got[0]);
        assertEquals(45.5, got[0].getLatitude(), 1e-9);
        // the fused helper stored it, so the next ask is answered from the store at once
        assertEquals(45.5, LocationProvider.getInstance(context).getLocation(10, 1, 1, 60000).getLatitude(), 1e-5);
    }
}
