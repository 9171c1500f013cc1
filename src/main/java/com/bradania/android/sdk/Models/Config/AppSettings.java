/*
 * Holds settings read from JSON by Gson, with each field left null when its key is absent. It also
 * offers a check that tells whether the running app's package name appears in appIds.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The Class if responsible for handling App IDs or Bundle IDs per application. */
public class AppSettings {
    @SerializedName("appIds")
    @Expose
    public List<String> appIds = null;
    @SerializedName("fusedLocationRequestInterval")
    @Expose
    public Long fusedLocationRequestInterval = null;

    @SerializedName("expectedCollectionTimeSec")
    @Expose
    public Integer expectedCollectionTimeSec = null;

    @SerializedName("maxCollectionTimeSec")
    @Expose
    public Integer maxCollectionTimeSec = null;

    @SerializedName("maxValidLocationTime")
    @Expose
    public Integer maxValidLocationTime = null;

    @SerializedName("maxWorkerSessionTime")
    @Expose
    public Integer maxWorkerSessionTime = null;


    /** Checks whether the app's package name is in the app id list */
    public boolean allowForAppId(Context context) {
        // A missing or empty list matches no app, so the check returns false rather than allowing
        // every app.
        if (appIds == null || appIds.isEmpty()) {
            return false;
        }
        String deviceAppId = context.getApplicationContext().getPackageName();
        for (String id : appIds) {
            // Null entries in the JSON array are skipped, so contentEquals is never called on
            // null.
            if (id == null) {
                continue;
            }
            // contentEquals needs an exact, case-sensitive character match, for example "com.a.b"
            // does not match "com.A.b".
            if (id.contentEquals(deviceAppId)) {
                return true;
            }
        }
        return false;
    }
}
