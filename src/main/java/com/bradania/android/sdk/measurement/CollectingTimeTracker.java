/*
 * Keeps a running total of collected seconds in private SharedPreferences under today's yyyyMMdd
 * key, and compares it with the maximum in the passive-measurement settings. addCollectingTime is
 * synchronized so that two additions cannot lose each other's read-modify-write, while getState
 * only reads. On a new day the total starts again from 0, because the lookup uses the new key and
 * the next addition wipes the old ones.
 */
package com.bradania.android.sdk.measurement;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.utils.ConfigManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Seconds of passive collection per day, against the config's maximum collection time. */
public final class CollectingTimeTracker {

    public static class State {
        public int collectedSec;
        public boolean reachMaxCollectionTime;
    }

    private static final CollectingTimeTracker instance = new CollectingTimeTracker();

    private CollectingTimeTracker() {
    }

    public static CollectingTimeTracker getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bradania_sdk_collecting_time", Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public synchronized void addCollectingTime(Context context, int seconds) {
        String key = today();
        // Only today's count is kept.
        prefs(context).edit().clear().putInt(key, prefs(context).getInt(key, 0) + seconds).apply();
    }

    public State getState(Context context) {
        State state = new State();
        state.collectedSec = prefs(context).getInt(today(), 0);
        Config config = ConfigManager.getInstance(context).getConfig();
        Integer max = config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null
                ? config.getSettings().getPassiveMeasurement().getMaxCollectionTimeSec(context) : null;
        // Any missing link in the settings chain leaves max null, and the limit then counts as
        // never reached.
        state.reachMaxCollectionTime = max != null && state.collectedSec >= max;
        return state;
    }
}
