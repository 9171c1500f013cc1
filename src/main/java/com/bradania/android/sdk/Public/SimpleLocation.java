/*
 * Converts between android.location.Location and a small holder of position, accuracy, provider,
 * time, speed and altitude. Both directions log failures and return null instead of throwing.
 */
package com.bradania.android.sdk.Public;

import android.location.Location;

import com.bradania.android.sdk.utils.NetworkUtils;

public class SimpleLocation {

    private Double lat;
    private Double lon;
    private Float acc;
    private String provider;
    private Long time;
    private Float speed;
    private Double alt;

    public SimpleLocation(double lat, double lon, float acc, String provider, long time, float speed, double alt) {
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.provider = provider;
        this.time = time;
        this.speed = speed;
        this.alt = alt;
    }

    /**
     * Altitude is rounded to three decimal places on the way in, and a null location gives null.
     */
    public static SimpleLocation create(Location location) {
        if (location == null)
            return null;
        try {
            return new SimpleLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    location.getProvider(), location.getTime(), location.getSpeed(), NetworkUtils.roundTo(location.getAltitude(), 3));
        } catch (Exception e) {
            EDebug.l("@ SimpleLocation::create() -> " + e.getMessage());
        }
        return null;
    }

    public Location generateLocation() {
        try {
            // The constructor fills every field from a primitive, so of these only provider can be
            // null through it.
            if (lat == null || lon == null || acc == null || provider == null || time == null)
                return null;
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(acc);
            location.setTime(time);
            location.setAltitude(alt);
            // Speed is set only when present; otherwise the Location keeps its own default.
            if (speed != null)
                location.setSpeed(speed);
            return location;
        } catch (Exception e) {
            EDebug.l("@ SimpleLocation::generateLocation() -> " + e.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        return "SimpleLocation{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", acc=" + acc +
                ", provider='" + provider + '\'' +
                ", time=" + time +
                ", alt =" + alt +
                ", speed=" + speed +
                '}';
    }
}
