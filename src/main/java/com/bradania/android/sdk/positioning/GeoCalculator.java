/*
 * Flat-earth approximations fit for short distances: a latitude difference scales by the radius,
 * and a longitude difference also by the cosine of the starting latitude. getOffset and
 * applyOffset invert each other up to rounding, so 0.001° north comes to about 111 m.
 */
package com.bradania.android.sdk.positioning;

/** Metre offsets between coordinates on a sphere of the WGS84 equatorial radius. */
public final class GeoCalculator {

    private static final double EARTH_RADIUS_M = 6378137.0;

    private GeoCalculator() {
    }

    /** {north, east} in whole metres from the first point to the second. */
    public static long[] getOffset(double lat1, double lon1, double lat2, double lon2) {
        double north = Math.toRadians(lat2 - lat1) * EARTH_RADIUS_M;
        // At latitude 60° the cosine halves the distance, so 0.001° east is about 56 m. Near the
        // poles the cosine nears 0 and longitude offsets grow without bound.
        double east = Math.toRadians(lon2 - lon1) * EARTH_RADIUS_M * Math.cos(Math.toRadians(lat1));
        return new long[]{Math.round(north), Math.round(east)};
    }

    /** {latitude, longitude} of the point north and east metres from the given one. */
    public static double[] applyOffset(double lat, double lon, double north, double east) {
        double newLat = lat + Math.toDegrees(north / EARTH_RADIUS_M);
        double newLon = lon + Math.toDegrees(east / (EARTH_RADIUS_M * Math.cos(Math.toRadians(lat))));
        return new double[]{newLat, newLon};
    }
}
