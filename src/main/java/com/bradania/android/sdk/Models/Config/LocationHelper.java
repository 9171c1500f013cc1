package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The Class if responsible for setting up location helper. */
public class LocationHelper {

    /** The min valid accuracy of location. */
    @SerializedName("minValidAccuracy")
    @Expose
    private Integer minValidAccuracy = 100;

    /** The max valid accuracy of location. */
    @SerializedName("maxValidAccuracy")
    @Expose
    private Integer maxValidAccuracy = 500;

    /** The max valid location age in ms. */
    @SerializedName("maxValidTimeMs")
    @Expose
    private Integer maxValidTimeMs = 60000;

    /** The location request timeout ms. */
    @SerializedName("locationTimeout")
    @Expose
    private Integer locationTimeout = 10000;

    /**
     * Every getter below returns the configured value only for apps in appIds, otherwise the same
     * built-in default as the initialiser. An unlisted app and a missing key therefore behave
     * alike.
     */
    @SerializedName("type")
    @Expose
    private String type = "SC_MAIN";

    /** The location helper app id list. */
    @SerializedName(value = "appIds")
    @Expose
    private List<String> appIds = null;

    /** Instantiates a new Location helper. */
    public LocationHelper() {
    }

    /** Gets app ids. */
    public List<String> getAppIds() {
        return appIds;
    }

    /** Checks whether the app's package name is in the app id list */
    private boolean allowForAppId(Context context) {
        // A missing or empty list means every app gets the built-in defaults.
        if (getAppIds() == null || getAppIds().isEmpty()) {
            return false;
        }
        String deviceAppId = context.getApplicationContext().getPackageName();
        for (String id : getAppIds()) {
            if (id == null) {
                continue;
            }
            if (id.contentEquals(deviceAppId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets min valid accuracy.
     *
     * @param context the context
     * @return the min accuracy
     */
    public int getMinAccuracy(Context context) {
        // An explicit JSON null replaces the initialiser, so the null check keeps the default of
        // 100 in that case.
        if (minValidAccuracy != null && allowForAppId(context)) {
            return minValidAccuracy;
        } else {
            return 100;
        }
    }

    /**
     * Gets max valid accuracy.
     *
     * @param context the context
     * @return the max accuracy
     */
    public int getMaxAccuracy(Context context) {
        // Falls back to 500, matching the initialiser. Nothing checks that this stays above the
        // min accuracy.
        if (maxValidAccuracy != null && allowForAppId(context)) {
            return maxValidAccuracy;
        } else {
            return 500;
        }
    }

    /**
     * Gets location request timeout.
     *
     * @param context the context
     * @return the location timeout ms
     */
    public Integer getLocationTimeout(Context context) {
        // Declared as Integer but never returns null: the fallback is 10000 ms.
        if (locationTimeout != null && allowForAppId(context)) {
            return locationTimeout;
        } else {
            return 10000;
        }
    }

    /**
     * Gets max valid location age in ms.
     *
     * @param context the context
     * @return the max ms valid time
     */
    public Integer getMaxValidTimeMs(Context context) {
        // Falls back to 60000 ms, one minute, when the value is null or the app is not listed.
        if (maxValidTimeMs != null && allowForAppId(context)) {
            return maxValidTimeMs;
        } else {
            return 60000;
        }
    }

    /** Gets manager type. */
    public String getType(Context context) {
        if (type != null && allowForAppId(context)) {
            return type;
        } else {
            return "SC_MAIN";
        }
    }

    /** To string string. */
    @Override
    public String toString() {
        // maxValidAccuracy, locationTimeout and appIds are not printed.
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", maxValidTimeMs=" + maxValidTimeMs +
                ", type='" + type + "'" +
                '}';
    }
}
