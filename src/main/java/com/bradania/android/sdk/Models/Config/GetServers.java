/*
 * Holds a server URL and an app id list, both read from JSON by Gson. getUrl hands out the URL
 * only when the running app's package name is listed.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServers {
    @SerializedName("url")
    @Expose
    private String url = null;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    /**
     * Returns null both when the app is not listed and when url itself is absent, so callers
     * cannot tell the two cases apart.
     */
    public String getUrl(Context context) {
        if (allowForAppId(context)) {
            return url;
        }
        return null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    private boolean allowForAppId(Context context) {
        // A missing or empty list hides the URL from every app.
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

    @Override
    public String toString() {
        return "GetServers{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
