/*
 * Gson reads appId from the config's "appId" key; the field stays null when the key is missing.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A wake-up interval given for one app. */
public class AlarmWakeupIntervalPerApp {
    @SerializedName("appId")
    @Expose
    private String appId;

    public String getAppId() {
        return appId;
    }
}
