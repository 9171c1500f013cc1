/*
 * Keeps the SDK's persistent state in one private SharedPreferences file behind a process-wide
 * singleton: the remote config as raw JSON, an installation id, consent, user switches and saved
 * locations. Nothing is cached in fields. Each getter reads the file again and parses JSON afresh,
 * so a value written by setConfigJson or ConfigLoader is seen by the next call. Location limits
 * come from the stored config's location helper when present, else from a default helper.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.LocationHelper;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.SimpleLocation;
import com.google.gson.Gson;

import java.util.UUID;

/**
 * The SDK's stored state: the remote config as last loaded, the device's ids, consent and
 * location, kept in the SDK's SharedPreferences.
 */
public final class ConfigManager {

    private static final String PREFS = "bradania_sdk";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_UNIQUE_ID = "uniqueId";
    private static final String KEY_GDPR_CONSENT = "gdprConsent";
    private static final String KEY_LAST_LOCATION = "lastLocation";
    private static final String KEY_GEOFENCE_INIT_LOCATION = "geofenceInitLocation";
    private static final String KEY_GEOFENCE_LOCATION = "geofenceLocation";
    private static final String KEY_BIG_AREA_LOCATION = "bigAreaLocation";

    /**
     * Sample counts and the coarse-fix age are fixed here and not taken from the config.
     */
    private static final int LOCATION_MIN_SAMPLES = 1;
    private static final int LOCATION_MAX_SAMPLES = 3;
    private static final long LOCATION_MIN_TIME_MS = 10 * 1000L;

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile ConfigManager instance;
    private Context context;
    /**
     * One Gson instance serves all parsing, since Gson instances can be shared between threads.
     */
    private final Gson gson = new Gson();

    private ConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context);
                }
            }
        }
        // The latest application context replaces the stored one on every call, so the preferences
        // file follows the current process.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * A fresh lookup on each call, using whichever context getInstance stored last.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ============================================================================================
    // Config
    // ============================================================================================

    /** The stored config, or null when none was stored or it cannot be read. */
    public Config getConfig() {
        // The JSON is parsed on every call, so each caller gets its own Config object, and changes
        // to it are not stored.
        String json = prefs().getString(KEY_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, Config.class);
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /** The stored config, or an empty one with every setting unset while none can be read. */
    public Config getAppSettings() {
        Config config = getConfig();
        // Callers can chain getters without null checks; the empty Config is not saved.
        return config != null ? config : new Config();
    }

    public void setConfigJson(String json) {
        // Stored unchecked. ConfigLoader parses the JSON before calling this, and getConfig
        // returns null for text that does not parse.
        prefs().edit().putString(KEY_CONFIG, json).apply();
    }

    private LocationHelper getLocationHelper() {
        Config config = getConfig();
        if (config != null && config.getSettings() != null && config.getSettings().getLocationHelper() != null) {
            return config.getSettings().getLocationHelper();
        }
        // A helper with no app ids answers every getter with its built-in default.
        return new LocationHelper();
    }

    // ============================================================================================
    // Ids and switches
    // ============================================================================================

    /** A random id made on first use and kept for this installation. */
    public synchronized String getUniqueId() {
        // synchronized so that two first calls at once cannot make two different ids. apply()
        // updates the in-memory preferences at once, so the second caller reads the first id.
        String id = prefs().getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_UNIQUE_ID, id).apply();
        }
        return id;
    }

    public String getCustomerTag() {
        return prefs().getString("customerTag", null);
    }

    public String getCustomerId() {
        return prefs().getString("customerId", null);
    }

    public String getMsisdn() {
        return prefs().getString("msisdn", null);
    }

    public String getUserId() {
        return prefs().getString("userId", null);
    }

    /**
     * These switches default to enabled until a value is stored under their key.
     */
    public boolean isBackgroundTestingEnabled() {
        return prefs().getBoolean("backgroundTesting", true);
    }

    public boolean isBackgroundNetworkTesting() {
        return prefs().getBoolean("backgroundNetworkTesting", true);
    }

    public boolean isUseLocationEnabled() {
        return prefs().getBoolean("useLocation", true);
    }

    /** GDPR handling applies until the user has given consent. */
    public boolean isGdprEnabled() {
        // Inverted: with no consent stored this returns true, and setGdprConsent(true) turns it
        // false.
        return !prefs().getBoolean(KEY_GDPR_CONSENT, false);
    }

    public void setGdprConsent(boolean consent) {
        prefs().edit().putBoolean(KEY_GDPR_CONSENT, consent).apply();
    }

    // ============================================================================================
    // Location limits (the config's settings.locationHelper, else its defaults)
    // ============================================================================================

    public long getLocationTimeout() {
        // These four delegate to the location helper and read the config again on each call.
        return getLocationHelper().getLocationTimeout(context);
    }

    public long getLocationMaxAgeMs() {
        return getLocationHelper().getMaxValidTimeMs(context);
    }

    public int getMinAccuracy() {
        return getLocationHelper().getMinAccuracy(context);
    }

    public int getMaxAccuracy() {
        return getLocationHelper().getMaxAccuracy(context);
    }

    public int getLocationMinSamples() {
        return LOCATION_MIN_SAMPLES;
    }

    public int getLocationMaxSamples() {
        return LOCATION_MAX_SAMPLES;
    }

    /** Age up to which a coarse fix (within the max accuracy) is still taken. */
    public long getLocationMinTimeMs() {
        return LOCATION_MIN_TIME_MS;
    }

    // ============================================================================================
    // Locations
    // ============================================================================================

    public void saveLocation(Location location) {
        // When create returns null, nothing is written and the previously saved location stays.
        SimpleLocation simpleLocation = SimpleLocation.create(location);
        if (simpleLocation != null) {
            prefs().edit().putString(KEY_LAST_LOCATION, gson.toJson(simpleLocation)).apply();
        }
    }

    public Location getLastSavedLocation() {
        String json = prefs().getString(KEY_LAST_LOCATION, null);
        if (json == null) {
            return null;
        }
        try {
            // Stored as a SimpleLocation and rebuilt into a Location; unreadable JSON gives null,
            // the same as no saved location.
            return gson.fromJson(json, SimpleLocation.class).generateLocation();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    public String getGeofenceInitLocationJson() {
        // Geofence and big-area locations are kept as raw JSON and are not parsed here.
        return prefs().getString(KEY_GEOFENCE_INIT_LOCATION, null);
    }

    public void setGeofenceInitLocationJson(String json) {
        prefs().edit().putString(KEY_GEOFENCE_INIT_LOCATION, json).apply();
    }

    public void setGeofenceLocationJson(String json) {
        prefs().edit().putString(KEY_GEOFENCE_LOCATION, json).apply();
    }

    public String getBigAreaLocationJson() {
        return prefs().getString(KEY_BIG_AREA_LOCATION, null);
    }

    public void setBigAreaLocationJson(String json) {
        prefs().edit().putString(KEY_BIG_AREA_LOCATION, json).apply();
    }
}
