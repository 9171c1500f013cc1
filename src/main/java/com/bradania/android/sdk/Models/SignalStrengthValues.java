/*
 * Folds each SignalStrength reading into running statistics per technology and turns them into
 * JSON on request. Both methods lock the instance, so readings can arrive on one thread while
 * another thread builds the JSON.
 */
package com.bradania.android.sdk.Models;

import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import com.bradania.android.sdk.Public.EDebug;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Summary of the signal strength readings seen during a test: per technology ("Lte", "Nr",
 * "Wcdma", ...) the count, minimum, maximum and mean of the dBm values that were available.
 */
public class SignalStrengthValues {

    /**
     * Each array is {count, min, max, sum}; the linked map keeps technologies in the order they
     * were first seen.
     */
    private final Map<String, long[]> values = new LinkedHashMap<>(); // count, min, max, sum
    private int readings = 0;

    public synchronized void insertSignalStrengthValue(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return;
        }
        // Counted even when none of the reading's cells has a usable dBm, so Readings can be
        // larger than every Count.
        readings++;
        for (CellSignalStrength css : signalStrength.getCellSignalStrengths()) {
            int dbm = css.getDbm();
            if (dbm == CellInfo.UNAVAILABLE) {
                continue;
            }
            // The class name gives the key; for example, CellSignalStrengthLte becomes Lte.
            String tech = css.getClass().getSimpleName().replace("CellSignalStrength", "");
            long[] v = values.get(tech);
            if (v == null) {
                values.put(tech, new long[]{1, dbm, dbm, dbm});
            } else {
                v[0]++;
                v[1] = Math.min(v[1], dbm);
                v[2] = Math.max(v[2], dbm);
                v[3] += dbm;
            }
        }
    }

    public synchronized JSONObject getJsonValue() {
        JSONObject json = new JSONObject();
        try {
            json.put("Readings", readings);
            for (Map.Entry<String, long[]> entry : values.entrySet()) {
                long[] v = entry.getValue();
                JSONObject tech = new JSONObject();
                tech.put("Count", v[0]);
                tech.put("Min", v[1]);
                tech.put("Max", v[2]);
                // The mean is rounded to two decimals: a sum of -301 over 3 readings gives
                // round(-10033.3) = -10033, which becomes -100.33.
                tech.put("Avg", Math.round(v[3] * 100.0 / v[0]) / 100.0);
                json.put(entry.getKey(), tech);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }
}
