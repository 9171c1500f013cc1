/*
 * Gson fills appIds from the "appIds" array; without that key the list stays empty rather than
 * null.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A job the config launches for the listed apps. */
public class LaunchJob {
    @SerializedName("appIds")
    @Expose
    public List<String> appIds = new ArrayList<>();
}
