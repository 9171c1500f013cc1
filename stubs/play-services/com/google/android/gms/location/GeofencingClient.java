/*
 * Stand-in for Google Play services' GeofencingClient, which these machines lack. It records the
 * registered geofences by request id, a new one replacing the old, and succeeds; the device's
 * transitions are not watched.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingClient {

    private static final Map<String, Geofence> registered = new LinkedHashMap<>();

    /**
     * The pending intent is ignored and no transition is ever sent through it, as Play services
     * would.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            for (Geofence geofence : request.getGeofences()) {
                registered.put(geofence.getRequestId(), geofence);
            }
        }
        return Task.forResult(null);
    }

    /** The geofence registered under the request id, or null. */
    public static Geofence getRegistered(String requestId) {
        synchronized (registered) {
            return registered.get(requestId);
        }
    }
}
