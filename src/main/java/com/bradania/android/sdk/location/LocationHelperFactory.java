/*
 * Picks a LocationHelper implementation from a type string in the stored config. create reads the
 * type through getLocationType and hands it to createByType, which maps "SC_PASSIVE" and
 * "SC_OLD_LOCATION_MANAGER" to their helpers and every other value to FusedLocationHelper.
 */
package com.bradania.android.sdk.location;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.ConfigManager;

public class LocationHelperFactory {

    public static LocationHelper create(Context context) {
        String type = getLocationType(context);
        return createByType(context, type);
    }

    public static LocationHelper createByType(Context context, String type) {
        EDebug.l("LocationHelperFactory:createByType: " + type);
        LocationHelper instance;
        // A switch on a String throws NullPointerException for a null type; any other unknown
        // value, such as a misspelling, falls to the default fused helper.
        switch (type){
            case "SC_PASSIVE":
                instance = new PassiveLocationHelper(context);
                break;
            case "SC_OLD_LOCATION_MANAGER":
                instance = new LocationManagerHelper(context);
                break;
            case "SC_MAIN":
            default:
                instance = new FusedLocationHelper(context);
                break;
        }
        return instance;
    }


    /**
     * Each link of the config chain is checked for null, and any exception while reading it is
     * logged, so the result falls back to "SC_MAIN" rather than failing.
     */
    public static String getLocationType(Context context) {
        String type = "SC_MAIN";
        try {
            Config config = ConfigManager.getInstance(context).getConfig();
            if(config != null && config.getSettings() != null && config.getSettings().getLocationHelper() != null && config.getSettings().getLocationHelper().getType(context) != null){
                type = config.getSettings().getLocationHelper().getType(context);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return type;
    }
}
