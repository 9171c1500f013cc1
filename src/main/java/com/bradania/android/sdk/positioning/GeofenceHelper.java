/*
 * Keeps two Play services geofences around the device. The first is a small "MainArea" circle
 * whose center is snapped onto a 100-step grid anchored at the first saved center. The second is a
 * 100 km "BigArea" circle, added when no big-area center is stored or when addBigGeofence is
 * called. Both deliver through one cached PendingIntent to GeofenceBroadcastReceiver, and each
 * stores its center as JSON in ConfigManager only after Play services reports success. The stored
 * big-area center decides whether a new big geofence is needed and backs the 100 km distance test
 * in isInBigArea.
 */
package com.bradania.android.sdk.positioning;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Public.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.LocationProvider;

public class GeofenceHelper {

    /**
     * About 70.71 m. The value 50·√2 is half the diagonal of a square with 100 m sides.
     */
    public static final float mainAreaRadius = (float) (50d * Math.sqrt(2.0d));

    /**
     * Set by init, addGeofence or addBigGeofence. The private register methods rely on it being
     * non-null.
     */
    GeofencingClient geofencingClient;
    Context context;
    Gson gson;

    /**
     * Only the application context is kept, and all ConfigManager lookups and the PendingIntent
     * use it.
     */
    public GeofenceHelper(Context context) {
        this.context = context.getApplicationContext();
        gson = new Gson();
    }

    public void init() {
        geofencingClient = LocationServices.getGeofencingClient(context);
        registerFromLastLocation();
    }

    /**
     * A null location falls back to init and the last known location. Otherwise the big geofence
     * is added only while no big-area center is stored, and the main geofence is always registered
     * again.
     */
    public void addGeofence(Location location) {
        if (location == null) {
            init();
        } else {
            geofencingClient = LocationServices.getGeofencingClient(context);
            Location geofenceLocation = getBigAreaLocation();
            if (geofenceLocation == null) {
                EDebug.l("GeofenceHelper::addGeofence: register BIG geofence");
                registerBigGeofence(location);
            }
            registerGeofence(location);
        }
    }

    /**
     * Registers the big geofence unconditionally. Because the request ID is fixed, this replaces
     * any earlier big geofence.
     */
    public void addBigGeofence(Location location) {
        geofencingClient = LocationServices.getGeofencingClient(context);
        registerBigGeofence(location);
    }

    // Get the last known location and register geofences around it
    private void registerFromLastLocation() {
        // Nothing is registered when no last location is known. Here the main geofence is
        // requested before the big one, the reverse of the order in addGeofence.
        Location location = LocationProvider.getInstance(context).getLastLocation();
        if (location != null) {
            registerGeofence(location);
            Location geofenceLocation = getBigAreaLocation();
            if (geofenceLocation == null) {
                EDebug.l("GeofenceHelper::requestLocationAndRegisterGeofence: register BIG geofence");
                registerBigGeofence(location);
            }
        }
    }

    private void registerBigGeofence(Location location) {
        // Without fine location permission the method returns quietly and stores nothing, so a
        // later call tries again.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        geofencingClient.addGeofences(buildGeofencingRequest(buildGeofence(location, 100_000f, "BigArea")), getGeofencePendingIntent())
                .addOnSuccessListener(v -> {
                    EDebug.l("GeofenceHelper::registerBigGeofence::onSuccess");
                    // The center is stored only on success. After a failure, getBigAreaLocation
                    // stays null and the next addGeofence retries.
                    saveBigGeofenceLocation(location);
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        EDebug.l("@ GeofenceHelper::registerBigGeofence::onFailure");
                        EDebug.l(e);
                    }
                });
    }

    private void registerGeofence(Location location) {
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // This is null until the first main geofence succeeds. That first center is used as
            // is, and later calls treat it as the grid origin.
            String geofenceInitLocationJ = ConfigManager.getInstance(context).getGeofenceInitLocationJson();
            if (geofenceInitLocationJ != null) {
                SimpleLocation simpLoc = gson.fromJson(geofenceInitLocationJ, SimpleLocation.class);
                Location initGeofenceLoc = simpLoc.generateLocation();

                //Difference between initGeofenceLoc and current loc
                long[] diff = GeoCalculator.getOffset(initGeofenceLoc.getLatitude(), initGeofenceLoc.getLongitude(), location.getLatitude(), location.getLongitude());

                // The signs are split off so the rounding below works on magnitudes, giving the
                // same result on either side of the origin.
                boolean inLatInverse = false;
                boolean inLonInverse = false;
                long tryLat = diff[0];

                if (tryLat < 0) {
                    inLatInverse = true;
                }
                if (diff[1] < 0) {
                    inLonInverse = true;
                }

                tryLat = 50 + Math.abs(tryLat);
                long tryLon = 50 + Math.abs(diff[1]);

                if (inLatInverse) {
                    tryLat *= -1;
                }
                if (inLonInverse) {
                    tryLon *= -1;
                }

                // Adding 50 and truncating the division by 100 rounds each magnitude to the
                // nearest multiple of 100, with halves rounded up. Example: 149 → 199 → 1 → 100,
                // 150 → 200 → 2 → 200, and −260 → −310 → −3 → −300.
                int latDistance = (int) (tryLat / 100);
                int lonDistance = (int) (tryLon / 100);

                // Moves from the stored origin by the rounded offsets, so any two positions whose
                // offsets round the same way get the same center.
                double[] newLoc = GeoCalculator.applyOffset(initGeofenceLoc.getLatitude(), initGeofenceLoc.getLongitude(),
                        latDistance * 100, lonDistance * 100);

                // Overwrites the caller's Location in place. The saved center is this snapped
                // point, and the caller sees the change too.
                location.setLatitude(newLoc[0]);
                location.setLongitude(newLoc[1]);
            }

            // The request ID is fixed, so each registration replaces the previous main geofence
            // instead of adding another.
            geofencingClient.addGeofences(buildGeofencingRequest(buildGeofence(location, mainAreaRadius, "MainArea")), getGeofencePendingIntent())
                    .addOnSuccessListener(v -> {
                        EDebug.l("GeofenceHelper::registerGeofence::onSuccess");
                        saveGeofenceLocation(location);
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            EDebug.l("@ GeofenceHelper::registerGeofence::onFailure");
                            EDebug.l(e);
                        }
                    });
        } catch (Exception e) {
            // Covers the permission check, JSON parsing and offset math. Any failure is logged and
            // nothing is registered.
            EDebug.l(e);
        }
    }

    private void saveGeofenceLocation(Location location) {
        ConfigManager config = ConfigManager.getInstance(context);
        SimpleLocation simpLoc = SimpleLocation.create(location);
        String geofenceInitLocationJ = config.getGeofenceInitLocationJson();
        // The origin is written only once and never updated here, so all later snapping stays
        // relative to the first successful center.
        if (geofenceInitLocationJ == null) {
            config.setGeofenceInitLocationJson(gson.toJson(simpLoc));
        }
        // The latest center is overwritten on every success.
        config.setGeofenceLocationJson(gson.toJson(simpLoc));

        onGeofenceSaved(config, simpLoc);
    }

    private void onGeofenceSaved(ConfigManager confMan, SimpleLocation simpLoc) {

    }

    private void saveBigGeofenceLocation(Location location) {
        ConfigManager config = ConfigManager.getInstance(context);
        SimpleLocation simpLoc = SimpleLocation.create(location);
        config.setBigAreaLocationJson(gson.toJson(simpLoc));
    }

    /**
     * Returns null when no big geofence has been saved. addGeofence and registerFromLastLocation
     * take that as the signal to register one.
     */
    public Location getBigAreaLocation() {
        String bigAreaLocationJ = ConfigManager.getInstance(context).getBigAreaLocationJson();
        if (bigAreaLocationJ == null) {
            EDebug.l("GeofenceHelper::setBigTestAreaLocationsJson == NULL");
            return null;
        }
        SimpleLocation simpLoc = gson.fromJson(bigAreaLocationJ, SimpleLocation.class);
        return simpLoc.generateLocation();
    }

    private PendingIntent geofencePendingIntent = null;

    /**
     * Built once per helper and reused, so both geofences deliver through the same PendingIntent.
     * FLAG_MUTABLE lets Play services add the geofence event extras to the delivered intent.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return geofencePendingIntent;
    }

    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofence(geofence);
        return builder.build();
    }

    /**
     * Each region reports enter, exit and dwell transitions. Dwell needs the device to stay inside
     * for the loitering delay, and alerts may arrive up to 5000 ms late.
     */
    private Geofence buildGeofence(Location requestLocation, float radius, String requestId) {
        return new Geofence.Builder()
                .setRequestId(requestId) // This needs to be a unique string per geo-fence beacon
                .setCircularRegion(
                        requestLocation.getLatitude(),
                        requestLocation.getLongitude(),
                        radius)
                .setNotificationResponsiveness(5000) // how often the GeofenceBroadcastReceiver will fire
                .setExpirationDuration(-1) // geofence will never expire, forever
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                        | Geofence.GEOFENCE_TRANSITION_DWELL) // we are using enter, exit, and dwell transitions
                .setLoiteringDelay(1000 * 60 * 3) // 3 minutes
                .build();
    }

    /**
     * isInBigArea()
     *
     * @param context  - the current application context
     * @param location - the current location of the device
     * @return - true if the location is less than 100 km away from the "BIG" geofence location
     */
    public boolean isInBigArea(Context context, Location location) {
        // Uses its own context argument and a fresh Gson instead of the instance fields. A missing
        // stored center, a null location or a null context gives false, and so does any exception.
        try {
            String bigAreaLocationJ = ConfigManager.getInstance(context).getBigAreaLocationJson();
            if (bigAreaLocationJ == null || location == null || context == null) return false;

            Gson gson = new Gson();
            SimpleLocation simpLoc = gson.fromJson(bigAreaLocationJ, SimpleLocation.class);
            Location bigAreaLoc = simpLoc.generateLocation();

            // Calculate the distance to the "BIG" geofence in meters
            float[] outDistance = new float[3];
            // outDistance[0] receives the distance in meters. The other slots hold bearings and
            // are not read.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), bigAreaLoc.getLatitude(), bigAreaLoc.getLongitude(), outDistance);
            float distanceInMeters = outDistance[0];
            // The 100 km threshold equals the big geofence radius, so this checks being inside
            // that circle without waiting for a transition.
            if (distanceInMeters < 100_000f) { // under 100km, true
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

}
