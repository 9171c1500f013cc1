/*
 * Holds the result-upload settings read through Gson and gives the upload URL only to apps whose
 * package name is listed in appIds.
 */
package com.bradania.android.sdk.Models.Config;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {

    @Expose
    @SerializedName("wifiOnly")
    public Boolean wifiOnly = null;

    @Expose
    @SerializedName("url")
    private String url = null;

    @Expose
    @SerializedName("appIds")
    private List<String> appIds = null;

    /**
     * Returns null both when no url is configured and when the current package is absent from
     * appIds, so callers cannot tell the two cases apart.
     */
    public String getUrl(Context context) {
        return allowForAppId(context) ? url : null;
    }

    public List<String> getAppIds() {
        return appIds;
    }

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

    /**
     * wifiOnly is left out of this string.
     */
    @Override
    public String toString() {
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
