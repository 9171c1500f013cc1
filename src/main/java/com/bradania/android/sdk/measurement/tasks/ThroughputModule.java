/*
 * Collects passive download and upload throughput readings, one reading per start() call, and
 * exports them as JSON grouped by connection key. Each start() posts a single tick to a private
 * HandlerThread. The tick pulls fresh figures from the shared ConnectionMonitor and folds them
 * into histograms (bitrate to number of readings) and raw sample lists, keyed by the active
 * connection type. getJsonResult() writes all of it under a "subId_<id>" entry without clearing
 * it, reset() drops the collected data, and stop() ends the thread and releases the monitor. Every
 * tick, export and reset touches the maps under the module's lock.
 */
package com.bradania.android.sdk.measurement.tasks;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.measurement.MeasurementModule;
import com.bradania.android.sdk.measurement.SubscriptionHelper;
import com.bradania.android.sdk.positioning.ConnectionMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThroughputModule implements MeasurementModule {
    /**
     * Scratch reference to whichever inner download histogram is being filled or exported; the
     * data itself lives in dlBitrateByConnection.
     */
    private HashMap<Integer, Integer> dlBitrateCounts;
    private HashMap<Integer, Integer> ulBitrateCounts;
    /**
     * Connection key (the connection type, with "_NOACTIVE" appended outside active tests) to a
     * histogram mapping whole-number download bitrate to how many ticks reported it.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlBitrateByConnection;
    private HashMap<String, HashMap<Integer, Integer>> ulBitrateByConnection;
    /**
     * Scratch references into the detail histograms, used the same way as dlBitrateCounts.
     */
    private HashMap<Integer, Integer> dlDetailCounts;
    private HashMap<Integer, Integer> ulDetailCounts;
    /**
     * Same layout as dlBitrateByConnection, but each individual download sample from the monitor
     * is counted, not one reading per tick; filled only while sendDetailResults is true.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlDetailByConnection;
    private HashMap<String, HashMap<Integer, Integer>> ulDetailByConnection;

    /**
     * Connection key to every raw download sample value received, appended in tick order with no
     * bucketing; filled whatever sendDetailResults says.
     */
    private HashMap<String, List<Double>> dlSampleArrays;
    private HashMap<String, List<Double>> ulSampleArrays;

    private HandlerThread handlerThread;
    private ConnectionMonitor connectionMonitor;
    private Context context;
    /**
     * Copy of the last non-null location passed to start(); reset() does not clear it, and
     * hasData() reports nothing until it is set.
     */
    private Location location = null;
    /**
     * Loaded on the first tick and then kept; while it stays null the load is tried again on each
     * tick.
     */
    private Config config = null;
    /**
     * Re-read from the config on each tick where the setting is reachable; stays at its last value
     * when the setting is missing or reading it fails.
     */
    private boolean sendDetailResults = true;
    /**
     * Subscription of the state chosen on the latest tick; it names the JSON entry that
     * getJsonResult writes.
     */
    private int subscriptionId = 0;
    /**
     * -1 means unset. The first tick after a reset or export sets startTimestamp; export sets
     * finishTimestamp just before writing both.
     */
    private volatile long startTimestamp = -1, finishTimestamp = -1;


    /**
     * Stores the application context rather than the one passed in, and builds the empty maps
     * through reset().
     */
    public ThroughputModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }
    /**
     * Download histograms go in as "DL_<key>" objects mapping bitrate text to count, e.g. {"1200":
     * 2, "800": 1}; detail histograms go under "DetailedSamples" and raw lists under
     * "DetailedSamplesArrays", and empty parts are left out. An existing "subId_<id>" entry is
     * reused, not replaced. The maps keep their data, so a second call writes it again unless
     * reset() runs in between. Because the catch swallows errors, the monitor and timestamps are
     * reset even when writing fails part way.
     */
    @Override
    public synchronized void getJsonResult(JSONObject json, boolean includeLocation, boolean includeTimestamps) {
        if (!hasData()) {
            EDebug.l("ThroughputModule::getJsonResult: INVALID result");
            return;
        }

        // Set only here, so the reported span runs from the first tick to this export.
        finishTimestamp = System.currentTimeMillis();
        try {
            if (!json.has("subId_" + this.subscriptionId)) {
                json.put("subId_" + this.subscriptionId, new JSONObject());
            }

            JSONObject subObj = (JSONObject)json.get("subId_" + this.subscriptionId);
            if (includeTimestamps) {
                subObj.put("StartTimestamp", startTimestamp);
                subObj.put("FinishTimestamp", finishTimestamp);
            }
            if (includeLocation) {
                subObj.put("Location", LocationUtils.toJson(location));
            }

            for (String typeConn : dlBitrateByConnection.keySet()) {
                // The scratch field serves as the loop's current histogram; JSON keys must be
                // strings, so each integer bitrate is turned into text.
                dlBitrateCounts = dlBitrateByConnection.get(typeConn);
                if (!dlBitrateCounts.isEmpty()) {

                    JSONObject typeObj = new JSONObject();
                    for (Integer value : dlBitrateCounts.keySet()) {
                        typeObj.put(String.valueOf(value), dlBitrateCounts.get(value));
                    }
                    if (typeObj.length() > 0) {
                        subObj.put("DL_" + typeConn, typeObj);
                    }
                }
            }

            for (String typeConn : ulBitrateByConnection.keySet()) {
                ulBitrateCounts = ulBitrateByConnection.get(typeConn);
                if (!ulBitrateCounts.isEmpty()) {

                    JSONObject typeObj = new JSONObject();
                    for (Integer value : ulBitrateCounts.keySet()) {
                        typeObj.put(String.valueOf(value), ulBitrateCounts.get(value));
                    }
                    if (typeObj.length() > 0) {
                        subObj.put("UL_" + typeConn, typeObj);
                    }
                }
            }

            // DETAILED RESULTS PER CONNECTION
            JSONObject detailedSamplesObj = new JSONObject();
            for (String typeConn : dlDetailByConnection.keySet()) {
                dlDetailCounts = dlDetailByConnection.get(typeConn);
                if (!dlDetailCounts.isEmpty()) {

                    JSONObject typeObj = new JSONObject();
                    for (Integer value : dlDetailCounts.keySet()) {
                        typeObj.put(String.valueOf(value), dlDetailCounts.get(value));
                    }

                    if (typeObj.length() > 0) {
                        detailedSamplesObj.put("DL_" + typeConn, typeObj);
                    }
                }
            }

            for (String typeConn : ulDetailByConnection.keySet()) {
                ulDetailCounts = ulDetailByConnection.get(typeConn);
                if (!ulDetailCounts.isEmpty()) {

                    JSONObject typeObj = new JSONObject();
                    for (Integer value : ulDetailCounts.keySet()) {
                        typeObj.put(String.valueOf(value), ulDetailCounts.get(value));
                    }

                    if (typeObj.length() > 0) {
                        detailedSamplesObj.put("UL_" + typeConn, typeObj);
                    }
                }
            }

            if (detailedSamplesObj.length() > 0) {
                subObj.put("DetailedSamples", detailedSamplesObj);
            }

            // DETAILED RESULTS ARRAYS
            JSONObject detailedSampleArraysObj = new JSONObject();
            for (String typeConn : dlSampleArrays.keySet()) {
                // Built from the stored list; an empty list adds no key at all.
                JSONArray arrayObj = new JSONArray(dlSampleArrays.get(typeConn));
                if (arrayObj.length() > 0) {
                    detailedSampleArraysObj.put("DL_" + typeConn, arrayObj);
                }
            }

            for (String typeConn : ulSampleArrays.keySet()) {
                JSONArray arrayObj = new JSONArray(ulSampleArrays.get(typeConn));
                if (arrayObj.length() > 0) {
                    detailedSampleArraysObj.put("UL_" + typeConn, arrayObj);
                }
            }

            if (detailedSampleArraysObj.length() > 0) {
                subObj.put("DetailedSamplesArrays", detailedSampleArraysObj);
            }
        }
        catch (Exception e) {
            EDebug.l(e);
        }
        // Clears the monitor's state after each export that got past the hasData() check.
        ConnectionMonitor.getInstance().reset();
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public synchronized boolean hasData() {
        return (!dlBitrateByConnection.isEmpty() || !ulBitrateByConnection.isEmpty()
                || !dlDetailByConnection.isEmpty() || !ulDetailByConnection.isEmpty()
                || !dlSampleArrays.isEmpty() || !ulSampleArrays.isEmpty()) && location != null;
    }

    @Override
    public String getName() {
        return "Throughput";
    }

    @Override
    public synchronized void start(final Location location, final PState... pStates) {
        if (pStates == null) {
            EDebug.l("@ ThroughputModule::start(): pState == null");
            return;
        }
        // An ended thread cannot be started again, so a new one replaces it.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("Throughput");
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
                // The tick holds the module's lock, so getJsonResult and reset never see the maps
                // half filled.
                synchronized (ThroughputModule.this) {
                    try {
                        if (startTimestamp == -1) {
                            startTimestamp = System.currentTimeMillis();
                        }

                        // The monitor is refreshed before the speed-test check, so its figures
                        // advance even on ticks that store nothing.
                        connectionMonitor = ConnectionMonitor.getInstance();
                        connectionMonitor.updateBitrates();
                        connectionMonitor.updateSamples();

                        // The tick stores no readings while this flag is set, though
                        // startTimestamp may already have been set above.
                        if (PassiveMeasurementsService.speedTestRunning) {
                            EDebug.l("! ThroughputModule::IS_ACTIVE_WIFI_SPEED_TEST == true. SKIP DATA ");
                            return;
                        }

                        // Starts from the first state and switches to the one whose subscription
                        // matches the default data subscription; with no default or no match, the
                        // first state is used.
                        PState pState = pStates[0];
                        Integer activeSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                        if (activeSubId != null) {
                            for (PState subState : pStates) {
                                if (subState.subscriptionId == activeSubId) {
                                    pState = subState;
                                    break;
                                }
                            }
                        }

                        // Reached when no state matched and the first element is null.
                        if (pState == null) {
                            EDebug.l("! ThroughputModule::pState == NULL");
                            return;
                        }

                        subscriptionId = pState.subscriptionId;

                        String typeKey = pState.tActiveConnection;
                        // While no active test runs, readings go under a separate key with the suffix
                        // "_NOACTIVE" and are not mixed with the ones taken during active tests.
                        if (!PassiveMeasurementsService.activeTestRunning) {
                            typeKey += "_NOACTIVE";
                        }

                        try {
                            if (config == null) {
                                config = ConfigManager.getInstance(context).getConfig();
                            }
                            if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                                // Only the value 1 turns detail results on; any other value turns
                                // them off.
                                int value = config.getSettings().getPassiveMeasurement().getSendThroughputDetailResults(context);
                                sendDetailResults = value == 1;
                            }
                        }
                        catch (Exception e) {
                            EDebug.l(e);
                        }

                        // Save DL bitrate counts
                        {
                            // The cast drops the fraction, so 1200.9 and 1200.2 both land in
                            // bucket 1200; negative readings are skipped.
                            final int bitrateKbps = (int) connectionMonitor.getDownloadBitrate();
                            if (bitrateKbps >= 0) {
                                if (dlBitrateByConnection.containsKey(typeKey)) {
                                    dlBitrateCounts = dlBitrateByConnection.get(typeKey);
                                } else {
                                    dlBitrateCounts = new HashMap<>();
                                    dlBitrateByConnection.put(typeKey, dlBitrateCounts);
                                }

                                // The first sighting of a bitrate starts its count at 1 and later
                                // ones add 1; ticks reading 1200, 1200 and 800 give {1200: 2, 800:
                                // 1}.
                                if (!dlBitrateCounts.containsKey(bitrateKbps)) {
                                    dlBitrateCounts.put(bitrateKbps, 1);
                                } else {
                                    dlBitrateCounts.put(bitrateKbps, dlBitrateCounts.get(bitrateKbps) + 1);
                                }
                            }
                        }

                        // Save UL bitrate counts
                        {
                            final int bitrateKbps = (int) connectionMonitor.getUploadBitrate();
                            if (bitrateKbps >= 0) {
                                if (ulBitrateByConnection.containsKey(typeKey)) {
                                    ulBitrateCounts = ulBitrateByConnection.get(typeKey);
                                } else {
                                    ulBitrateCounts = new HashMap<>();
                                    ulBitrateByConnection.put(typeKey, ulBitrateCounts);
                                }

                                if (!ulBitrateCounts.containsKey(bitrateKbps)) {
                                    ulBitrateCounts.put(bitrateKbps, 1);
                                } else {
                                    ulBitrateCounts.put(bitrateKbps, ulBitrateCounts.get(bitrateKbps) + 1);
                                }
                            }
                        }

                        // Save detailed samples
                        {

                            if (sendDetailResults) {
                                // Each sample in the returned collection is bucketed on its own,
                                // so one tick can add many counts.
                                for (Double value : connectionMonitor.getDownloadSamples()) {
                                    int bitrateKbps = value.intValue();
                                    // Save DL bitrate counts
                                    {
                                        if (bitrateKbps >= 0) {
                                            if (dlDetailByConnection.containsKey(typeKey)) {
                                                dlDetailCounts = dlDetailByConnection.get(typeKey);
                                            } else {
                                                dlDetailCounts = new HashMap<>();
                                                dlDetailByConnection.put(typeKey, dlDetailCounts);
                                            }

                                            if (!dlDetailCounts.containsKey(bitrateKbps)) {
                                                dlDetailCounts.put(bitrateKbps, 1);
                                            } else {
                                                dlDetailCounts.put(bitrateKbps, dlDetailCounts.get(bitrateKbps) + 1);
                                            }
                                        }
                                    }
                                }

                                for (Double value : connectionMonitor.getUploadSamples()) {
                                    int bitrateKbps = value.intValue();
                                    // Save UL bitrate counts
                                    {
                                        if (bitrateKbps >= 0) {
                                            if (ulDetailByConnection.containsKey(typeKey)) {
                                                ulDetailCounts = ulDetailByConnection.get(typeKey);
                                            } else {
                                                ulDetailCounts = new HashMap<>();
                                                ulDetailByConnection.put(typeKey, ulDetailCounts);
                                            }

                                            if (!ulDetailCounts.containsKey(bitrateKbps)) {
                                                ulDetailCounts.put(bitrateKbps, 1);
                                            } else {
                                                ulDetailCounts.put(bitrateKbps, ulDetailCounts.get(bitrateKbps) + 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With details off, the sample getters are still called on every
                                // tick and their results are dropped.
                                connectionMonitor.getDownloadSamples();
                                connectionMonitor.getUploadSamples();
                            }

                        // Raw lists are taken and appended on every tick, whatever
                        // sendDetailResults says.
                        List<Double> dlSampleArray = connectionMonitor.getDownloadSampleArray();
                        List<Double> ulSampleArray = connectionMonitor.getUploadSampleArray();

                        // Save DL sample array
                        {
                            // Creates the list on first use of this key, or when a null was stored
                            // for it.
                            if (!dlSampleArrays.containsKey(typeKey) || dlSampleArrays.get(typeKey) == null) {
                                dlSampleArrays.put(typeKey, new ArrayList<Double>());
                            }
                            dlSampleArrays.get(typeKey).addAll(dlSampleArray);
                        }

                        // Save UL sample array
                        {
                            if (!ulSampleArrays.containsKey(typeKey) || ulSampleArrays.get(typeKey) == null) {
                                ulSampleArrays.put(typeKey, new ArrayList<Double>());
                            }
                            ulSampleArrays.get(typeKey).addAll(ulSampleArray);
                        }

                        }
                    }
                    catch (Exception e) {
                        // A failure anywhere in the tick ends only that tick; data added earlier
                        // in the same tick stays in the maps.
                        EDebug.l(e);
                    }
                }
            }
        });
    }

    /**
     * Ends collection: the worker thread quits, and the shared ConnectionMonitor is reset and
     * released.
     */
    @Override
    public synchronized void stop() {
        if (handlerThread != null) {
            // quit() drops ticks that were posted but have not run yet. Collected data is kept
            // until reset(). The quitting thread is forgotten, so a later start() posts to a new
            // one.
            handlerThread.quit();
            handlerThread = null;
        }
        ConnectionMonitor.getInstance().reset();
        ConnectionMonitor.getInstance().release();
    }

    /**
     * Replaces every map with a new empty one and clears the subscription and timestamps;
     * location, config and sendDetailResults are kept.
     */
    @Override
    public synchronized void reset() {
        dlBitrateCounts = new HashMap<>();
        ulBitrateCounts = new HashMap<>();
        dlBitrateByConnection = new HashMap<>();
        ulBitrateByConnection = new HashMap<>();

        dlDetailCounts = new HashMap<>();
        ulDetailCounts = new HashMap<>();
        dlDetailByConnection = new HashMap<>();
        ulDetailByConnection = new HashMap<>();
        subscriptionId = 0;

        dlSampleArrays = new HashMap<>();
        ulSampleArrays = new HashMap<>();

        startTimestamp = -1;
        finishTimestamp = -1;
    }

}
