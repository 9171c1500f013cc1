/*
 * Registers one platform LocationListener for the passive provider and forwards accepted fixes to
 * the current periodic listener. The accuracy and age limits come from ConfigManager once, at
 * construction. A one-time request is built on a periodic one at a 2000 ms interval: its inner
 * listener passes the first accepted fix, or a failure, to the one-time listener and then calls
 * stopLocationUpdates. The listeners and the stopped flag are plain fields shared between the
 * caller's thread and the main thread that runs the callbacks.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.ConfigManager;

/**
 * Location helper on the platform's passive provider: it only receives the fixes other requests
 * on the device produce, so it costs no power of its own. Fixes pass the config's max accuracy
 * and age limits.
 */
public class PassiveLocationHelper implements LocationHelper {

    private LocationResultListener oneTimeListener = null;
    private LocationResultListener periodicListener = null;

    /**
     * Set by stopLocationUpdates and cleared by every new request. A fix that still arrives while
     * it is set is not delivered.
     */
    private boolean stopped = false;

    private final int maxAccuracy;
    private final long maxLocationAge;

    private final Context context;
    private LocationManager locationManager;

    public PassiveLocationHelper(Context context) {
        this.context = context.getApplicationContext();
        // Read once here, so a later config change reaches only a newly built helper.
        this.maxAccuracy = ConfigManager.getInstance(this.context).getMaxAccuracy();
        this.maxLocationAge = ConfigManager.getInstance(this.context).getLocationMaxAgeMs();
    }

    @Override
    public void requestPeriodicLocation(long intervalMillis, LocationResultListener listener) {
        EDebug.l("PassiveLocationHelper::requestPeriodicLocation()");
        // Replaces any earlier periodic listener. When a one-time request is pending, its
        // forwarding wrapper is the listener being replaced.
        periodicListener = listener;
        stopped = false;
        try {
            // Kept in the field so that stopLocationUpdates can unregister the same
            // locationListener later.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Callbacks run on the main thread.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, intervalMillis, 0f,
                    context.getMainExecutor(), locationListener);
        } catch (Exception ex) {
            EDebug.l(ex);
            // With a null listener the failure reaches no caller.
            if (periodicListener != null) {
                periodicListener.onFailed("FATAL ERROR: " + ex.getMessage());
            }
            // Clears both listeners and unregisters, so a failed start leaves nothing registered.
            stopLocationUpdates();
        }
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("PassiveLocationHelper:stopLocationUpdates()");
        // Clearing the one-time listener is what makes the wrapper fire only once: after its first
        // callback has called this method, later callbacks find it null and forward nothing.
        oneTimeListener = null;
        periodicListener = null;
        stopped = true;
        // Null only before the first request, when there is nothing to remove.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void requestOneTimeLocation(LocationResultListener listener) {
        // Stored before the periodic request starts. If starting fails, requestPeriodicLocation
        // calls the wrapper's onFailed, which already finds this listener, forwards the reason and
        // stops.
        oneTimeListener = listener;
        requestPeriodicLocation(2000, new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                if (oneTimeListener != null) {
                    oneTimeListener.onLocation(location);
                }
                stopLocationUpdates();
            }

            @Override
            public void onFailed(String reason) {
                if (oneTimeListener != null) {
                    oneTimeListener.onFailed(reason);
                }
                stopLocationUpdates();
            }
        });
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A callback already queued on the main thread can run after a stop. It unregisters
            // once more and delivers nothing.
            if (stopped) {
                stopLocationUpdates();
                return;
            }
            // Fixes that fail the accuracy or age check are dropped without a word. A one-time
            // request therefore waits until an accepted fix arrives, because nothing here times it
            // out.
            if (LocationManagerHelper.isLocationAccurate(location, maxAccuracy, maxLocationAge) && periodicListener != null) {
                periodicListener.onLocation(location);
            }
        }
    };
}
