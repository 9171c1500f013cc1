/*
 * Turns a location into a country code, a city name and the JSON location block of the results,
 * and wraps the permission, location-service and geofence calls. Country and city both come from
 * getAddress, a reverse geocoding lookup for one result; getCountryCode falls back to the
 * telephony service when that gives nothing. toJson rounds through NetworkUtils.roundTo and adds
 * the location's age from LocationProvider.
 */
package com.bradania.android.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.positioning.GeofenceHelper;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/** Location lookups and the location block of the results. */
public final class LocationUtils {

    private LocationUtils() {
    }

    private static Address getAddress(Context context, Location location, Locale locale) {
        // Null when there is no location or no geocoder backend on the device, so callers fall
        // back without a lookup.
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // The lookup runs on the calling thread; any exception is logged and read as no
            // address.
            List<Address> addresses = new Geocoder(context, locale).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * ISO 3166 two-letter code, upper case: the location's country, else the network's, else the
     * SIM's. "" when none is known.
     */
    public static String getCountryCode(Context context, Location location) {
        Address address = getAddress(context, location, Locale.ENGLISH);
        if (address != null && address.getCountryCode() != null && !address.getCountryCode().isEmpty()) {
            // Locale.US keeps the upper-casing free of locale rules such as the Turkish dotted i.
            return address.getCountryCode().toUpperCase(Locale.US);
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String country = tm.getNetworkCountryIso();
                // The network's country comes first, the SIM's only when that is null or empty; a
                // SIM answering "" gives "" as well.
                if (country == null || country.isEmpty()) {
                    country = tm.getSimCountryIso();
                }
                if (country != null) {
                    return country.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return "";
    }

    /** The city of the location, in English or in the device's language; null when unknown. */
    public static String getCityName(Context context, Location location, boolean inEnglish) {
        Address address = getAddress(context, location, inEnglish ? Locale.ENGLISH : Locale.getDefault());
        return address == null ? null : address.getLocality();
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Either the fine or the coarse permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reads the device-wide location switch; no manager counts as off.
        return lm != null && lm.isLocationEnabled();
    }

    /** Each new fix moves the device's geofences to it; GeofenceHelper snaps its own copy. */
    public static void handleLocation(Context context, Location location) {
        // The copy constructor hands over a separate Location, so the caller's object is left
        // alone; null stays null.
        new GeofenceHelper(context).addGeofence(location == null ? null : new Location(location));
    }

    public static JSONObject toJson(Location location) {
        JSONObject json = new JSONObject();
        if (location == null) {
            // No location gives an empty object, never null.
            return json;
        }
        try {
            // Five decimal places of a degree are about a metre on the ground; half-up on the
            // decimal text, so 52.2296756 becomes 52.22968.
            json.put("Latitude", NetworkUtils.roundTo(location.getLatitude(), 5));
            json.put("Longitude", NetworkUtils.roundTo(location.getLongitude(), 5));
            json.put("Accuracy", NetworkUtils.roundTo(location.getAccuracy(), 2));
            json.put("Provider", location.getProvider());
            json.put("Altitude", NetworkUtils.roundTo(location.getAltitude(), 5));
            json.put("Speed", NetworkUtils.roundTo(location.getSpeed(), 2));
            json.put("Time", location.getTime());
            // The age at the moment of writing, in whole seconds, so it grows with any delay
            // before serialization.
            json.put("LocationSeconds", LocationProvider.getLocationSeconds(location));
        } catch (Exception e) {
            // JSONObject.put rejects NaN and infinite doubles, which roundTo passes through; keys
            // written before the failing one stay.
            EDebug.l(e);
        }
        return json;
    }
}
