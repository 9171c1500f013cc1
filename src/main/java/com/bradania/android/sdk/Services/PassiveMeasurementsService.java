/*
 * Runs passive network measurement in the background as a bound Android service. Startup checks
 * settings and permissions on its own thread and loads passive measurement config into static
 * fields; only if every check passes does it register broadcast receivers, start an observer
 * thread, the shared worker and passive location updates. Each location that arrives is handed to
 * the worker, which is restarted, and a timeout thread is armed to feed a fresh location or stop
 * the worker. Once a minute the observer checks the session end time and sends a tick to bound
 * clients; when time runs out it saves and tears down. Teardown can be reached from several
 * threads and callbacks, so two flags make finishService and onDestroy run once each.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.SimpleLocation;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.measurement.CollectingTimeTracker;
import com.bradania.android.sdk.measurement.MainHandlerThread;
import com.bradania.android.sdk.positioning.CrashHandler;
import com.bradania.android.sdk.positioning.StatsCollector;
import com.bradania.android.sdk.location.LocationResultListener;
import com.bradania.android.sdk.location.LocationHelper;
import com.bradania.android.sdk.location.LocationHelperFactory;
import com.bradania.android.sdk.settings.AppSettings;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.CounterTracker;
import com.bradania.android.sdk.utils.LocationProvider;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class PassiveMeasurementsService extends Service {
    /**
     * Ping settings are filled from config in initService; each default stays when the config
     * leaves that value null.
     */
    public static boolean pingEnabled = false;
    /**
     * Battery level drop per hour since startup, recomputed on each location that shows a positive
     * drop.
     */
    public static Double dataRate = 0.0;
    public static String pingHost = null;
    public static Long pingTimeout = 60L;
    public static Integer pingCount = 10;

    /**
     * Set and cleared by the active tests receiver on broadcast actions; volatile so other threads
     * see the latest value.
     */
    public static volatile boolean activeTestRunning = false;
    /**
     * Set and cleared by the state receiver on the WST_STARTED and WST_FINISHED states.
     */
    public static volatile boolean speedTestRunning = false;
    /**
     * Static and only filled from config while null, so a later instance in the same process keeps
     * the end times already set, unless message 6 changes them.
     */
    private static Long serviceEndTime = null;
    private static Long chargingServiceEndTime = null;
    private static Long activeLocationTime = null;
    /**
     * When true, a null location or a location timeout with no stored location stops the worker
     * with requestStop(1).
     */
    public static boolean locationRequired = true;

    /**
     * Static list of reply messengers of bound clients; the copy-on-write list lets the observer
     * thread walk it while the handler adds or removes entries.
     */
    static List<Messenger> clients = new CopyOnWriteArrayList<>();
    public static int startBatteryLevel = 0;


    private Timer locationTimer;

    /**
     * Base for the battery rate in the location listener and for the end time set by message 6.
     */
    long startTime;
    /**
     * Milliseconds a location stays valid before startLocationTimeout looks for another; 10 s
     * unless config overrides it.
     */
    private long validLocationTime = 10 * 1000;

    /**
     * Created while the service is constructed, so MessageHandler uses the looper of the thread
     * that instantiates the service.
     */
    Messenger messenger = new Messenger(new MessageHandler());

    Thread observerThread = null;
    Thread locationThread = null;
    Thread counterThread = null;
    MainHandlerThread worker = null;
    LocationHelper locationUpdates = null;
    LocationResultListener locationListener = null;
    /**
     * Stays false if startPassiveLocationUpdates throws before it completes; the observer thread
     * then retries it each minute.
     */
    boolean locationUpdatesStarted = false;

    BroadcastReceiver activeTestsReceiver = null;
    BroadcastReceiver stateReceiver = null;


    Location lastLocation = null;

    /**
     * Incremented on each observer pass and sent to clients as arg1 of message 3.
     */
    int counter = 0;

    /**
     * Guards finishService so its teardown runs once even when several threads call it.
     */
    private boolean finished = false;
    /**
     * Guards onDestroy, which finishService calls and the system may also call.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        startTime = System.currentTimeMillis();

        // Baseline for the battery drop used to compute dataRate.
        startBatteryLevel = NetworkUtils.getBatteryLevel(getApplicationContext());

        // Replaces the default uncaught exception handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));


        EDebug.initWritableLogs(getApplicationContext());
        // Stopped in onDestroy under the same key.
        StatsCollector.getInstance().startTimer("F_PM_TOTAL_ACTIVE_TIME");
        EDebug.l("PassiveMeasurementsService : Start");

        initService();
    }

    private void initService() {
        // The checks run off the main thread. Each failed check finishes the service and returns
        // before any receiver, worker or listener exists, so finishService has to cope with those
        // being null.
        new Thread(() -> {
            // Exceptions from the checks or config loading are only logged; execution then falls
            // through to the fallback end times and the rest of startup.
            try {

                //check input params
                if (!AppSettings.getInstance(getApplicationContext()).isPassiveWorkerAllowed()) {
                    EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");
                    finishService();
                    return;
                }

                if (AppSettings.getInstance(getApplicationContext()).isTestsWithWifiOnly()) {
                    if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
                        EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");
                        finishService();
                        return;
                    }
                }

                if (!ConfigManager.getInstance(getApplicationContext()).isBackgroundNetworkTesting()) {
                    EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");
                    finishService();
                    return;
                }

                if (!LocationUtils.isLocationPermissionGranted(getApplicationContext())) {
                    EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");
                    finishService();
                    return;
                }

                Config config = ConfigLoader.loadConfig(getApplicationContext(), null);
                if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {

                    // Used as the Timer period in startLocationTimer; a null or non-positive value
                    // means no timer.
                    activeLocationTime = config.getSettings().getPassiveMeasurement().getActiveLocationTime(getApplicationContext());

                    if (serviceEndTime == null) {
                        // The config value is in seconds; for example 540 gives an end time 540000
                        // ms after now.
                        serviceEndTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(getApplicationContext()) * 1000L);
                    }

                    if (chargingServiceEndTime == null) {
                        chargingServiceEndTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(getApplicationContext()) * 1000L);
                    }


                    validLocationTime = config.getSettings().getPassiveMeasurement().getMaxValidLocationTime(getApplicationContext()) * 1000L;

                    if (config.getSettings().getPassiveMeasurement().isEnablePingModule != null)
                        pingEnabled = config.getSettings().getPassiveMeasurement().isEnablePingModule;

                    if (config.getSettings().getPassiveMeasurement().pingCount != null)
                        pingCount = config.getSettings().getPassiveMeasurement().pingCount;

                    if (config.getSettings().getPassiveMeasurement().pingHost != null)
                        pingHost = config.getSettings().getPassiveMeasurement().pingHost;

                    // The config value is multiplied by 1000, so a config of 30 stores 30000.
                    if (config.getSettings().getPassiveMeasurement().pingTimeout != null)
                        pingTimeout = config.getSettings().getPassiveMeasurement().pingTimeout * 1000L;

                }
            } catch (Exception e) {
                EDebug.l(e);
            }


            // Fallback of 9 minutes, 540000 ms, when config was missing, incomplete or threw.
            if (serviceEndTime == null) {
                serviceEndTime = System.currentTimeMillis() + (9 * 60 * 1000L);
            }

            if (chargingServiceEndTime == null) {
                chargingServiceEndTime = System.currentTimeMillis() + (9 * 60 * 1000L);
            }


            // Announces the start on the SDK state broadcast.
            Bundle output = new Bundle();
            output.putString("state", "PMS_STARTED");
            NetworkUtils.sendStateBroadcast(getApplicationContext(), output);

            CounterTracker.getInstance().record(getApplicationContext(), CounterTracker.Event.PASSIVE_SERVICE_START);


            // Receivers go up first so test and location-required changes are caught before the
            // worker runs.
            registerActiveTestsReceiver();
            createStateReceiver();
            logLocationPermissions();

            // The observer checks the end time at once, before its first one-minute sleep, so a
            // session that is already over ends here.
            startObserverThread();

            // Must come before startPassiveLocationUpdates: the location listener calls worker
            // methods, and startWorker blocks until the worker handler is ready.
            startWorker();
            startPassiveLocationUpdates();


            // Active location fetches only run when config sets a positive activeLocationTime.
            if (activeLocationTime != null && activeLocationTime > 0) {
                startLocationTimer();
            }


        }).start();
    }


    /**
     * Schedules a fetch right away and then every activeLocationTime ms; each tick spawns its own
     * thread so a slow getLocation does not hold up the Timer thread.
     */
    private void startLocationTimer() {
        // Cancels any earlier timer so only one schedule runs.
        cancelLocationTimer();

        locationTimer = new Timer();

        locationTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        new Thread(() -> {
                            long timeout = ConfigManager.getInstance(getApplicationContext()).getLocationTimeout();
                            long maxAge = ConfigManager.getInstance(getApplicationContext()).getLocationMaxAgeMs();
                            int minSamples = ConfigManager.getInstance(getApplicationContext()).getLocationMinSamples();
                            int maxSamples = ConfigManager.getInstance(getApplicationContext()).getLocationMaxSamples();

                            // A non-null result goes through the same listener as passive updates,
                            // so it updates the worker and re-arms the timeout too.
                            Location location = LocationProvider.getInstance(getApplicationContext()).getLocation(timeout, minSamples, maxSamples, maxAge);

                            if (location != null) {
                                locationListener.onLocation(location);
                            }

                        }).start();
                    }
                },
                0,
                activeLocationTime
        );
    }

    /**
     * Safe to call repeatedly: the field is nulled after cancel and any exception is swallowed.
     */
    private void cancelLocationTimer() {
        try {
            if (locationTimer != null) {
                locationTimer.cancel();
                locationTimer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tracks whether a speed test is running from state broadcasts; states other than the two
     * below leave the flag unchanged.
     */
    private void createStateReceiver() {
        stateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state", null) != null) {
                        String state = intent.getExtras().getString("state", "");

                        if (state.contentEquals("WST_STARTED")) {
                            speedTestRunning = true;
                        } else if (state.contentEquals("WST_FINISHED")) {
                            speedTestRunning = false;
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

        };

        IntentFilter intentFilter = new IntentFilter(NetworkUtils.STATE_ACTION);
        // The exported flag form of registerReceiver is used from Android O onward, the
        // two-argument form before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, intentFilter);
        }
    }

    //Active test events
    private void registerActiveTestsReceiver() {
        // Handles three actions: the two active test actions toggle activeTestRunning, and
        // LOCATION_REQUIRED_ACTION sets locationRequired from the isLocation extra, true when the
        // extra is missing.
        activeTestsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                EDebug.l("! listenActiveTestsChanges()");

                if (intent != null && intent.getAction() != null) {
                    Bundle data = intent.getExtras();
                    EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());

                    if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                        activeTestRunning = true;

                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                        activeTestRunning = false;

                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION")) {
                        if (data != null) {
                            locationRequired = data.getBoolean("isLocation", true);
                            // Before the listener exists, only locationRequired is taken.
                            if (locationListener == null) {
                                return;
                            }
                            if (locationRequired) {
                                // A null location with locationRequired true makes the listener
                                // stop the worker with requestStop(1).
                                locationListener.onLocation((Location) null);
                            } else {
                                EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                                // An empty Location with provider "DEBUG" takes the normal
                                // non-null path: it is given to the worker, the worker is
                                // restarted and the timeout is armed.
                                Location location = new Location("DEBUG");
                                locationListener.onLocation(location);
                            }
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(activeTestsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(activeTestsReceiver, intentFilter);
        }
    }

    /**
     * Only logs; the stored last location is looked up only when permission is missing or location
     * is off, and the last log line means no location source is available.
     */
    private void logLocationPermissions() {
        boolean isLocationAllowed = LocationUtils.isLocationPermissionGranted(getApplicationContext());
        boolean isLocationON = LocationUtils.isLocationEnabled(getApplicationContext());
        boolean isLocationDB = false;

        if (!isLocationAllowed || !isLocationON) {
            Location location = LocationProvider.getInstance(getApplicationContext()).getLastLocation();
            if (location != null)
                isLocationDB = true;
        }

        if (!isLocationAllowed) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");
        }

        if (!isLocationON) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");
        }

        if (isLocationDB) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");
        }

        if ((!isLocationAllowed || !isLocationON) && !isLocationDB) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
        }
    }


    // location updates
    private void startPassiveLocationUpdates() {
        EDebug.l("@ PassiveMeasurementsService: Start passive location updates");
        // Creates the helper by the type string and registers the listener below with a 10000 ms
        // interval.
        locationUpdates = LocationHelperFactory.createByType(getApplicationContext(), "SC_PASSIVE");

        locationListener = new LocationResultListener() {
            @Override
            public void onLocation(Location location) {
                // Non-null locations are broadcast as PMS_NL, update dataRate, go to the worker
                // and re-arm the timeout; null ones only matter when locationRequired is set.
                if (location != null) {
                    EDebug.l("@ PassiveMeasurementsService: Passive location received with accuracy: " + location.getAccuracy());

                    lastLocation = location;


                    Bundle output = new Bundle();
                    output.putString("state", "PMS_NL");
                    NetworkUtils.sendStateBroadcast(getApplicationContext(), output);


                    int endBatteryLevel = NetworkUtils.getBatteryLevel(getApplicationContext());
                    // Positive means the battery level dropped since startup; zero or a rise
                    // leaves dataRate at its previous value.
                    int batteryUsageInPM = startBatteryLevel - endBatteryLevel;

                    if (batteryUsageInPM > 0) {
                        long endTime = System.currentTimeMillis();
                        double timeInPMmillis = endTime - startTime;
                        // For example, start 80, now 78, after 1800000 ms: 0.5 h, so dataRate = 2
                        // / 0.5 = 4.0.
                        double timeInPMHours = timeInPMmillis / 1000.0 / 60.0 / 60.0;

                        dataRate = batteryUsageInPM / timeInPMHours;
                    }


                    // The location is set before the stop and start pair so the restarted worker
                    // runs with it.
                    worker.setLocation(location);

                    worker.requestStop(2);
                    worker.requestStart();


                    // Restarts the validity countdown from this location.
                    startLocationTimeout();

                } else if (locationRequired) {
                    worker.requestStop(1);
                }
            }

            @Override
            public void onFailed(String message) {
                EDebug.l("@ PassiveMeasurementsService::startPassiveLocationUpdates():onFailed: " + message);
            }
        };


        locationUpdates.requestPeriodicLocation(10000L, locationListener);
        locationUpdatesStarted = true;
    }

    /**
     * Synchronized because it is reached from the listener on the timer threads, the handler,
     * receivers and the timeout thread itself. Interrupting the previous thread ends its sleep
     * with an InterruptedException that is ignored, so only the newest countdown acts. After
     * validLocationTime ms, for example 10000, it takes the provider's last location and feeds the
     * listener, which re-arms the countdown; with no stored location and locationRequired true it
     * stops the worker.
     */
    private synchronized void startLocationTimeout() {
        if (locationThread != null) {
            locationThread.interrupt();
        }

        locationThread = new Thread(() -> {
            try {
                Thread.sleep(validLocationTime);

                Location location = LocationProvider.getInstance(getApplicationContext()).getLastLocation();
                if (location != null && locationListener != null) {
                    locationListener.onLocation(location);

                } else if (locationRequired) {
                    worker.requestStop(1);
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                EDebug.l(e);
            }
        });

        try {
            locationThread.start();
        } catch (Exception e) {
            EDebug.l(e);

            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
        }
    }

    /**
     * Uses the shared MainHandlerThread instance and polls every 10 ms until its handler is ready;
     * this runs on the init thread, not the main thread. If start throws, the wait is skipped and
     * the error logged.
     */
    private void startWorker() {
        worker = MainHandlerThread.getInstance();
        worker.setContext(getApplicationContext());

        try {
            worker.start();

            while (!worker.isHandlerReady()) {
                Thread.sleep(10);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Picks the charging end time when isCharging returns true and the normal end time otherwise,
     * including when it returns null. For example, charging with chargingServiceEndTime 20 minutes
     * after start gives false at 15 minutes. The CollectingTimeTracker flag forces true and
     * records a counter event on every call that sees it. An exception is logged and leaves the
     * result as computed so far.
     */
    private boolean isCollectionTimeReached() {
        boolean isTimeout = false;

        try {
            Boolean isCharging = NetworkUtils.isCharging(getApplicationContext());
            if (isCharging != null && isCharging) {
                if (System.currentTimeMillis() > chargingServiceEndTime)
                    isTimeout = true;
            } else {
                if (System.currentTimeMillis() > serviceEndTime)
                    isTimeout = true;
            }

            if (CollectingTimeTracker.getInstance().getState(getApplicationContext()).reachMaxCollectionTime) {
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");
                CounterTracker.getInstance().record(getApplicationContext(), CounterTracker.Event.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME);
                isTimeout = true;
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return isTimeout;
    }


    //Observer Trhead------------------------------------------------------------------------------
    private void startObserverThread() {
        // Each pass checks the end time before and after a one-minute sleep and retries location
        // updates if they never started. Interrupting the thread during sleep makes sleep throw,
        // which ends the loop; stopThreads relies on this.
        observerThread = new Thread(() -> {
            while (!Thread.interrupted()) {

                counter++;
                EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " + clients.size() + " counter: " + counter);

                if (isCollectionTimeReached()) {
                    killServiceOnTimeout();
                    return;
                }

                try {
                    Thread.sleep(60 * 1000L);
                } catch (Exception e) {
                    EDebug.l(e);
                    return;
                }

                try {
                    if (isCollectionTimeReached()) {
                        killServiceOnTimeout();
                        return;
                    }

                    if (!locationUpdatesStarted) {
                        startPassiveLocationUpdates();
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }

                // Notify clients; drop those whose messenger is no longer reachable
                for (int i = clients.size() - 1; i >= 0; i--) {
                    try {
                        clients.get(i).send(Message.obtain(null, 3, counter, 0));
                    } catch (RemoteException ex) {
                        clients.remove(i);
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            }
        });


        observerThread.start();
    }


    /**
     * Called from the observer thread, so the 3 s sleep and the teardown run there.
     */
    private void killServiceOnTimeout() {
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");


        try {
            if (worker != null) {
                worker.requestSave();
                // Gives the worker 3 s to act on the save request before finishService quits it.
                Thread.sleep(3 * 1000L);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        finishService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger, handled by MessageHandler.
        return messenger.getBinder();
    }


    /**
     * Message codes: 1 register, 2 unregister, 4 status, 5 force save, 6 change living time; the
     * service sends 3 to clients itself.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    try {
                        // msg.obj must be a Bundle; anything else throws and is logged here, but
                        // the replyTo below is still registered because it sits in its own try.
                        String customerTag = ((Bundle) msg.obj).getString("customerTag");
                        String customerID = ((Bundle) msg.obj).getString("customerID");
                        String uniqueID = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                        if (worker != null) {
                            worker.setUniqueId(uniqueID);
                            worker.setCustomerTag(customerTag);
                            worker.setCustomerId(customerID);
                        }


                        if (locationStr != null && !locationStr.isEmpty()) {
                            Location location = null;
                            try {
                                Gson gson = new Gson();
                                // The JSON must match SimpleLocation; a parse failure leaves
                                // location null and nothing is sent to the listener.
                                SimpleLocation simpleLocation = gson.fromJson(locationStr, SimpleLocation.class);
                                location = simpleLocation.generateLocation();
                            } catch (Exception e) {
                                EDebug.l(e);
                            }

                            if (location != null) {
                                if (locationListener != null) {
                                    locationListener.onLocation(location);
                                    EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");

                                } else {
                                    // Before startPassiveLocationUpdates has created the listener,
                                    // a passed location is dropped.
                                    EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                                }
                            }
                        }

                    } catch (Exception e) {
                        EDebug.l(e);
                    }


                    try {
                        if (msg.replyTo != null) {
                            clients.add(msg.replyTo);
                        }

                        for (Messenger m : clients) {
                            EDebug.l(m.toString());
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }


                    break;

                case 2: // unregister client
                    // Removes the first matching messenger, if any.
                    clients.remove(msg.replyTo);
                    break;

                case 5: // force save data
                    EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");

                    if (worker != null) {
                        worker.requestSave();
                    }
                    break;


                case 6: // change service living time
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");
                    long newServiceLivingTime = ((Bundle) msg.obj).getLong("serviceLivingTime");
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + newServiceLivingTime);

                    if (newServiceLivingTime > 0) {
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " + String.valueOf(serviceEndTime) + " | " + String.valueOf(chargingServiceEndTime));
                        // Counted from startTime, not from now, and both end times get the same
                        // value; for example 1200000 ends the session 20 minutes after start
                        // whether charging or not. Values of zero or less are ignored.
                        serviceEndTime = startTime + newServiceLivingTime;
                        chargingServiceEndTime = startTime + newServiceLivingTime;
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " + String.valueOf(serviceEndTime) + " | " + String.valueOf(chargingServiceEndTime));
                    }
                    break;

                case 4: // service status request, answered with running status
                    try {
                        // Replies with message 4 and both args set to 1; a missing replyTo throws
                        // and is logged.
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }

    private void quitWorker() {
        if (worker != null) {
            worker.quit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Removing the app task ends the service.
        finishService();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");
        // Low memory ends the service.
        finishService();
    }


    @Override
    public void onDestroy() {
        // Runs once, whether finishService calls it or the system destroys the service; a system
        // destroy first tears the service down.
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        finishService();

        // Stops the timer started in onCreate.
        StatsCollector.getInstance().stopTimer(getApplicationContext(), "F_PM_TOTAL_ACTIVE_TIME");

        try {
            CounterTracker.getInstance().record(getApplicationContext(), CounterTracker.Event.PASSIVE_SERVICE_ON_DESTROY);
        } catch (Exception e) {
            EDebug.l(e);
        }

        super.onDestroy();
    }

    /**
     * Tears down in order: location timer, location updates, worker, threads, receivers, clients,
     * then stopSelf and onDestroy. Any field can still be null when a startup check ended the
     * service early, so each step checks or catches.
     */
    private void finishService() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        cancelLocationTimer();

        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");

            if (locationUpdates != null) {
                locationUpdates.stopLocationUpdates();
            }

            //shoutdown worker thread
            quitWorker();

            //kill all threads
            stopThreads();

            //unregister receivers
            try {
                if (activeTestsReceiver != null)
                    unregisterReceiver(activeTestsReceiver);
            } catch (Exception e) {
                EDebug.l(e);
            }

            try {
                if (stateReceiver != null)
                    unregisterReceiver(stateReceiver);
            } catch (Exception e) {
            }

            // The list is static, so this clears the registrations for every instance in the
            // process.
            clients.clear();

        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            stopSelf();
            // Called directly so the stats timer and counter event in onDestroy are recorded at
            // once; the destroyed flag stops a second run when the system calls it again.
            onDestroy();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }


    /**
     * Interrupts and drops each thread reference; an interrupt ends the observer's sleep and
     * cancels a pending location timeout.
     */
    private void stopThreads() {
        if (locationUpdates != null) {
            locationUpdates.stopLocationUpdates();
        }


        if (counterThread != null) {
            counterThread.interrupt();
            counterThread = null;
        }

        if (observerThread != null) {
            observerThread.interrupt();
            observerThread = null;
        }

        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }
}
