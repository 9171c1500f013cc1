/*
 * Reads SDK switches and collector addresses from the host app's manifest meta-data through a
 * process-wide singleton. Nothing is cached: every getter fetches the application info again, so a
 * change is seen on the next call. Any lookup failure silently yields the default.
 */
package com.bradania.android.sdk.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Settings the host app gives in its manifest, as application meta-data named
 * "com.bradania.android.sdk.&lt;KEY&gt;". Each value is read when asked for, and a missing value
 * takes the built-in default.
 */
public final class AppSettings {

    /**
     * Each key is looked up as this prefix plus the short name, for example the prefix followed by
     * LOG_C_URL.
     */
    private static final String PREFIX = "com.bradania.android.sdk.";

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile AppSettings instance;
    private Context context;

    private AppSettings(Context context) {
        // The application context is kept rather than the caller's, so an activity passed in is
        // not held by the singleton.
        this.context = context.getApplicationContext();
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(context);
                }
            }
        }
        // The latest application context is kept, so a new host process or test sees its own
        // meta-data.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Base URL of the LogC collector; "/logc" is appended by the sender. */
    public String getLogCUrl() {
        return getString("LOG_C_URL", "https://logc.collector.example");
    }

    /** Base URL of the LogS collector; "/logs" is appended by the sender. */
    public String getLogServerUrl() {
        return getString("LOG_S_URL", "https://logs.collector.example");
    }

    /** URL the config worker loads the remote config from. */
    public String getConfigUrl() {
        return getString("CONFIG_URL", "https://config.collector.example/config");
    }

    /** Address the UPnP discovery sends its SSDP search to. */
    public String getSsdpAddress() {
        return getString("SSDP_ADDRESS", "239.255.255.250");
    }

    public boolean isLogCAllowed() {
        return getBoolean("LOG_C_ALLOWED", true);
    }

    public boolean isLoggingAllowed() {
        return getBoolean("LOGGING_ALLOWED", true);
    }

    public boolean isLowBandwidthMode() {
        return getBoolean("LOW_BANDWIDTH_MODE", false);
    }

    public boolean isOutdoorDetectionEnabled() {
        return getBoolean("OUTDOOR_DETECTION", false);
    }

    public boolean isPassiveWorkerAllowed() {
        return getBoolean("PASSIVE_WORKER_ALLOWED", true);
    }

    public boolean isTestsWithWifiOnly() {
        return getBoolean("TESTS_WITH_WIFI_ONLY", false);
    }

    /** Whether detailed state reports (raw results and scans) go out with the state broadcasts. */
    public boolean isReportingEnabled() {
        return getBoolean("REPORTING", false);
    }

    /**
     * Null when the package lookup fails or the app declares no meta-data; both getters then fall
     * back to their defaults.
     */
    private Bundle metaData() {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    private String getString(String key, String defaultValue) {
        Bundle data = metaData();
        String value = data == null ? null : data.getString(PREFIX + key);
        // An empty string counts as missing, so a blank manifest entry cannot clear a URL.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        Bundle data = metaData();
        // Bundle.getBoolean returns the default for a missing key and also for a value of another
        // type, such as a string.
        return data == null ? defaultValue : data.getBoolean(PREFIX + key, defaultValue);
    }
}
