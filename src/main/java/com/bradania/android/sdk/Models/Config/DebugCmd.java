/*
 * Holds two filters read from JSON by Gson, app ids and device unique ids, and reports whether the
 * running app passes each one. The two checks treat an empty list in opposite ways: no app ids
 * matches no app, while no unique ids matches every device.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.utils.ConfigManager;

import java.util.Arrays;
import java.util.List;

public class DebugCmd {
    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    @SerializedName("uniqueIds")
    @Expose
    private List<String> uniqueIds = null;

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Case-sensitive match against the application context's package name, skipping null entries.
     */
    public boolean allowForAppId(Context context) {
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

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public boolean allowForUniqueId(Context context) {
        // An absent or empty list switches this filter off, so every device passes.
        if (getUniqueIds() == null || getUniqueIds().isEmpty()) {
            return true;
        }
        // The device's id comes from the ConfigManager instance for this context and must match an
        // entry exactly, including case.
        String deviceUniqueId = ConfigManager.getInstance(context).getUniqueId();
        for (String id : getUniqueIds()) {
            if (id == null) {
                continue;
            }
            if (id.contentEquals(deviceUniqueId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Each list is wrapped in a one-element array, so the output gains an extra pair of
        // brackets, for example "[[a, b]]", or "[null]" when the list is absent.
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }
}
