/*
 * Holds passive-measurement settings that Gson reads from JSON and resolves each one for the app
 * running the code. Most getters first scan appSettings for an entry whose own allowForAppId
 * accepts the current app and that sets the value. If none does, they use the top-level field, but
 * only when the current package name is listed in appIds, and otherwise they return a fixed
 * default. The charging, throughput and detail-result getters skip appSettings and use only the
 * top-level field. Every getter takes a Context because membership is decided by the application's
 * package name.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {

    @Expose
    @SerializedName("maxValidLocationTime")
    private Integer maxValidLocationTime = 30;

    @Expose
    @SerializedName("maxWorkerSessionTime")
    private Integer maxWorkerSessionTime = 9 * 60;

    @Expose
    @SerializedName("maxSendLimitMB")
    public Integer maxSendLimitMB = 100;

    @Expose
    @SerializedName("isEnablePingModule")
    public Boolean isEnablePingModule = false;

    @Expose
    @SerializedName("pingHost")
    public String pingHost = null;

    @Expose
    @SerializedName("pingTimeout")
    public Long pingTimeout = 0L;

    @Expose
    @SerializedName("pingCount")
    public Integer pingCount = 0;

    /**
     * Java runs field initializers in declaration order, so when the object is built by its
     * constructor this copies maxWorkerSessionTime's initial 540, not a value later read from JSON
     * for that key.
     */
    @Expose
    @SerializedName("maxWorkerSessionTimeInCharging")
    private Integer maxWorkerSessionTimeInCharging = maxWorkerSessionTime;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    @Expose
    @SerializedName("throughputPercentLimitForActiveTests")
    private Integer throughputPercentLimitForActiveTests = 30;

    /**
     * Copies the initial 30 from throughputPercentLimitForActiveTests in the same way, so a JSON
     * value for the active-test limit does not carry over to this one.
     */
    @Expose
    @SerializedName("throughputPercentLimitForNonActiveTests")
    private Integer throughputPercentLimitForNonActiveTests = throughputPercentLimitForActiveTests;

    @Expose
    @SerializedName("sendThroughputDetailResults")
    private Integer sendThroughputDetailResults = 1;

    @Expose
    @SerializedName("expectedCollectionTimeSec")
    private Integer expectedCollectionTimeSec = null;

    @Expose
    @SerializedName("maxCollectionTimeSec")
    private Integer maxCollectionTimeSec = null;

    /**
     * Per-app overrides; the first matching entry in list order wins over the top-level fields.
     */
    @Expose
    @SerializedName("appSettings")
    private List<AppSettings> appSettings = null;

    /**
     * Has no top-level fallback, so null means no matching entry sets an interval.
     */
    public Long getActiveLocationTime(Context context) {

        if (appSettings != null) {
            for (AppSettings app : appSettings) {
                if (app.allowForAppId(context) && app.fusedLocationRequestInterval != null) {
                    // Scales by 1000 with a long literal so the product is a long; an interval of
                    // 5 yields 5000L.
                    return app.fusedLocationRequestInterval * 1000L;
                }
            }
        }
        return null;
    }

    public Integer getExpectedCollectionTimeSec(Context context) {

        if (appSettings != null) {
            for (AppSettings app : appSettings) {
                if (app.allowForAppId(context) && app.expectedCollectionTimeSec != null) {
                    return app.expectedCollectionTimeSec;
                }
            }
        }
        // The top-level value is used only when this app's package is in appIds; a missing or
        // empty appIds list leads to the null default.
        if (expectedCollectionTimeSec != null && allowForAppId(context)) {
            return expectedCollectionTimeSec;
        }
        return null; // Default
    }

    public Integer getMaxCollectionTimeSec(Context context) {

        if (appSettings != null) {
            for (AppSettings app : appSettings) {
                if (app.allowForAppId(context) && app.maxCollectionTimeSec != null) {
                    return app.maxCollectionTimeSec;
                }
            }
        }
        if (maxCollectionTimeSec != null && allowForAppId(context)) {
            return maxCollectionTimeSec;
        }
        return null; // Default
    }

    public int getMaxValidLocationTime(Context context) {

        if (appSettings != null) {
            for (AppSettings app : appSettings) {
                if (app.allowForAppId(context) && app.maxValidLocationTime != null) {
                    return app.maxValidLocationTime;
                }
            }
        }
        if (maxValidLocationTime != null && allowForAppId(context)) {
            return maxValidLocationTime;
        }
        // This is the same value as the field initializer, so an app not listed in appIds gets 30
        // unless an appSettings entry matches it.
        return 30; // Default
    }

    public Integer getMaxWorkerSessionTime(Context context) {

        if (appSettings != null) {
            for (AppSettings app : appSettings) {
                if (app.allowForAppId(context) && app.maxWorkerSessionTime != null) {
                    return app.maxWorkerSessionTime;
                }
            }
        }
        if (maxWorkerSessionTime != null && allowForAppId(context)) {
            return maxWorkerSessionTime;
        }
        return 9 * 60; // Default
    }

    /**
     * Reads only the top-level field; appSettings entries are not consulted for this value.
     */
    public int getMaxWorkerSessionTimeInCharging(Context context) {
        if (maxWorkerSessionTimeInCharging != null && allowForAppId(context)) {
            return maxWorkerSessionTimeInCharging;
        }
        return 9 * 60; // Default
    }

    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        if (throughputPercentLimitForNonActiveTests != null && allowForAppId(context)) {
            return throughputPercentLimitForNonActiveTests;
        }
        return 30; // Default
    }

    public int getThroughputPercentLimitForActiveTests(Context context) {
        if (throughputPercentLimitForActiveTests != null && allowForAppId(context)) {
            return throughputPercentLimitForActiveTests;
        }
        return 30; // Default
    }

    public int getSendThroughputDetailResults(Context context) {
        if (sendThroughputDetailResults != null && allowForAppId(context)) {
            return sendThroughputDetailResults;
        }
        return 1; // Default
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Compares the application context's package name with each listed id using contentEquals and
     * skips null entries; a null or empty appIds means no app is allowed.
     */
    private boolean allowForAppId(Context context) {
        if (this.getAppIds() == null || this.getAppIds().isEmpty()) {
            return false;
        }

        String currentAppId = context.getApplicationContext().getPackageName();

        for (String allowedAppId : this.getAppIds()) {
            if (allowedAppId != null && allowedAppId.contentEquals(currentAppId)) {
                return true;
            }
        }

        return false;
    }
}
