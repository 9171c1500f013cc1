/*
 * Delivers device locations to a listener through the fused provider of Google Play services, with
 * a location-settings check and a shortcut through the saved location. requestPeriodicLocation
 * stores the listener and does its work on a new thread: it checks permission and the config flag,
 * tries the saved location and then the fused last location, reports any that pass
 * isLocationAccurate, and then starts fused updates on a HandlerThread. Each accepted location
 * goes through the synchronized onNewLocation, which saves it, hands it to LocationUtils on
 * another thread and calls the periodic listener. requestOneTimeLocation wraps the periodic path
 * in a listener that stops after the first result or failure, while the volatile listener fields
 * and stopped flag are shared between the caller, worker and handler threads.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.os.HandlerThread;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.util.List;

public class FusedLocationHelper implements LocationHelper {
    /**
     * Set only by requestOneTimeLocation and cleared by stopLocationUpdates, so a result arriving
     * after a stop is not forwarded to the caller.
     */
    private volatile LocationResultListener oneTimeListener = null;
    private volatile LocationResultListener periodicListener = null;

    /**
     * Reset to false by each periodic request and set to true by stopLocationUpdates; it is read
     * before updates start and at the top of every fused callback.
     */
    private volatile boolean stopped = false;

    /**
     * Both thresholds are read once from ConfigManager; isLocationAccurate passes a location only
     * when its accuracy is strictly below minAccuracy and its age in milliseconds is strictly
     * below maxLocationAge.
     */
    private int minAccuracy;
    private long maxLocationAge;

    private Context context;
    private FusedLocationProviderClient fusedClient;
    private HandlerThread handlerThread;

    /**
     * The most recent accepted location, seeded from the saved location in the constructor and
     * then written by the worker thread and by onNewLocation.
     */
    private Location lastLocation;

    /**
     * minAccuracy and maxLocationAge must be set before getLastKnownLocation runs on the last
     * line, because that method filters with them; with both still 0, no accuracy would be below 0
     * and every saved location would be dropped.
     */
    public FusedLocationHelper(Context context) {
        this.minAccuracy = ConfigManager.getInstance(context.getApplicationContext()).getMinAccuracy();
        this.maxLocationAge = ConfigManager.getInstance(context.getApplicationContext()).getLocationMaxAgeMs();
        EDebug.l("SCLocationHelper::MIN_ACCURACY = " + this.minAccuracy);
        this.context = context.getApplicationContext();
        lastLocation = getLastKnownLocation(this.context);
    }

    /**
     * Returns at once and does all work on a fresh thread; a second call overwrites the listener
     * and starts another thread.
     */
    @Override
    public void requestPeriodicLocation(final long intervalMillis, final LocationResultListener listener) {
        // The listener is stored before the checks so that failures reach it through onFailed.
        // It is stored here, not on the thread, so that a stop right after this call holds.
        periodicListener = listener;
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("SCLocationHelper::requestPeriodicLocation()");
                    // A missing permission is reported through onFailed and no updates start, but
                    // stopped stays false and the listener stays set.
                    if (!LocationUtils.isLocationPermissionGranted(context)) {
                        EDebug.l("SCLocationHelper::requestPeriodicLocation: Permission not granted!");
                        if (periodicListener != null) {
                            periodicListener.onFailed("Permission not granted!");
                        }
                        return;
                    }

                    if (!ConfigManager.getInstance(context).isUseLocationEnabled()) {
                        EDebug.l("SCSCLocationHelper::requestPeriodicLocation: SettingsUseLocation == false!");
                        if (periodicListener != null) {
                            periodicListener.onFailed("SettingsUseLocation == false");
                        }
                        return;
                    }

                    // A location accepted in the constructor may have aged since then, so it is
                    // checked again: with maxLocationAge 30000, a saved location now 40 s old is
                    // dropped here.
                    if(lastLocation == null) {
                        lastLocation = getLastKnownLocation(context);
                    }

                    if(!LocationManagerHelper.isLocationAccurate(lastLocation, minAccuracy, maxLocationAge)){
                        lastLocation = null;
                    }

                    // The wait is bounded: the counter reaches 4 after the fourth one-second sleep
                    // and breaks, so about four seconds at most; a task still running then is not
                    // successful and the fused last location is skipped.
                    if(lastLocation == null) {
                        Task<Location> t = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
                        int iterations = 0;
                        while (!t.isComplete()) {
                            EDebug.l("SCLocationHelper::requestPeriodicLocation(): task is working...");
                            NetworkUtils.sleep(1000);
                            iterations++;
                            if(iterations > 3) {
                                break;
                            }
                        }
                        EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation()");
                        if (t.isSuccessful()) {
                            // getResult can be null when the provider has no last location;
                            // isLocationAccurate returns false for null, so such a result is
                            // ignored.
                            Location fusedLastLocation = t.getResult();
                            if(LocationManagerHelper.isLocationAccurate(fusedLastLocation, minAccuracy, maxLocationAge)) {
                                EDebug.l("SCLocationHelper::requestPeriodicLocation():getLastLocation(): valid fusedLastLocation");
                                lastLocation = fusedLastLocation;
                            }
                        }
                    }

                    // A fresh cached or fused location is reported before updates start, so a
                    // one-time request can finish here: its wrapper calls stopLocationUpdates,
                    // which sets stopped, and the check below then returns.
                    if(LocationManagerHelper.isLocationAccurate(lastLocation, minAccuracy, maxLocationAge)){
                        onNewLocation(lastLocation);
                    }

                    // A stop during the waits above leaves updates unstarted.
                    if (stopped) {
                        return;
                    }
                    startFusedLocationUpdates(context, intervalMillis);
                } catch(Throwable e) {
                    // Any Throwable on the worker thread is only logged; the listener is not told.
                    EDebug.l(e);
                }
            }
        })
        .start();
    }

    /**
     * Clears both listeners first, so a callback already in flight finds null and forwards
     * nothing, then quits the handler thread and removes the fused callback; the callbacks and
     * failure paths call it too, so it can run more than once.
     */
    @Override
    public void stopLocationUpdates() {
        EDebug.l("SCLocationHelper:stopLocationUpdates()");
        oneTimeListener = null;
        periodicListener = null;
        stopped = true;

        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void requestOneTimeLocation(final LocationResultListener listener) {
        EDebug.l("SCLocationHelper:requestOneTimeLocation()");
        oneTimeListener = listener;

        // The wrapper becomes periodicListener; after it forwards one result or failure it calls
        // stopLocationUpdates, which clears both listeners, so later results reach neither.
        requestPeriodicLocation(2000,
        new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                EDebug.l("SCLocationHelper:requestOneTimeLocation():onNewLocation");
                if (oneTimeListener != null) {
                    oneTimeListener.onLocation(location);
                }
                stopLocationUpdates();
            }

            @Override
            public void onFailed(String reason) {
                EDebug.l("SCLocationHelper:requestOneTimeLocation():onFailed: " + reason);
                if (oneTimeListener != null) {
                    oneTimeListener.onFailed(reason);
                }
                stopLocationUpdates();
            }
        });
    }

    // Last saved location, or null if it is not accurate or recent enough
    private Location getLastKnownLocation(Context context) {
        Location lastLocation = ConfigManager.getInstance(context).getLastSavedLocation();
        if (!LocationManagerHelper.isLocationAccurate(lastLocation, minAccuracy, maxLocationAge)) {
            lastLocation = null;
        }
        return lastLocation;
    }


    // ============================================================================================
    // Location callbacks
    // ============================================================================================

    /**
     * Callback received when a new location is available from the FusedLocationProviderClient.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result that arrives after a stop calls stopLocationUpdates again so the callback
            // is removed from the client.
            if (stopped) {
                EDebug.l("SCLocationHelper::locationCallback::onLocationResult(): STOP!");
                stopLocationUpdates();
                return;
            }

            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty()) {
                return;
            }
            // Each accurate location in a batch is passed on in order, so one LocationResult can
            // reach the listener several times unless a one-time wrapper clears it after the
            // first.
            for(Location location: locations) {
                if (LocationManagerHelper.isLocationAccurate(location, minAccuracy, maxLocationAge)) {
                    onNewLocation(location);
                    // lastLocation was just set to this location by onNewLocation, so the log
                    // shows the accepted reading.
                    EDebug.l("SCLocationHelper::locationCallback::onLocationResult(): %f %f acc = %f",
                            lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
                }
            }
        }
    };

    /**
     * Handles incoming location updates.
     */
    private synchronized void onNewLocation(final Location location) {
        // The location is saved before the listener is called, so a later getLastKnownLocation can
        // reuse it.
        ConfigManager.getInstance(context).saveLocation(location);

        EDebug.l("==== NEW LOCATION! ====");
        EDebug.l("Location -> " + location);

        // A new thread per location keeps LocationUtils.handleLocation off the calling thread,
        // which may be the callback looper.
        new Thread(new Runnable() {
            public void run() {
                LocationUtils.handleLocation(context, location);
            }
        })
        .start();
        lastLocation = location;

        if (periodicListener != null) {
            periodicListener.onLocation(lastLocation);
        }
    }


    // ============================================================================================
    //  Internal methods
    // ============================================================================================

    /**
     * Checks the device location settings and starts location updates from the
     * FusedLocationProviderClient on a background handler thread.
     */
    private void startFusedLocationUpdates(Context context, long intervalMillis) {

        int priority;
        // Off Wi-Fi, for example on mobile data, high accuracy is requested; on Wi-Fi, balanced
        // power accuracy is used.
        if (!NetworkUtils.isWifiConnected(context)) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }

        EDebug.l("SCLocationHelper::startWithFusedLocationMethod: priority -> " + (priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? "PRIORITY_HIGH_ACCURACY" : "PRIORITY_BALANCED_POWER_ACCURACY"));

        final LocationRequest locationRequest = new LocationRequest();
        // Interval and fastest interval are both intervalMillis, so a one-time request asks for a
        // fix every 2000 ms and accepts none faster.
        locationRequest.setInterval(intervalMillis).setFastestInterval(intervalMillis).setPriority(priority);

        // The settings check uses this separate balanced request, not locationRequest, so it asks
        // only for balanced-power settings even when high accuracy is requested.
        LocationRequest locationRequestLowPower = new LocationRequest();
        locationRequestLowPower.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequestLowPower);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // The counter breaks after the sixth one-second sleep, so the wait lasts about six seconds
        // at most.
        int iterations = 0;
        while (!task.isComplete()) {
            EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): LocationSettings task is working...");
            NetworkUtils.sleep(1000);
            iterations++;
            if(iterations > 5) {
                break;
            }
        }
        // A settings failure makes getResult throw the ApiException caught below; an incomplete
        // task skips the check and updates are still requested.
        try {
            if (task.isComplete()) {
                task.getResult(ApiException.class);
                EDebug.l("SCLocationHelper::startWithFusedLocationMethod(): All location settings are satisfied.");
            } else {
                EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Task not complete. Can't get device settings but let's try to get location...");
            }

            // The inner try keeps errors while registering updates apart from the settings errors
            // below; each is reported as a fatal error and stops updates.
            try {
                // A new handler thread is created on every start, and the one of an earlier start
                // is quit. Callbacks run on its looper, not on the caller's thread.
                if (handlerThread != null) {
                    handlerThread.quit();
                }
                handlerThread = new HandlerThread("SDK_location_helper_request_thread");
                handlerThread.start();
                fusedClient = LocationServices.getFusedLocationProviderClient(context);
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());
            } catch(Throwable th) {
                EDebug.l(new Exception(th));
                if (periodicListener != null) {
                    periodicListener.onFailed("FATAL ERROR: " + th.getMessage());
                }
                stopLocationUpdates();
            }

        } catch (ApiException exception) {
            // Status codes other than these two are not reported to the listener; updates are
            // still stopped.
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. But could be fixed");
                    if (periodicListener != null) {
                        periodicListener.onFailed("Location settings are not satisfied. But could be fixed");
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    EDebug.l("@ SCLocationHelper::startWithFusedLocationMethod(): Location settings are not satisfied. We have no way to fix this");
                    if (periodicListener != null) {
                        periodicListener.onFailed("Location settings are not satisfied. We have no way to fix this");
                    }
                    break;
            }
            stopLocationUpdates();
        } catch (Exception ex) {
            EDebug.l(ex);
            if (periodicListener != null) {
                periodicListener.onFailed("FATAL ERROR: " + ex.getMessage());
            }

            stopLocationUpdates();
        }
    }
}
