/*
 * Gives the same LocationHelper contract through the platform LocationManager, using its GPS and
 * network providers with fixed thresholds. requestPeriodicLocation stores the listener and, on a
 * new thread, reports the cached location if it is still fresh and then registers both providers
 * with delivery on the main thread. Accepted updates pass through the synchronized onNewLocation
 * to the periodic listener, and requestOneTimeLocation wraps that path in a listener that stops
 * after the first result or failure. The static isLocationAccurate is the filter shared with
 * FusedLocationHelper.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.bradania.android.sdk.Public.EDebug;

import java.util.concurrent.TimeUnit;

public class LocationManagerHelper implements LocationHelper {

    private volatile LocationResultListener oneTimeListener = null;
    private volatile LocationResultListener periodicListener = null;

    private volatile boolean stopped = false;

    private int minAccuracy;
    private long maxLocationAge;

    private Context context;
    private LocationManager locationManager;

    /**
     * Null when the object is created and kept across requests on the same instance.
     */
    private Location lastLocation;

    public LocationManagerHelper(Context context) {
        this.context = context.getApplicationContext();
        // Fixed limits rather than config values: accuracy must be strictly below 200 and age
        // strictly below 30000 ms.
        this.minAccuracy = 200;
        this.maxLocationAge = 30 * 1000L;
    }

    @Override
    public void requestPeriodicLocation(final long intervalMillis, final LocationResultListener listener) {
        // Set here, not on the thread, so that a stop right after this call holds.
        periodicListener = listener;

        stopped = false;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    EDebug.l("SCOldLocationManagerHelper::requestPeriodicLocation()");

                    // On a new instance lastLocation is null, so nothing is reported; on a reused
                    // one, a location under 30 s old is reported at once, and for a one-time
                    // request that stops updates before the providers are registered.
                    if (!isLocationAccurate(lastLocation, minAccuracy, maxLocationAge)) {
                        lastLocation = null;
                    } else {
                        onNewLocation(lastLocation);
                    }

                    // Listener callbacks run on the main thread, whichever thread registers them. A
                    // stop before this point leaves the providers unregistered.
                    if (!stopped) {
                        startLocationManagerUpdates(context, intervalMillis);
                    }
                } catch(Throwable e) {
                    EDebug.l(e);
                }
            }
        })
        .start();
    }

    @Override
    public void stopLocationUpdates() {
        EDebug.l("SCOldLocationManagerHelper:stopLocationUpdates()");
        oneTimeListener = null;
        periodicListener = null;
        stopped = true;

        // locationManager is only set once startLocationManagerUpdates has run, so a stop before
        // that only clears the listeners and the flag.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void requestOneTimeLocation(final LocationResultListener listener) {
        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation()");
        oneTimeListener = listener;

        // The wrapper becomes periodicListener and stops updates after forwarding the first result
        // or failure.
        requestPeriodicLocation(2000,
                new LocationResultListener() {
                    @Override
                    public void onLocation(Location location) {
                        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onNewLocation");
                        if (oneTimeListener != null) {
                            oneTimeListener.onLocation(location);
                        }
                        stopLocationUpdates();
                    }

                    @Override
                    public void onFailed(String reason) {
                        EDebug.l("SCOldLocationManagerHelper:requestOneTimeLocation():onFailed: " + reason);
                        if (oneTimeListener != null) {
                            oneTimeListener.onFailed(reason);
                        }
                        stopLocationUpdates();
                    }
                });
    }


    // ============================================================================================
    // Location callbacks
    // ============================================================================================

    private LocationListener locationListener = new LocationListener() {
        // Readings from both GPS and network pass the same filter, so the listener can receive
        // results from either provider in turn.
        public void onLocationChanged(final Location location) {
            if (stopped) {
                EDebug.l("SCOldLocationManagerHelper::onLocationChanged::onLocationResult(): STOP!");
                stopLocationUpdates();
                return;
            }
            if (isLocationAccurate(location, minAccuracy, maxLocationAge)) {
                onNewLocation(location);
                EDebug.l("SCOldLocationManagerHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                        lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
            }

        }
    };

    /**
     * Handles incoming location updates.
     */
    private synchronized void onNewLocation(final Location location) {

        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);
        lastLocation = location;

        if (periodicListener != null) {
            periodicListener.onLocation(lastLocation);
        }
    }


    // ============================================================================================
    //  Internal methods
    // ============================================================================================

    /**
     * Starts location updates from the GPS and network providers of the LocationManager.
     */
    private void startLocationManagerUpdates(Context context, long intervalMillis) {
        EDebug.l("SCOldLocationManagerHelper::requestLocationManagerLocation()");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        EDebug.l("SCOldLocationManagerHelper:: isGPSEnabled -> " + isGPSEnabled + " | isNetworkEnabled -> " + isNetworkEnabled);
        try {
            if (!isGPSEnabled && !isNetworkEnabled) {
                throw new Exception("Disabled GPS and/or Network provides");
            }

            // API 30 and later use the executor overload and older versions the looper overload;
            // both deliver on the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0f, context.getMainExecutor(), locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMillis, 0f, context.getMainExecutor(), locationListener);
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0f, locationListener, Looper.getMainLooper());
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMillis, 0f, locationListener, Looper.getMainLooper());
            }

        } catch (Exception ex) {
            EDebug.l(ex);
            if (periodicListener != null) {
                periodicListener.onFailed("FATAL ERROR: " + ex.getMessage());
            }
            if (oneTimeListener != null) {
                oneTimeListener.onFailed("FATAL ERROR: " + ex.getMessage());
            }
            stopLocationUpdates();
        }
    }

    /**
     * Age comes from elapsed-realtime nanoseconds when the location has them, otherwise from
     * wall-clock time. Example: device at 50,000,000,000 ns and location at 35,000,000,000 ns
     * gives 15000 ms; with accuracy 12, limit 200 and age 30000 it passes, while an accuracy of
     * exactly 200 would fail.
     */
    public static boolean isLocationAccurate(Location location, int accuracy, long age) {
        if (location == null) return false;

        long locationAge = location.getElapsedRealtimeNanos() != 0 ?
                TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS) :
                System.currentTimeMillis() - location.getTime();
        return location.getAccuracy() < accuracy && locationAge < age;
    }
}
