/*
 * Fetches the remote config through the API client and keeps it in ConfigManager only when it
 * parses. Otherwise it serves whatever ConfigManager already holds.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.api.ApiClient;
import com.google.gson.Gson;

import okhttp3.ResponseBody;
import retrofit2.Response;

/** Loads the remote config and reads the parts of it that decide where results go. */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /**
     * With a null URL, the stored config. Otherwise the config fetched from the URL, which is
     * then stored; when the fetch fails, the stored config.
     */
    public static Config loadConfig(Context context, String configUrl) {
        if (configUrl != null) {
            try {
                // execute() runs the request on the calling thread, so loadConfig blocks until the
                // answer or a network error arrives.
                Response<ResponseBody> response = ApiClient.getInstance().service.getConfig(configUrl).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String json = response.body().string();
                    // Parsed before it is stored, so a broken answer keeps the previous config.
                    new Gson().fromJson(json, Config.class);
                    ConfigManager.getInstance(context).setConfigJson(json);
                } else {
                    // A failed status leaves the stored config unchanged.
                    EDebug.l("ConfigLoader::loadConfig: response " + response.code());
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        // The config is read back from storage even after a fetch, so the result is null only when
        // nothing readable was ever stored.
        return ConfigManager.getInstance(context).getConfig();
    }

    /** The stored config's result URL for this app, or null when it gives none. */
    public static String getLogUrlOverride(Context context) {
        Config config = ConfigManager.getInstance(context).getConfig();
        // Each level of the config may be absent, and any gap yields null.
        if (config != null && config.getSettings() != null && config.getSettings().getSendingResults() != null) {
            return config.getSettings().getSendingResults().getUrl(context);
        }
        return null;
    }
}
