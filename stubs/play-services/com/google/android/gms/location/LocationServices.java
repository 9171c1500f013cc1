/* Stand-in for Google Play services' LocationServices, which these machines lack. */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context.getApplicationContext());
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        // The context goes unused, and every client shares one static registry.
        return new GeofencingClient();
    }
}
