/*
 * Answers location requests for the SDK from one process-wide instance holding the application
 * context. The stored location comes from ConfigManager; when it is absent or too old, getLocation
 * starts periodic updates on a LocationHelper, whose listener hands each location over through a
 * shared list that the caller waits on until enough arrive or time runs out, then stops the
 * updates. getCachedLocation only judges the stored location and never starts updates.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.location.LocationHelper;
import com.bradania.android.sdk.location.LocationHelperFactory;
import com.bradania.android.sdk.location.LocationResultListener;

import java.util.ArrayList;
import java.util.List;

/** Where the SDK's code asks for a location: the stored fix, or a fresh one from the helper. */
public final class LocationProvider {

    private static volatile LocationProvider instance;
    private Context context;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationProvider getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the lock lets two first callers create only one.
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider(context);
                }
            }
        }
        // Every call, the first included, replaces the held context with the caller's application
        // context.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** The last stored fix, or null. */
    public Location getLastLocation() {
        return ConfigManager.getInstance(context).getLastSavedLocation();
    }

    /**
     * A stored fix no older than maxAgeMs, else the most accurate of the fresh fixes the location
     * helper delivers before the timeout (it waits for maxSamples, and takes the fixes it has at
     * the timeout when they are at least minSamples). Null when neither is there. Blocks the
     * caller up to timeoutMs.
     */
    public Location getLocation(long timeoutMs, int minSamples, int maxSamples, long maxAgeMs) {
        Location stored = getLastLocation();
        if (stored != null && getAgeMs(stored) <= maxAgeMs) {
            return stored;
        }

        final List<Location> fixes = new ArrayList<>();
        LocationHelper helper = LocationHelperFactory.create(context);
        // The listener adds under the list's lock and notifies, waking the waiting caller below; a
        // failure is only logged, so the caller then waits out its timeout.
        helper.requestPeriodicLocation(1000, new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                synchronized (fixes) {
                    fixes.add(location);
                    fixes.notifyAll();
                }
            }

            @Override
            public void onFailed(String reason) {
                EDebug.l("LocationProvider::getLocation: " + reason);
            }
        });

        long end = System.currentTimeMillis() + timeoutMs;
        Location best = null;
        synchronized (fixes) {
            try {
                long left;
                // wait releases the lock so the listener can add. The remaining time is recomputed
                // on each pass, so a spurious wake-up or a single new location neither ends the
                // wait early nor stretches it past the deadline.
                while (fixes.size() < maxSamples && (left = end - System.currentTimeMillis()) > 0) {
                    fixes.wait(left);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the locations already in are still judged, and
                // the flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
            // Example: timeoutMs 10000, minSamples 2, maxSamples 5, three locations of 30, 12 and
            // 12 m by the deadline: the strict < keeps the first 12 m one. With a single location,
            // fewer than minSamples, the result is null.
            if (!fixes.isEmpty() && fixes.size() >= minSamples) {
                for (Location fix : fixes) {
                    if (best == null || fix.getAccuracy() < best.getAccuracy()) {
                        best = fix;
                    }
                }
            }
        }
        // Reached on every path past the wait, an interrupt included, since the catch does not
        // return.
        helper.stopLocationUpdates();
        return best;
    }

    /**
     * The stored fix when it is no older than maxAgeMs and within minAccuracy metres, or no older
     * than minTimeMs and within maxAccuracy metres; else null.
     */
    public Location getCachedLocation(long maxAgeMs, int minAccuracy, int maxAccuracy, long minTimeMs) {
        Location stored = getLastLocation();
        if (stored == null) {
            return null;
        }
        long age = getAgeMs(stored);
        // Example with maxAgeMs 60000, minAccuracy 50, maxAccuracy 200, minTimeMs 10000: 5 s old
        // at 150 m passes the second test, 30 s old at 150 m fails both, 30 s old at 40 m passes
        // the first. A lower getAccuracy is a smaller error radius.
        if ((age <= maxAgeMs && stored.getAccuracy() <= minAccuracy) || (age <= minTimeMs && stored.getAccuracy() <= maxAccuracy)) {
            return stored;
        }
        return null;
    }

    private static long getAgeMs(Location location) {
        return System.currentTimeMillis() - location.getTime();
    }

    /** Age of the fix in seconds. */
    public static long getLocationSeconds(Location location) {
        // Integer division truncates: 1999 ms gives 1.
        return getAgeMs(location) / 1000;
    }
}
