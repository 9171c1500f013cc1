package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The Class if responsible for general per-app settings. */
public class General {
    /** Allow app ids for optional location access. */
    @SerializedName("optionalLocationPerApp")
    @Expose
    private List<String> optionalLocationPerApp = null;

    /** Allowed countries where optional location access is possible. */
    @SerializedName("optionalLocationCountries")
    @Expose
    private List<String> optionalLocationCountries = null;

    /** App ids for which the config is disabled. */
    @SerializedName("configDisabledPerApp")
    @Expose
    private List<String> configDisabledPerApp = null;

    @SerializedName("passiveDisabledPerApp")
    @Expose
    private List<String> passiveDisabledPerApp = null;

    @SerializedName("alarmWakeupIntervalPerApp")
    @Expose
    private List<AlarmWakeupIntervalPerApp> alarmWakeupIntervalPerApp = null;

    /**
     * Is location allowed by app id.
     *
     * @param appId the app id
     * @return the boolean
     */
    public boolean isLocationOptional(String appId) {
        // A missing or empty list gives optional location to no app.
        if (optionalLocationPerApp == null || optionalLocationPerApp.isEmpty()) {
            return false;
        }
        for (String cAppId : optionalLocationPerApp) {
            if (cAppId == null) {
                continue;
            }
            // appId must not be null, because it is the receiver of contentEquals. The match is
            // exact and case-sensitive.
            if (appId.contentEquals(cAppId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is optional location countries allowed
     *
     * @param country the country
     * @return result
     */
    public boolean isLocationOptionalCountryAllowed(String country) {
        // Unlike the app lists, a missing or empty country list allows every country.
        if (optionalLocationCountries == null || optionalLocationCountries.isEmpty()) {
            return true;
        }

        for (String allowedCountry : optionalLocationCountries) {
            // Country codes match case-insensitively, so "de" equals "DE". A null entry simply
            // fails to match, but country itself must not be null.
            if (country.equalsIgnoreCase(allowedCountry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is config disabled boolean.
     *
     * @param appId the app id
     * @return the boolean
     */
    public boolean isConfigDisabled(String appId) {
        // A missing or empty list leaves the config enabled for every app.
        if (configDisabledPerApp == null || configDisabledPerApp.isEmpty()) {
            return false;
        }
        for (String cAppId : configDisabledPerApp) {
            if (cAppId == null) {
                continue;
            }
            if (appId.contentEquals(cAppId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isConfigDisabled: passive mode stays enabled unless this exact app id is
     * listed.
     */
    public boolean isPassiveDisabled(String appId) {
        if (passiveDisabledPerApp == null || passiveDisabledPerApp.isEmpty()) {
            return false;
        }
        for (String cAppId : passiveDisabledPerApp) {
            if (cAppId == null) {
                continue;
            }
            if (appId.contentEquals(cAppId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose app id equals appId exactly, skipping null entries and entries
     * without an app id. Returns null if none match.
     */
    public AlarmWakeupIntervalPerApp getPackageAlarmWakeupInterval(String appId) {

        if (alarmWakeupIntervalPerApp == null || alarmWakeupIntervalPerApp.isEmpty()) {
            return null;
        }
        for (AlarmWakeupIntervalPerApp cAppId : alarmWakeupIntervalPerApp) {
            if (cAppId == null) {
                continue;
            }
            if (cAppId.getAppId() == null) {
                continue;
            }
            if (appId.contentEquals(cAppId.getAppId())) {
                return cAppId;
            }
        }
        return null;
    }

    /** To string string. */
    @Override
    public String toString() {
        // Prints only the alarm intervals; the per-app and country lists are left out.
        return "General{" +
                "alarmWakeupIntervalPerApp=" + alarmWakeupIntervalPerApp +
                '}';
    }
}
