/*
 * Adds the build, locale, time zone and screen size of the device to a result object the caller
 * owns, under fixed key names.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/** Writes the device description that the result senders do not write themselves. */
public final class LogCDeviceInfoWriter {

    private LogCDeviceInfoWriter() {
    }

    /**
     * Keys of the same names already in json are replaced; if a put throws, the keys before it
     * stay and the rest are skipped.
     */
    public static void writeDeviceInfo(Context context, JSONObject json) {
        try {
            json.put("Manufacturer", Build.MANUFACTURER);
            json.put("Model", Build.MODEL);
            json.put("Product", Build.PRODUCT);
            json.put("Board", Build.BOARD);
            json.put("Locale", Locale.getDefault().toString());
            json.put("TimeZone", TimeZone.getDefault().getID());
            // The resources' current display metrics, so width and height follow the orientation
            // at the time of writing.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            json.put("ScreenWidth", metrics.widthPixels);
            json.put("ScreenHeight", metrics.heightPixels);
            json.put("ScreenDensity", metrics.densityDpi);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
