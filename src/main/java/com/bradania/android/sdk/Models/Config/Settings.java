/*
 * Gson target for the config's settings object; each getter returns its part, or null when that
 * part is absent. The example's config gives only getServers, so every other getter returns null
 * there.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The config's "settings" block. Each part is null when the config leaves it out. */
public class Settings {

    @SerializedName("passiveMeasurement")
    @Expose
    private PassiveMeasurement passiveMeasurement = null;

    @SerializedName("general")
    @Expose
    private General general = null;

    @SerializedName("getServers")
    @Expose
    private GetServers getServers = null;

    @SerializedName("locationHelper")
    @Expose
    private LocationHelper locationHelper = null;

    @SerializedName("sendingResults")
    @Expose
    private SendingResults sendingResults = null;

    /** Interval of the foreground mode's worker checks, in ms. */
    @SerializedName("foregroundModeInterval")
    @Expose
    private Integer foregroundModeInterval = null;

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public General getGeneral() {
        return general;
    }

    public GetServers getGetServers() {
        return getServers;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public Integer getForegroundModeInterval() {
        return foregroundModeInterval;
    }

    /**
     * Meant for logs; each part prints through its own toString, and a missing part prints as
     * null.
     */
    @Override
    public String toString() {
        return "Settings{" +
                "general=" + general +
                ", getServers=" + getServers +
                ", locationHelper=" + locationHelper +
                ", sendingResults=" + sendingResults +
                ", foregroundModeInterval=" + foregroundModeInterval +
                '}';
    }
}
