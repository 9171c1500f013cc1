/*
 * The contract MainHandlerThread drives: start is called on every tick with the location and
 * per-SIM states, and each save calls hasData, getJsonResult, getName and reset in that order.
 * stop is called when the worker quits.
 */
package com.bradania.android.sdk.measurement;

import android.location.Location;

import com.bradania.android.sdk.Models.Passive.PState;

import org.json.JSONObject;

/** One kind of passive measurement that MainHandlerThread ticks about once a second. */
public interface MeasurementModule {

    /** Adds what was collected to json; nothing when hasData() is false. */
    void getJsonResult(JSONObject json, boolean includeLocation, boolean includeTimestamps);

    boolean hasData();

    String getName();

    /** One tick with the location and the current states of the SIMs. */
    void start(Location location, PState... states);

    void stop();

    void reset();
}
