/*
 * Counts collection ticks: each start() posts one tick to a private HandlerThread, and each tick
 * that runs adds 1 to collectingTime and stamps the start time on the first one. getJsonResult()
 * writes location, timestamps and the count straight into the given JSON and passes the count to
 * CollectingTimeTracker. reset() zeroes the count and timestamps, and stop() ends the thread.
 */
package com.bradania.android.sdk.measurement.tasks;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.measurement.CollectingTimeTracker;
import com.bradania.android.sdk.measurement.MeasurementModule;
import com.bradania.android.sdk.utils.LocationUtils;

import org.json.JSONObject;

public class TimerModule implements MeasurementModule {
    private HandlerThread handlerThread;
    private Context context;
    /**
     * Number of ticks that have run since the last reset(); export does not clear it.
     */
    private int collectingTime;
    private Location location = null;
    private volatile long startTimestamp = -1, finishTimestamp = -1;

    public TimerModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Fields go at the top level of json, not under a subscription entry. Each export adds the
     * current collectingTime to CollectingTimeTracker, and only reset() clears the count.
     */
    @Override
    public synchronized void getJsonResult(JSONObject json, boolean includeLocation, boolean includeTimestamps) {
        if (!hasData()) {
            EDebug.l("TimerModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();
        try {
            if (includeLocation) {
                json.put("Location", LocationUtils.toJson(location));
            }

            if (includeTimestamps) {
                json.put("StartTimestamp", startTimestamp);
                json.put("FinishTimestamp", finishTimestamp);
            }

            if (collectingTime != 0) {
                json.put("TotalCollectingTime", collectingTime);
                CollectingTimeTracker.getInstance().addCollectingTime(context, collectingTime);
            }
        }
        catch (Exception e) {
            EDebug.l(e);
        }
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public synchronized boolean hasData() {
        return collectingTime > 0 && location != null;
    }

    @Override
    public String getName() {
        return "Timer";
    }

    /**
     * The states are not used; only the location and the posted tick matter.
     */
    @Override
    public synchronized void start(Location location, PState... states) {
        // An ended thread cannot be started again, so a new one replaces it.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("Timer");
            handlerThread.start();
        }
        if (location != null) {
            // Copied through the Location copy constructor, so later changes to the caller's
            // object do not alter the stored fix.
            this.location = new Location(location);
        }

        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The count changes under the module's lock, as export and reset read and clear it.
                synchronized (TimerModule.this) {
                    try {
                        if (startTimestamp == -1) {
                            startTimestamp = System.currentTimeMillis();
                        }
                        collectingTime += 1;
                    }
                    catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void stop() {
        if (handlerThread != null) {
            // The quitting thread is forgotten, so a later start() posts to a new one.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    public synchronized void reset() {
        collectingTime = 0;
        startTimestamp = -1;
        finishTimestamp = -1;
    }
}
