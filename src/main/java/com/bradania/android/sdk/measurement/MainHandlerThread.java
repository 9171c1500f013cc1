/*
 * Order matters: setContext must come before start(), because onLooperPrepared builds the three
 * modules with that context. requestStart, requestStop and requestSave use the handler, so they
 * need isHandlerReady() to be true. Ticks and saves both run on this thread's looper, so modules,
 * states and previousStates are touched by this thread alone. The setters write volatile fields
 * that a tick or save reads later. Each tick schedules the next one 1000 ms after its own work
 * ends, so the period is one second plus the work.
 */
package com.bradania.android.sdk.measurement;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.measurement.tasks.NeighborVisibilityModule;
import com.bradania.android.sdk.measurement.tasks.ThroughputModule;
import com.bradania.android.sdk.measurement.tasks.TimerModule;
import com.bradania.android.sdk.probe.ProbeCommandsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The passive service's worker: while started it ticks once a second, takes a new snapshot of
 * every SIM and hands copies to the measurement modules. A save collects what the modules have
 * into one JSON and sends it to the LogC collector. After quit() the next getInstance() gives a
 * fresh worker.
 */
public class MainHandlerThread extends HandlerThread {

    private static final long TICK_MS = 1000;
    private static MainHandlerThread instance;

    private volatile Handler handler;
    private Context context;
    private volatile Location location;
    private volatile String uniqueId, customerTag, customerId;
    private final List<MeasurementModule> modules = new ArrayList<>();
    /**
     * The live per-SIM states, updated in place on every tick. previousStates holds the objects
     * the last tick handed to the modules, for the change check.
     */
    private List<PState> states;
    private List<PState> previousStates;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                // Built on the first tick rather than in the constructor, so it uses the context
                // set later. After that the SIM list is not fetched again for the life of this
                // worker.
                if (states == null) {
                    states = PState.getPStatePerSIMList(context);
                }
                PState[] snapshot = new PState[states.size()];
                for (int i = 0; i < states.size(); i++) {
                    states.get(i).generateNewState(context);
                    // A new PState is made from the live one for the modules and the comparison,
                    // while the live object is regenerated again on the next tick.
                    snapshot[i] = new PState(states.get(i));
                    // Only positions that already existed on the last tick are compared, and the
                    // first tick compares nothing.
                    if (previousStates != null && i < previousStates.size()) {
                        PState.isChanged(context, previousStates.get(i), snapshot[i]);
                    }
                }
                previousStates = Arrays.asList(snapshot);
                for (MeasurementModule module : modules) {
                    module.start(location, snapshot);
                }
            } catch (Exception e) {
                // A failure skips the rest of this tick's work only. The rescheduling below still
                // runs, so one bad tick does not end the loop.
                EDebug.l(e);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    private MainHandlerThread() {
        super("SDK_MainHandlerThread");
    }

    public static synchronized MainHandlerThread getInstance() {
        if (instance == null) {
            // A Thread can be started only once, which is why quit() clears this slot and the next
            // call builds a new worker.
            instance = new MainHandlerThread();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onLooperPrepared() {
        // The list order is the order in which a save asks the modules and names them in the JSON.
        modules.add(new TimerModule(context));
        modules.add(new ThroughputModule(context));
        modules.add(new NeighborVisibilityModule(context));
        // The handler is assigned last and is volatile, so once isHandlerReady() reports true the
        // modules list is complete as well.
        handler = new Handler(getLooper());
    }

    public boolean isHandlerReady() {
        return handler != null;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCustomerTag(String customerTag) {
        this.customerTag = customerTag;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /** Starts ticking; a start while ticking keeps one tick going. */
    public void requestStart() {
        // Removing first stops a repeated start from queueing a second self-rescheduling tick,
        // which would double the rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** Stops ticking: code 1 when there is no valid location, 2 before a restart on a new fix. */
    public void requestStop(int code) {
        EDebug.l("MainHandlerThread::requestStop: " + code);
        // Only future ticks are cancelled. The data the modules collected stays, so a later
        // requestSave still sends it.
        handler.removeCallbacks(tick);
    }

    /** Sends what the modules collected, then starts their collection anew. */
    public void requestSave() {
        // Posted to the worker's own looper, so the save runs between two ticks and never during
        // one.
        handler.post(() -> {
            try {
                JSONObject json = new JSONObject();
                JSONArray names = new JSONArray();
                for (MeasurementModule module : modules) {
                    if (module.hasData()) {
                        // Every module writes into the same JSON object, with location and
                        // timestamps included.
                        module.getJsonResult(json, true, true);
                        names.put(module.getName());
                    }
                }
                // When no module has data, nothing is sent and nothing is reset.
                if (names.length() == 0) {
                    EDebug.l("MainHandlerThread::requestSave: no data");
                    return;
                }
                json.put("Modules", names);
                // org.json's put with a null value removes the key, so an id that is still null at
                // save time is left out.
                json.put("UniqueID", uniqueId);
                json.put("CustomerTag", customerTag);
                json.put("CustomerID", customerId);
                json.put("Timestamp", System.currentTimeMillis());
                ProbeCommandsManager.sendToLogC(context, json);
                // Reset happens only after the send call returns. If the send throws, the catch
                // skips the reset and the same data goes out with the next save.
                for (MeasurementModule module : modules) {
                    module.reset();
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        });
    }

    @Override
    public boolean quit() {
        // The same lock as the static synchronized getInstance, so clearing the slot and creating
        // a new worker cannot interleave.
        synchronized (MainHandlerThread.class) {
            // Only this worker's own slot is cleared, so quitting an older worker cannot drop a
            // newer one.
            if (instance == this) {
                instance = null;
            }
        }
        for (MeasurementModule module : modules) {
            module.stop();
        }
        // quitSafely still runs the messages already due, such as a posted save, and drops the
        // delayed next tick.
        return quitSafely();
    }
}
