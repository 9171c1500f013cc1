/*
 * Runs one network speed test on a worker thread. It fetches the server list, picks or completes
 * the target server, measures ping and jitter, then runs a download phase and an upload phase
 * whose pools of transfer threads grow with the measured speed, and finally builds a
 * SpeedTestResult. Each stage posts a code through sendMessage to a main-looper Handler, so
 * dispatchMessage calls the SpeedTestListener on the main thread. During the transfer phases,
 * helper threads sample Wi‑Fi link speed and RSSI, ping the gateway, poll cell info and record
 * phone state into shared instance lists and maps, while UPnP router byte counters taken before
 * and after each phase give a cross-traffic estimate. startTest must be called first, because it
 * sets the context, handler and telephony fields that run() uses; when enabled, the result is then
 * posted as JSON to a log server, or stored as a database backup row when the post does not return
 * 200.
 */
package com.bradania.android.sdk.core.speedtest;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.PacketLossResult;
import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.Models.SpeedTestSamples;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.CellCoverageInfo;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.settings.AppSettings;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.CounterTracker;
import com.bradania.android.sdk.utils.LocationProvider;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.LogCDeviceInfoWriter;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.bradania.android.sdk.utils.PingProbe;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.measurement.SubscriptionHelper;
import com.bradania.android.sdk.measurement.tasks.CellInfoCollector;
import com.bradania.android.sdk.positioning.GdprHelper;
import com.bradania.android.sdk.positioning.PositionDetector;
import com.bradania.android.sdk.positioning.UpnpStats;
import com.bradania.android.sdk.probe.CommandHandlers;
import com.bradania.android.sdk.probe.ProbeCommandsManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SpeedTestRunner implements Runnable {
    /**
     * Static, so every instance shares the latest finished result. run() assigns it just before
     * posting TEST_FINISHED, and the sending thread reads it from there.
     */
    public static SpeedTestResult lastResult = null;
    /**
     * Static and shared across tests. run() reuses the existing instance while its init is still
     * pending or while it is running, and creates and starts a new one otherwise; startUpnpStats
     * later swaps its callback for each counter read.
     */
    public static UpnpStats upnpStats = null;
    private SpeedTestListener listener;
    private Context context;
    private SpeedTestOptions options = new SpeedTestOptions();
    private Thread thread;
    private TelephonyManager telephonyManager;
    /**
     * Default data subscription id, captured in startTest. At the end of run() it selects which
     * per-SIM PState feeds the coverage fields and the connection type.
     */
    private Integer defaultSubId;
    /**
     * Helper threads for the transfer phases. wifiThread and pingThread are only created while
     * Wi‑Fi is connected, so every stop method checks for null before interrupting.
     */
    private Thread wifiThread, pingThread, cellThread, phoneStateThread;
    private Handler handler;
    /**
     * Created on phoneStateThread inside its own Looper, so its callbacks run on that thread.
     * stopPhoneStateListener unregisters it and sets it to null.
     */
    PhoneStateListener phoneStateListener;
    /**
     * Appended by the Wi‑Fi and gateway-ping threads about once per second. run() recreates them
     * for each test, so a result only holds that test's samples.
     */
    private ArrayList<Double> linkSpeedSamples, pingToRouterSamples;
    private ArrayList<Integer> rssiSamples, downloadThreadSamples, uploadThreadSamples;
    /**
     * Filled every second by CellInfoCollector on cellThread. A clone is handed to the sending
     * thread, so later polling cannot change what is serialized.
     */
    private SparseIntArray cellDominance;
    /**
     * Keyed by System.currentTimeMillis() and holding toString() of a ServiceState or
     * SignalStrength. An entry is added only when the text hash differs from the last one
     * recorded, and writers and readers synchronize on the map object itself.
     */
    private HashMap<Long, String> serviceStateMap, signalStrengthMap;
    private Server server;
    private List<Float> preTestPingSamples;
    /**
     * state holds the last SpeedTestState code set by the worker. pingMin is -1 when the ping
     * probe returned no samples, and downloadThreads/uploadThreads hold the thread count in use
     * when each phase ended.
     */
    private int state, progressPercent, pingMin, downloadThreads, uploadThreads;
    /**
     * Speeds are in Mbps, computed as bits per millisecond divided by 1000. Transferred amounts
     * are bytes / 1024 / 1024, rounded to 4 places.
     */
    private double jitter, downloadMbps, uploadMbps, downloadTransferredMb, uploadTransferredMb;
    private long testStartTime, testEndTime;
    /**
     * Static holder for the per-phase sample lists, overwritten by each test. Download stores
     * interval speeds here, while upload stores the per-interval byte deltas.
     */
    public static SpeedTestSamples samples = new SpeedTestSamples();

    /**
     * Keyed by the wall-clock time of each sample, with the sample's interval speed in bits per ms
     * (kbit/s) as the value. Entries older than the configured window length are dropped before
     * each insert, and two samples taken in the same millisecond share one key.
     */
    TreeMap<Long, Long> downloadSlidingWindow = new TreeMap<>();
    TreeMap<Long, Long> uploadSlidingWindow = new TreeMap<>();
    /**
     * Loop flags for the Wi‑Fi and ping threads. The stop methods clear them and also interrupt
     * the threads, which ends their sleep or read.
     */
    private boolean wifiRunning, pingRunning;
    /**
     * Written by stopTest2 from the caller's thread and polled by the worker before ping, after
     * ping, and at every download and upload sample.
     */
    private volatile boolean stopRequested = false;
    /**
     * Percent deviation above which Wi‑Fi counts as unstable. For example, a link-speed deviation
     * of 20% exceeds 15, which sets unstableWifi and posts a TEST_WARNING.
     */
    private double unstableThresholdPercent = 15;
    /**
     * Hashes of the last recorded ServiceState and SignalStrength text. They let the listener skip
     * callbacks whose content is unchanged.
     */
    private String serviceStateHash = "";
    private String signalStrengthHash = "";
    private SignalStrengthValues signalStrengthValues;
    /**
     * A one-element array, so the anonymous Runnable can publish the Looper it prepares.
     * stopPhoneStateListener calls quit() on it to end Looper.loop().
     */
    final Looper[] looperHolder = new Looper[1];

    /**
     * Without a server, run() selects one from the fetched list. state starts as FINISHED, which
     * no dispatch case handles.
     */
    public SpeedTestRunner() {
        this.server = null;
        this.thread = null;
        this.state = SpeedTestState.FINISHED;
    }


    /**
     * With a server given, run() keeps it and only copies UserIP and UserISP from the first entry
     * of the fetched list.
     */
    public SpeedTestRunner(Server server) {
        this.server = server;
        this.thread = null;
        this.state = SpeedTestState.FINISHED;
    }

    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument is replaced by default options, so later code can dereference options
     * without a check.
     */
    public void setOptions(SpeedTestOptions opt) {
        this.options = opt;
        if (options == null)
            options = new SpeedTestOptions();
    }

    /**
     * Sets up the telephony fields and the main-looper Handler, resets per-test results and flags,
     * and starts run() on a new thread. The handler and telephony fields are reassigned even when
     * a test is already running, before the guard returns.
     */
    public void startTest(final Context context) {

        this.telephonyManager = SubscriptionHelper.getInstance().getTelephonyManager(context);
        this.defaultSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Every message posted by sendMessage ends up here on the main thread, so listener
                // callbacks never run on the worker or helper threads.
                SpeedTestRunner.this.dispatchMessage(message.what, message.obj);
            }
        };
        // A non-null thread means a test is in progress. Each return path in run() sets it back to
        // null, which allows the next startTest.
        if (thread != null) {
            EDebug.l("startAsync:testThread != null");
            return;
        }

        // Clears the shared code, so buildResultJson only adds "CF" when this test sets it.
        CommandHandlers.cfCode = "";
        stopRequested = false;
        state = SpeedTestState.BEGIN;
        // BEGIN is posted before the numeric fields are reset; the listener only receives
        // onTestStarted from it.
        sendMessage(state, true);
        progressPercent = 0;
        pingMin = 0;
        jitter = 0;
        downloadMbps = 0;
        uploadMbps = 0;
        testStartTime = 0;
        testEndTime = 0;
        downloadTransferredMb = 0;
        uploadTransferredMb = 0;
        downloadThreads = 0;
        uploadThreads = 0;
        unstableWifi = false;
        crossTraffic = false;
        upnpErrors = "";
        // Four router byte-counter slots, indexed by DOWNLOAD_BEFORE, DOWNLOAD_AFTER,
        // UPLOAD_BEFORE and UPLOAD_AFTER. They stay 0 when not on Wi‑Fi.
        trafficBytes = new long[4];
        thread = new Thread(this);
        thread.start();
    }


    /**
     * Only raises the flag. The worker notices it at its next check (before ping, after ping, or
     * at the next transfer sample), posts TEST_INTERRUPTED and stops the transfer threads.
     */
    public void stopTest2() {
        EDebug.l("!!! SpeedTest::stopTest()");
        stopRequested = true;
    }

    /**
     * Runs ServerFetcher.getBestServer on a new thread and hands whatever it returns, null
     * included, to the callback on the main thread through a local Handler.
     */
    public static void findBestServer(final Context context, final SpeedTestListener.GetBestServer callBack) {

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                Server server = (Server) message.obj;
                callBack.getBestServerCallback(server);
            }
        };

        // The blocking network fetch stays off the main thread; only the callback is marshalled
        // back through the Handler.
        new Thread(() -> {
            Server result = ServerFetcher.getBestServer(context);
            Message message = new Message();
            message.obj = result;
            handler.sendMessage(message);
        }).start();
    }


    /**
     * Error text gathered from both UPnP callbacks, concatenated without a separator. startTest
     * resets it, and the result and JSON carry it as the cross-traffic stats errors.
     */
    private String upnpErrors = "";

    @Override
    public void run() {
        // This callback records only errors; the byte counters are requested later through
        // startUpnpStats with its own callback.
        UpnpStats.ResultCallback callback = (key, value) -> {
            if (key == UpnpStats.KEY_ERROR) {
                EDebug.l("UPnPInternetStats::Error: " + value);
                upnpErrors += value;
            }
        };

        // An instance whose init has not finished keeps running and only gets this test's error
        // callback. A missing or stopped instance is replaced by a new one that is started here.
        if (upnpStats != null && !upnpStats.isInitFinished()) {
            EDebug.l("BaseProbe:UPnPInternetStats::initUPnP: !isInitFinished()");
            upnpStats.setCallback(callback);
        } else {
            if (upnpStats == null || !upnpStats.isRunning()) {
                upnpStats = new UpnpStats(context, callback);
                upnpStats.start();
            }
        }

        // New collections for every test, created before the helper threads start, so those
        // threads and the result never see a previous test's samples.
        linkSpeedSamples = new ArrayList<>();
        pingToRouterSamples = new ArrayList<>();
        rssiSamples = new ArrayList<>();
        downloadThreadSamples = new ArrayList<>();
        uploadThreadSamples = new ArrayList<>();
        cellDominance = new SparseIntArray();
        serviceStateMap = new HashMap<>();
        signalStrengthMap = new HashMap<>();
        signalStrengthValues = new SignalStrengthValues();
        state = SpeedTestState.FINDING_BEST_SERVER;
        sendMessage(state, true);

        // The fetched list serves two purposes: choosing a server and supplying the user's IP and
        // ISP. A null response, a non-success response and an empty body each end the test with
        // their own code.
        Response<List<Server>> servers = ServerFetcher.fetchServers(context);
        if (servers == null) {
            sendMessage(SpeedTestState.FETCH_SERVER_ERROR, "Server is NULL");
            thread = null;
            return;
        } else {
            // The error body text decides the code. Text containing "ISP mismatch" gives
            // FETCH_SERVER_ERROR_ISP; anything else, or a failure while reading the body, gives
            // FETCH_SERVER_ERROR.
            if (!servers.isSuccessful()) {
                try {
                    ResponseBody responseBody = servers.errorBody();
                    String responseBody2String = responseBody.string();
                    if (responseBody2String.contains("ISP mismatch"))
                        sendMessage(SpeedTestState.FETCH_SERVER_ERROR_ISP, "Wrong ISP network to perform test");
                    else
                        sendMessage(SpeedTestState.FETCH_SERVER_ERROR, "Server is NULL");
                } catch (Exception e) {
                    sendMessage(SpeedTestState.FETCH_SERVER_ERROR, "Server is NULL");
                }
                thread = null;
                return;
            }
        }
        List<Server> serverList = servers.body();
        if (serverList == null || serverList.isEmpty()) {
            sendMessage(SpeedTestState.NO_SERVERS, "No servers");
            thread = null;
            return;
        }
        // Without a preset server, ServerFetcher.selectServer chooses from the list, and a null
        // choice ends the test as FETCH_SERVER_ERROR.
        if (server == null) {
            Server fastest = ServerFetcher.selectServer(context, serverList);
            if (fastest == null) {
                sendMessage(SpeedTestState.FETCH_SERVER_ERROR, "Server is NULL");
                thread = null;
                return;
            } else {
                this.server = fastest;
            }
        } else {
            // A preset server has no user fields of its own, so they are taken from the first
            // listed server.
            this.server.UserIP = serverList.get(0).UserIP;
            this.server.UserISP = serverList.get(0).UserISP;

        }

        // The packet-loss test runs against the chosen domain in the background for the rest of
        // the test. Its result is read just before building the result, and stopBackgroundTests
        // stops it on early exits.
        PacketLossTest.startTest(context, this.server.Domain, 250, 2112);

        // Position detection spans the whole test when enabled; it is stopped either at the end of
        // run() or in stopBackgroundTests.
        if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) { // PositionDetector test for Speed test
            EDebug.l("Outdoor detection: enabled");
            PositionDetector.getInstance(context).start();
        }
        // First stop check, before any traffic to the test server. Background tests started above
        // are stopped before returning.
        if (stopRequested) {
            state = SpeedTestState.TEST_INTERRUPTED;
            sendMessage(state, "'stop threads' action. before PING stage");
            stopBackgroundTests();
            thread = null;
            return;
        }

        // Set before the ping stage, so the reported length covers ping, both transfer phases and
        // the pauses up to testEndTime.
        testStartTime = System.currentTimeMillis();
        // runPingTest returns false only when the network is gone after pinging; it has already
        // posted TEST_INTERRUPTED by then.
        if (!runPingTest()) {
            stopBackgroundTests();
            thread = null;
            return;
        }

        if (stopRequested) {
            state = SpeedTestState.TEST_INTERRUPTED;
            sendMessage(state, "'stop threads' action. after PING stage");
            stopBackgroundTests();
            thread = null;
            return;
        }

        // Marks a test as active. Every later exit path, including the two transfer failures and
        // the normal end, clears it again.
        NetworkUtils.setSpeedTestActive(context, true);

        // Waits at most 25 × 100 ms = 2.5 s for UPnP init to finish, so the first router counter
        // request has a chance to succeed.
        for (int i = 0; i < 25 && !upnpStats.isInitFinished(); i++)
            NetworkUtils.sleep(100);

        // Start order does not matter, but all four samplers must run before the download begins
        // so their samples cover both phases. Wi‑Fi sampling and gateway ping return at once when
        // not on Wi‑Fi.
        startWifiSampling();
        startPingThread();
        startCellPolling();
        startPhoneStateListener();

        // A 500 ms pause lets the samplers take their first readings before traffic starts.
        NetworkUtils.sleep(500);

        // Cumulative receive bytes of this app's UID from TrafficStats. Only the difference across
        // the phase is used, as a second measure of test traffic next to the bytes counted by the
        // threads.
        double downloadedMbBefore = getDownloadedMb();
        startUpnpStats(DOWNLOAD_BEFORE);
        long startDownload = System.currentTimeMillis();
        List<Long> downloadSamples = new ArrayList<>();
        // Uses one thread when NetworkUtils.shouldUseSingleThread says so, otherwise the
        // configured count. runDownloadTest may raise the count as speed grows.
        if (!runDownloadTest(NetworkUtils.shouldUseSingleThread(context, telephonyManager) ? 1 : options.getDownloadThreadsCount(), downloadSamples)) {
            stopBackgroundTests();
            thread = null;
            NetworkUtils.setSpeedTestActive(context, false);
            stopThreads();
            return;
        }
        // Includes the first-byte wait and the 500 ms pause at the end of runDownloadTest, so it
        // is longer than the measured sampling window.
        long dtMs = System.currentTimeMillis() - startDownload;
        double downloadedMbAfter = getDownloadedMb();
        double downloadedMbTS = downloadedMbAfter - downloadedMbBefore;
        // The router counter request is asynchronous; the DOWNLOAD_AFTER slot fills when the UPnP
        // callback fires, which the following 500 ms pause allows time for.
        startUpnpStats(DOWNLOAD_AFTER);
        NetworkUtils.sleep(500);
        double uploadedMbBefore = getUploadedMb();
        startUpnpStats(UPLOAD_BEFORE);
        long startUpload = System.currentTimeMillis();
        List<Long> uploadSamples = new ArrayList<>();
        // Same single-thread rule as the download; the third argument picks the upload thread type
        // in runUploadTest.
        if (!runUploadTest(NetworkUtils.shouldUseSingleThread(context, telephonyManager) ? 1 : options.getUploadThreadsCount(), uploadSamples, options.getSpeedTestType())) {
            stopBackgroundTests();
            thread = null;
            NetworkUtils.setSpeedTestActive(context, false);
            stopThreads();
            return;
        }

        long utMs = System.currentTimeMillis() - startUpload;

        double uploadedMbAfter = getUploadedMb();
        double uploadedMbTS = uploadedMbAfter - uploadedMbBefore;

        // Wi‑Fi, gateway ping and cell polling stop after the upload; the phone state listener
        // keeps running until stopThreads at the end of run().
        startUpnpStats(UPLOAD_AFTER);
        stopWifiSampling();
        stopPingThread();
        stopCellPolling();

        NetworkUtils.sleep(500);

        // Each RSSI sample in dBm is mapped to a 0–10 level with calculateSignalLevel(…, 11), so
        // the deviation compares levels rather than raw dBm values.
        ArrayList<Double> wifiSignalSamplesFixed = new ArrayList<>();
        for (Integer sample : rssiSamples)
            wifiSignalSamplesFixed.add(Double.valueOf(WifiManager.calculateSignalLevel(sample, 11)));

        double linkSpeedPercentDeviation = NetworkUtils.deviationPercent(linkSpeedSamples);
        double RSSISignalPercentDeviation = NetworkUtils.deviationPercent(wifiSignalSamplesFixed);
        EDebug.l("=== linkSpeedPercentDeviation: " + NetworkUtils.roundTo(linkSpeedPercentDeviation, 2) + "% | RSSISignalPercentDeviation: " + NetworkUtils.roundTo(RSSISignalPercentDeviation, 2) + "%");
        // Either deviation alone is enough. For example, link speeds of 300 and 200 can deviate by
        // more than 15% and trigger the warning even when RSSI levels stay steady.
        if (linkSpeedPercentDeviation > unstableThresholdPercent || RSSISignalPercentDeviation > unstableThresholdPercent) {
            unstableWifi = true;
            sendMessage(SpeedTestState.TEST_WARNING, "Your wi-fi is unstable at the moment");
        }

        // End time is taken after the samplers stop, so the test length includes the 500 ms pause
        // above.
        testEndTime = System.currentTimeMillis();
        Float downloadCrossTrafficTransferredMb = null;
        Float uploadCrossTrafficTransferredMb = null;
        Float downloadCrossTrafficMbps = null;
        Float uploadCrossTrafficMbps = null;
        try {
            // Router-side megabytes from the UPnP counters. When not on Wi‑Fi the slots stay 0,
            // and these values are 0.
            double downloadedRouterMb = ((trafficBytes[DOWNLOAD_AFTER] - trafficBytes[DOWNLOAD_BEFORE]) / 1024d) / 1024d;
            double downloadedTestMb = downloadTransferredMb;
            double dtSec = dtMs / 1000d;
            EDebug.l("DL -> Router MB: " + downloadedRouterMb + " | Test MB: " + downloadedTestMb + " | TS_App: " + downloadedMbTS + " | Time: " + dtSec);

            double uploadedRouterMb = ((trafficBytes[UPLOAD_AFTER] - trafficBytes[UPLOAD_BEFORE]) / 1024d) / 1024d;
            double uploadedTestMb = uploadTransferredMb;
            double utSec = utMs / 1000d;
            EDebug.l("UL -> Router MB: " + uploadedRouterMb + " | Test MB: " + uploadedTestMb + " | TS_App: " + uploadedMbTS + " | Time: " + utSec);

            // Cross traffic is router traffic beyond what the test itself moved. Example: router
            // 60 MB received, test counted 50 MB, 10 s phase gives 8 × (60 − 50) / 10 = 8 Mbps.
            downloadCrossTrafficTransferredMb = ((trafficBytes[DOWNLOAD_AFTER] - trafficBytes[DOWNLOAD_BEFORE]) / 1024f) / 1024f;
            // The larger of the thread-counted and TrafficStats amounts is subtracted, so the
            // test's own traffic is not counted as cross traffic.
            double downloadTransferredMbMax = Math.max(downloadTransferredMb, downloadedMbTS);
            uploadCrossTrafficTransferredMb = ((trafficBytes[UPLOAD_AFTER] - trafficBytes[UPLOAD_BEFORE]) / 1024f) / 1024f;
            double uploadTransferredMbMax = Math.max(uploadTransferredMb, uploadedMbTS);
            downloadCrossTrafficMbps = (float) (8 * (downloadCrossTrafficTransferredMb - downloadTransferredMbMax) / dtSec);
            uploadCrossTrafficMbps = (float) (8 * (uploadCrossTrafficTransferredMb - uploadTransferredMbMax) / utSec);
            downloadCrossTrafficMbps = NetworkUtils.roundTo(downloadCrossTrafficMbps, 2);
            uploadCrossTrafficMbps = NetworkUtils.roundTo(uploadCrossTrafficMbps, 2);
            downloadCrossTrafficTransferredMb = NetworkUtils.roundTo(downloadCrossTrafficTransferredMb, 4);
            uploadCrossTrafficTransferredMb = NetworkUtils.roundTo(uploadCrossTrafficTransferredMb, 4);
        } catch (Exception e) {
            EDebug.l(e);
        }

        // A negative value means the router counted less than the test moved, so no cross-traffic
        // speed is reported.
        if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps < 0) {
            EDebug.l("# downloadCrossTrafficMbps -> downloadCrossTrafficMbps < 0");
            downloadCrossTrafficMbps = null;
        }

        if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps < 0) {
            EDebug.l("# uploadCrossTrafficMbps -> uploadCrossTrafficMbps < 0");
            uploadCrossTrafficMbps = null;
        }

        // Warns when cross traffic exceeds 10% of the measured speed. For example, a 100 Mbps
        // download warns above 10 Mbps of cross traffic.
        if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps > downloadMbps * 0.1) {
            crossTraffic = true;
            sendMessage(SpeedTestState.TEST_WARNING, "Heavy use on your local network (download)");
        }

        if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps > uploadMbps * 0.1) {
            crossTraffic = true;
            sendMessage(SpeedTestState.TEST_WARNING, "Heavy use on your local network (upload)");
        }

        EDebug.l("downloadCrossTrafficMbps -> " + downloadCrossTrafficMbps);
        EDebug.l("uploadCrossTrafficMbps -> " + uploadCrossTrafficMbps);
        EDebug.l("UPnP stats errors -> " + upnpErrors);

        String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
        List<SCellInfo> scellInfoList = new ArrayList<>();
        // One PState per SIM. The first entry is the default, replaced by the entry whose
        // subscriptionId equals defaultSubId.
        List<PState> pStateList = PState.getPStatePerSIMList(context);
        PState lastState = pStateList.get(0);
        try {
            for (PState state : pStateList) {
                if (defaultSubId != null && state.subscriptionId == defaultSubId) {
                    lastState = state;
                }
                // Refreshes each SIM's state and collects its cell info. An exception stops the
                // loop silently and leaves a partial list.
                state.generateNewState(context);
                scellInfoList.add(state.getSCellInfo());
            }
        } catch (Exception ignore) {
        }
        String tActiveConnection = lastState.tActiveConnection;
        CellCoverageInfo coverageInfo = new CellCoverageInfo();
        // The fields are filled in order; an exception leaves the remaining fields at their
        // defaults.
        try {
            coverageInfo.signalLevel = lastState.getSignalLevel();
            coverageInfo.signalQuality = lastState.getSignalQuality();
            coverageInfo.lac = lastState.getLac();
            coverageInfo.snr = lastState.SNR;
            coverageInfo.pci = lastState.tServingCellInfo.getPCI();
            coverageInfo.channelNumber = lastState.tServingCellInfo.getChannelNumber();
            coverageInfo.cellId = lastState.tServingCellInfo.getCellId();
            coverageInfo.mcc = lastState.tServingCellInfo.getMCC();
            coverageInfo.mnc = lastState.tServingCellInfo.getMNC();
        } catch (Exception ignore) {
        }
        int connectionType;
        // Wi‑Fi is reported as connection type -1; on mobile the PState network type is used
        // unless the override check below changes it.
        if (NetworkUtils.isWifiConnected(context)) {
            connectionType = -1;
        } else {
            connectionType = lastState.tNetworkType;
            Integer overrideType = NetworkUtils.getOverrideNetworkType(telephonyManager);
            // On mobile, an override network type above 2 is reported as "5G" with the NR
            // connection type.
            if (overrideType != null && overrideType > 2) {
                tActiveConnection = "5G";
                connectionType = TelephonyManager.NETWORK_TYPE_NR;
            }
        }

        // Latitude and longitude stay 0 and the city stays null when no last location is available
        // or reading it throws.
        double lat = 0, lon = 0;
        String cityName = null;
        Location location = LocationProvider.getInstance(context).getLastLocation();
        if (location != null) {
            try {
                lat = location.getLatitude();
                lon = location.getLongitude();
                cityName = LocationUtils.getCityName(context, location, true);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        // Collects everything measured in run() into the immutable result. The sample lists are
        // passed as the fields that the helper threads filled.
        SpeedTestResult.Builder res = new SpeedTestResult.Builder(context)
                .date(new Date())
                .targetServer(server)
                .indoorOutdoorStatus(PositionDetector.getPositionConfidence())
                .setUserIP(server.UserIP)
                .setUserISP(server.UserISP)
                .cellCoverageInfo(coverageInfo)
                .ping(pingMin)
                .downloadSpeed((float) downloadMbps)
                .uploadSpeed((float) uploadMbps)
                .length((testEndTime - testStartTime))
                .latitude(lat)
                .longitude(lon)
                .downloadTransferredMb(downloadTransferredMb)
                .uploadTransferredMb(uploadTransferredMb)
                .downloadSamples(downloadSamples)
                .uploadSamples(uploadSamples)
                .pingToRouterSamples(pingToRouterSamples)
                .linkSpeedSamples(linkSpeedSamples)
                .RSSISamples(rssiSamples)
                .downloadCrossTrafficSpeed(downloadCrossTrafficMbps)
                .uploadCrossTrafficSpeed(uploadCrossTrafficMbps)
                .downloadCrossTrafficTransferredMb(downloadCrossTrafficTransferredMb)
                .uploadCrossTrafficTransferredMb(uploadCrossTrafficTransferredMb)
                .crossTrafficStatsErrors(upnpErrors)
                .downloadThreadsUsed(downloadThreads)
                .uploadThreadsUsed(uploadThreads)
                .testOptions(options)
                .jitter((int) jitter)
                .preTestPingSamples(preTestPingSamples)
                .downloadUsedThreadSamples(downloadThreadSamples)
                .uploadUsedThreadSamples(uploadThreadSamples)
                .deviceInfo(deviceInfo)
                .connectionType(connectionType)
                .connectionTypeHuman(tActiveConnection)
                .cityName(cityName)
                .cellInfoList(scellInfoList);
        // Packet loss is read before stopTest. When it is null, the packet-loss fields keep the
        // builder's defaults.
        PacketLossResult plossValue = PacketLossTest.getPacketLoss();
        if (plossValue != null) {
            res.packetLoss(plossValue.packetLoss);
            res.packetLossUL(plossValue.packetLossUL);
            res.packetLossDL(plossValue.packetLossDL);
        }
        // lastResult is set before TEST_FINISHED is posted and before the sending thread starts,
        // so both see the finished result.
        lastResult = res.build();
        PacketLossTest.stopTest();
        if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) { // PositionDetector test for Speed test
            PositionDetector.getInstance(context).stop();
        }
        state = SpeedTestState.TEST_FINISHED;
        sendMessage(state, lastResult);
        // Sending runs on its own thread so run() can finish. cellDominance is cloned here, while
        // the two maps are copied under their locks inside buildResultJson.
        if (options.isSendResultsToBradaNia()) {
            new Thread(() -> {
                try {
                    EDebug.l("Sending result thread STARTED!");
                    if (lastResult != null)
                        buildResultJson(context, lastResult, cellDominance.clone(), serviceStateMap, signalStrengthMap, signalStrengthValues);
                } catch (Exception e) {
                    EDebug.l(e);
                }
                EDebug.l("Sending result thread FINISHED!");
            }).start();
        }

        // Clears the guard first, then stops the helper threads and the active flag.
        thread = null;
        stopThreads();
        NetworkUtils.setSpeedTestActive(context, false);
    }

    /**
     * Ends what run() starts in the background for the whole test, when the test ends early.
     */
    private void stopBackgroundTests() {
        // Stops the packet-loss test and position detection on early exits, matching what the
        // normal end of run() does.
        PacketLossTest.stopTest();
        if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) {
            PositionDetector.getInstance(context).stop();
        }
    }

    /**
     * Stops all four helpers in one try block, so the first exception skips the remaining stops.
     */
    private void stopThreads() {
        try {
            stopPhoneStateListener();
            stopWifiSampling();
            stopPingThread();
            stopCellPolling();
        } catch (Exception ignore) {

        }
    }

    /**
     * Cumulative bytes received by this app's UID. Only differences between two calls are
     * meaningful; 0 is returned when the call throws.
     */
    private double getDownloadedMb() {

        long total = 0;
        int uid = android.os.Process.myUid();
        try {
            total = TrafficStats.getUidRxBytes(uid);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return total / 1024d / 1024d;
    }

    /**
     * Transmit counterpart of getDownloadedMb, used the same way around the upload phase.
     */
    private double getUploadedMb() {

        long total = 0;
        int uid = android.os.Process.myUid();
        try {
            total = TrafficStats.getUidTxBytes(uid);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return total / 1024d / 1024d;
    }

    /**
     * Slot indexes into trafficBytes; startUpnpStats uses them to decide which counter key a reply
     * may fill.
     */
    private static final int DOWNLOAD_BEFORE = 0, DOWNLOAD_AFTER = 1, UPLOAD_BEFORE = 2, UPLOAD_AFTER = 3;

    private long[] trafficBytes = new long[4]; // DOWNLOAD_BEFORE, DOWNLOAD_AFTER, UPLOAD_BEFORE, UPLOAD_AFTER
    /**
     * Does nothing off Wi‑Fi. Otherwise it replaces the shared UpnpStats callback and requests
     * stats; the reply fills trafficBytes[index] asynchronously, with download slots taking only
     * KEY_BYTES_RECEIVED and upload slots only KEY_BYTES_SENT.
     */
    private void startUpnpStats(int index) {
        if (!NetworkUtils.isWifiConnected(context)) return;
        UpnpStats.ResultCallback callback = new UpnpStats.ResultCallback() {
            @Override
            public void onResult(int key, Object value) {
                EDebug.l("getUPnPStats:: index:" + index + " | key:" + key + " | value: " + value);
                if ((index == DOWNLOAD_BEFORE || index == DOWNLOAD_AFTER) && key == UpnpStats.KEY_BYTES_RECEIVED) {
                    // The counter arrives as an Object and is parsed from its string form; a
                    // non-numeric value throws inside the callback.
                    trafficBytes[index] = Long.valueOf(value.toString());
                } else if ((index == UPLOAD_BEFORE || index == UPLOAD_AFTER) && key == UpnpStats.KEY_BYTES_SENT) {
                    trafficBytes[index] = Long.valueOf(value.toString());
                } else if (key == UpnpStats.KEY_ERROR) {
                    upnpErrors += value;
                }
            }

        };
        upnpStats.setCallback(callback);
        upnpStats.requestStats();
    }

    /**
     * Pings the DHCP gateway once a second during both transfer phases and stores each round-trip
     * time in ms in pingToRouterSamples. It only runs on Wi‑Fi.
     */
    private void startPingThread() {
        if (!NetworkUtils.isWifiConnected(context)) return;
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pingRunning = true;
                // Deadline in seconds covers both phases plus 2 s. For example, 10000 + 10000 +
                // 2000 ms gives 22 s.
                int timeout = (options.getDownloadTimeMs() + options.getUploadTimeMs() + 2000) / 1000;
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
                try {
                    // Ping flags: one probe per second, numeric output, 32-byte payload, TTL 128,
                    // overall deadline -w in seconds, 10 s per-reply wait, verbose.
                    String command = "ping -i 1 -n -s 32 -t 128 -w " + timeout + " -W 10 -v " + ip;
                    EDebug.l("SpeedTest:startPingThread: %s", command);
                    final Process process = Runtime.getRuntime().exec(command);
                    EDebug.l("Ping process after exec() | " + process.toString());
                    // The same deadline is enforced locally, so reading stops even if ping keeps
                    // writing output.
                    long end = System.currentTimeMillis() + timeout * 1000;
                    BufferedReader reader
                            = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    EDebug.l("Ping process after process.getInputStream()");
                    String line;
                    // readLine blocks, so the deadline and pingRunning are only checked after each
                    // line arrives or the stream ends.
                    while ((line = reader.readLine()) != null && System.currentTimeMillis() < end && pingRunning) {
                        try {
                            if (line.isEmpty()) continue;
                            if (line.contains("statistics")) continue;
                            if (line.contains("min/avg/max/mdev")) continue;
                            if (line.contains("bytes of data.")) continue;
                            if (line.contains(" packets transmitted, ")) continue;

                            if (!line.contains("time=")) continue;
                            // Takes the text between the last "time=" and the last "ms". For
                            // example, "… ttl=64 time=3.45 ms" gives "3.45 ", which Double.valueOf
                            // accepts because it trims whitespace.
                            int beginIndex = line.lastIndexOf("time=");
                            int endIndex = line.lastIndexOf("ms");
                            if (beginIndex < 0 || endIndex < 0) continue;
                            String substring = line.substring(beginIndex + "time=".length(), endIndex);
                            pingToRouterSamples.add(Double.valueOf(substring));

                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                    // A stop or the deadline can leave ping running: it is ended with its streams.
                    process.destroy();
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    pingRunning = false;
                }
            }
        });

        pingThread.start();
    }

    /**
     * Runs a dedicated Looper thread that listens for signal strength and service state changes,
     * recording changed values with timestamps until stopPhoneStateListener quits the looper.
     */
    private void startPhoneStateListener() {

        phoneStateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // TelephonyManager.listen delivers callbacks on the calling thread's Looper, so
                // one is prepared here and kept running with Looper.loop().
                Looper.prepare();
                looperHolder[0] = Looper.myLooper();
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        super.onServiceStateChanged(serviceState);
                        if (serviceState != null) {
                            try {
                                String hashString = NetworkUtils.hashString(serviceState.toString());
                                // A repeated identical state is not recorded again. Each new entry
                                // is keyed by the current time in ms.
                                if (!hashString.contentEquals(serviceStateHash)) {
                                    synchronized (serviceStateMap) {
                                        serviceStateMap.put(System.currentTimeMillis(), serviceState.toString());
                                    }
                                    serviceStateHash = hashString;
                                }
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }
                    }

                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        try {
                            // Every callback reaches the summary values, including repeats and
                            // nulls, before the change check below.
                            signalStrengthValues.insertSignalStrengthValue(signalStrength);
                            if (signalStrength != null) {
                                String hashString = NetworkUtils.hashString(signalStrength.toString());
                                if (!hashString.contentEquals(signalStrengthHash)) {
                                    synchronized (signalStrengthMap) {
                                        signalStrengthMap.put(System.currentTimeMillis(), signalStrength.toString());
                                    }
                                    signalStrengthHash = NetworkUtils.hashString(signalStrength.toString());
                                }
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }

                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
                Looper.loop();
            }
        });

        phoneStateThread.start();
    }


    /**
     * Collects cell info into cellDominance every second until interrupted. The
     * InterruptedException from sleep ends the loop through the catch.
     */
    private void startCellPolling() {

        cellThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        CellInfoCollector.collect(PCellInfo.getCellListSupportBGAndroid10(context, telephonyManager), cellDominance);
                        Thread.sleep(1000);
                    }
                } catch (Exception ignore) {

                }
            }
        });
        cellThread.start();
    }

    /**
     * Samples link speed and RSSI once a second on Wi‑Fi. A null link speed is skipped, while RSSI
     * in dBm is added every round.
     */
    private void startWifiSampling() {
        if (!NetworkUtils.isWifiConnected(context)) return;
        wifiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifiRunning = true;
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    while (wifiRunning) {
                        Integer linkSpeed = CommandHandlers.getLinkSpeed(context);
                        if (linkSpeed != null)
                            linkSpeedSamples.add(linkSpeed.doubleValue());
                        WifiInfo info = wm.getConnectionInfo();
                        int current = info.getRssi();
                        rssiSamples.add(current);
                        // An interrupt from stopWifiSampling wakes this sleep, and the thrown
                        // exception ends the thread.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });

        wifiThread.start();
    }

    /**
     * Clears the flag and interrupts; the ping reader may still finish its current line before it
     * exits.
     */
    private void stopPingThread() {
        pingRunning = false;
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }

    private void stopCellPolling() {
        if (cellThread != null) {
            cellThread.interrupt();
        }
    }

    private void stopWifiSampling() {
        wifiRunning = false;
        if (wifiThread != null) {
            wifiThread.interrupt();
        }
    }

    /**
     * Unregisters with LISTEN_NONE and quits the looper, which lets Looper.loop() return. If the
     * listener thread has not yet set looperHolder[0], the exception is logged.
     */
    private void stopPhoneStateListener() {

        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            looperHolder[0].quit();
        } catch (Exception e) {
            EDebug.l(e);

        }
        try {
            if (phoneStateThread != null)
                phoneStateThread.interrupt();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Pings the server, sets pingMin and jitter, and reports them. It returns false only when the
     * network is unavailable afterwards; exceptions are logged, and true is returned so the test
     * goes on.
     */
    protected boolean runPingTest() {
        try {
            EDebug.l("runPingTest:begin");

            state = SpeedTestState.TEST_PING;
            sendMessage(state, true);
            PingResult pingResult = PingProbe.ping(server.Domain, 10, 5, 0.2);
            // Copies the probe's sample array; jitter is computed from these samples by
            // NetworkUtils.calculateJitter.
            preTestPingSamples = new ArrayList<>(pingResult.array);
            EDebug.l("SpeedTest::runPingTest():Ping array: " + Arrays.toString(preTestPingSamples.toArray()));
            if (preTestPingSamples.isEmpty()) {
                // -1 marks a ping with no replies; the result and onPingFinished receive this
                // value.
                pingMin = -1;
            } else {
                pingMin = (int) pingResult.min;
            }
            jitter = NetworkUtils.calculateJitter(preTestPingSamples);

            EDebug.l("SpeedTest::runPingTest():Ping: " + pingMin);
            EDebug.l("SpeedTest::runPingTest():Jitter: " + jitter);
            // With no network this reports an interruption and returns false, so run() ends.
            if (NetworkUtils.isNetworkAvailable(context)) {
                state = SpeedTestState.TEST_PING_FINISHED;
                // Jitter is cast to int for the listener, so for example 3.8 ms becomes 3.
                Integer[] result = {pingMin, (int) jitter};
                sendMessage(state, result);
            } else {
                state = SpeedTestState.TEST_INTERRUPTED;
                sendMessage(state, "No connection. PING stage");
                return false;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return true;
    }

    /**
     * Downloads the test file with nThreads threads, sampling total bytes at each sample interval
     * until the download time passes. It adds threads when speed per thread exceeds the configured
     * limit, then sets downloadMbps from the filtered mean of the interval speeds. It returns
     * false on connection timeout, lost network or a stop request.
     */
    protected boolean runDownloadTest(int nThreads, List<Long> originalSamples) {
        EDebug.l("runDownloadTest: %d", nThreads);
        List<Long> speedSamples = new ArrayList<>();
        {
            state = SpeedTestState.TEST_DOWNLOAD;
            sendMessage(state, true);

            String filePath;
            // Server Id 0 means a custom server with its own download URL; other servers use the
            // scheme, domain and folder path with a fixed file name.
            if (server.Id != null && server.Id == 0)
                filePath = server.CustomDownloadURL;
            else
                filePath = server.Scheme + "://" + server.Domain + server.DownloadFolderPath + "image31.jpg";


            int additionalThreadStartCount = options.getAdditionalThreadsCount();

            // The extra slots are created up front but only started when the speed calls for more
            // threads.
            DownloadThread[] threads = new DownloadThread[nThreads + additionalThreadStartCount];
            for (int i = 0; i < threads.length; i++) {
                // Each thread gets a URL with its own random UUID in the query, so no two requests
                // share a URL.
                threads[i] = new DownloadThread(i, filePath + "?getId=" + UUID.randomUUID().toString());
            }
            for (int i = 0; i < nThreads; i++) {
                threads[i].start();
            }

            boolean hasAllThreadsFinishedFirstDownload = false;
            final long connectionTimeoutLimitMs = System.currentTimeMillis() + options.getConnectionTimeoutMs();
            long bytes, bits;
            // Spins until any started thread reports a nonzero byte count. If the timeout passes
            // first, every thread is stopped and TEST_INTERRUPTED is posted.
            while (!hasAllThreadsFinishedFirstDownload) {
                for (int i = 0; i < nThreads; i++) {
                    if (threads[i].getBytes() != 0) {
                        hasAllThreadsFinishedFirstDownload = true;
                        break;
                    }
                    if (System.currentTimeMillis() > connectionTimeoutLimitMs) {
                        for (int ii = 0; ii < threads.length; ii++) {
                            threads[ii].stopped = true;
                        }

                        state = SpeedTestState.TEST_INTERRUPTED;
                        sendMessage(state, "Connection timeout. DOWNLOAD stage");
                        return false;
                    }
                }
            }
            // The window is cleared per phase, so download samples never mix with a previous
            // test's samples.
            downloadSlidingWindow.clear();
            long t1 = System.currentTimeMillis();
            long prevBytes = 0;
            long prevTime = t1;
            long dt = 0;
            while (true) {

                try {
                    // A stop request is checked at every sample. The network check runs only when
                    // the previous sample's progress percent is a multiple of 19 (0, 19, 38, 57,
                    // 76, 95). With exact 500 ms samples over 10 s, percents step by 5, so only 0
                    // and 95 match.
                    if (stopRequested || (int) (dt * 100 / options.getDownloadTimeMs()) % 19 == 0) {
                        if (!NetworkUtils.isNetworkAvailable(context) || stopRequested) {
                            for (int ii = 0; ii < threads.length; ii++)
                                threads[ii].stopped = true;
                            state = SpeedTestState.TEST_INTERRUPTED;
                            sendMessage(state, "No connection or 'stop threads' action. DOWNLOAD stage");
                            return false;
                        }
                    }
                    NetworkUtils.sleep(options.getDownloadSampleTimeMs());

                    // speed is the cumulative average in bits per ms: for example, 6,250,000 bytes
                    // after 1000 ms gives 50,000,000 / 1000 = 50,000, i.e. 50 Mbps. dl is the same
                    // measure over the last interval only.
                    long t2 = System.currentTimeMillis();
                    bytes = 0;
                    boolean isAllThreadsActive = true;
                    for (int i = 0; i < nThreads; i++) {
                        isAllThreadsActive = isAllThreadsActive && threads[i].isActive();
                        bytes += threads[i].getBytes();
                    }
                    dt = t2 - t1;
                    bits = bytes * 8;
                    long speed = bits / dt;
                    long dl = 8 * (bytes - prevBytes) / (t2 - prevTime);
                    speedSamples.add(dl);
                    // The caller's list receives byte deltas per interval, not speeds; these
                    // become the result's download samples.
                    originalSamples.add(bytes - prevBytes);
                    if (options.isValidSlidingWindow()) {

                        long timeFromStart = System.currentTimeMillis();

                        while (!downloadSlidingWindow.isEmpty() && timeFromStart - downloadSlidingWindow.firstKey() > options.getDownloadValidSlidingWindowTimeMs()) {
                            downloadSlidingWindow.remove(downloadSlidingWindow.firstKey());
                        }

                        downloadSlidingWindow.put(System.currentTimeMillis(), dl);

                    }

                    long _dl = 0;
                    for (int i = 0; i < speedSamples.size(); i++)
                        _dl += speedSamples.get(i);
                    // The live speed is the larger of the cumulative average and the mean interval
                    // speed. When the sliding window is enabled, it is replaced by the window
                    // mean, e.g. samples 40,000 and 60,000 give 50.0 Mbps. The sums are divided as
                    // longs before the division by 1000.
                    double speedMbps = Math.max(speed, _dl / speedSamples.size()) / 1000d;
                    if (options.isValidSlidingWindow()) {
                        _dl = 0;
                        for (Long aLong : downloadSlidingWindow.keySet()) {
                            _dl += downloadSlidingWindow.get(aLong);
                        }
                        speedMbps = _dl / downloadSlidingWindow.size() / 1000d;
                    }
                    // Adds at most one thread per sample. For example, with a limit of 25 Mbps, 80
                    // Mbps gives 3.2 > 2 threads, so nThreads becomes 3. The increment is undone
                    // when it would exceed the array size.
                    if (speedMbps / options.getSpeedLimitForAdditionalThreadsMbps() > nThreads) {
                        if (++nThreads <= threads.length) {
                            // Starts every slot still in state NEW up to the new count, so earlier
                            // slots are never started twice.
                            for (int i = 0; i < nThreads; i++) {
                                if (threads[i].getState() == Thread.State.NEW) {
                                    threads[i].start();
                                }
                            }
                        } else {
                            --nThreads;
                        }
                    }
                    downloadThreadSamples.add(nThreads);

                    // Progress can exceed 100 when the elapsed time passes the download time;
                    // dispatchMessage caps it at 100.
                    progressPercent = (int) (dt * 100L / options.getDownloadTimeMs());
                    // The reported speed may change by at most 10% per sample; clampSpeed explains
                    // the bounds.
                    downloadMbps = clampSpeed(downloadMbps, speedMbps);
                    sendMessage(SpeedTestState.TEST_DOWNLOAD_PROGRESS, new Double[]{(double) progressPercent, downloadMbps, (double) bytes / 1024 / 1024});
                    // Stops when the download time has passed, or when isActive() is true for
                    // every running thread.
                    if (dt >= options.getDownloadTimeMs() || isAllThreadsActive) {
                        break;
                    }
                    prevBytes = bytes;
                    prevTime = t2;
                } catch (Exception e) {
                    EDebug.l(e);
                    break;
                }
            }

            // The final byte count comes from the running threads, which are flagged to stop at
            // the same time.
            bytes = 0;
            for (int i = 0; i < nThreads; i++) {
                bytes += threads[i].getBytes();
                threads[i].stopped = true;
            }

            samples.downloadSamplesOriginal = speedSamples;

            // The final speed is the mean of the filtered interval speeds, not the clamped live
            // value. The filtered list is also kept for the JSON report.
            List<Long> filteredSamples = NetworkUtils.filterSamples(speedSamples);
            this.filteredDownloadSamples.clear();
            this.filteredDownloadSamples.addAll(filteredSamples);
            samples.downloadSamplesSliced = filteredSamples;

            long _dl = 0;
            for (int i = 0; i < filteredSamples.size(); i++)
                _dl += filteredSamples.get(i);
            double speed = (_dl / filteredSamples.size()) / 1000d;

            progressPercent = 100;

            downloadTransferredMb = NetworkUtils.roundTo(bytes / 1024d / 1024d, 4);
            downloadMbps = speed;
        }
        state = SpeedTestState.TEST_DOWNLOAD_FINISHED;
        sendMessage(state, downloadMbps);

        // Records the thread count at the end of the phase, after any additions.
        downloadThreads = nThreads;

        NetworkUtils.sleep(500);
        EDebug.l("runDownloadTest:end");
        return true;
    }

    /**
     * Uploads with nThreads threads of the type chosen by uploadMethod: 0 uses HTTP POST threads
     * to the upload URL, while 1 and 2 use socket threads to the domain. Sampling and thread
     * growth follow the download phase, with upload timing options and an added ready handshake.
     */
    protected boolean runUploadTest(int nThreads, List<Long> originalSamples, int uploadMethod) {
        EDebug.l("runUploadTest: %d", nThreads);
        List<Long> speedSamples = new ArrayList<>();

        {
            state = SpeedTestState.TEST_UPLOAD;
            sendMessage(state, true);
            String filePath;
            // Server Id 0 uses the custom upload URL; other servers build the URL from their
            // upload folder and script extension.
            if (server.Id != null && server.Id == 0)
                filePath = server.CustomUploadURL;
            else
                filePath = server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload." + server.Script;

            int additionalThreadStartCount = options.getAdditionalThreadsCount();

            UploadThread[] threads = new UploadThread[nThreads + additionalThreadStartCount];
            switch (uploadMethod) {

                case 0: {
                    for (int i = 0; i < threads.length; i++) {
                        threads[i] = new UploadPostThread(i, filePath + "?getId=" + UUID.randomUUID().toString());
                    }
                    break;
                }
                case 1: {
                    for (int i = 0; i < threads.length; i++) {
                        threads[i] = new UploadSocketThreadB(i, server.Domain);
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < threads.length; i++) {
                        threads[i] = new UploadSocketThread(i, server.Domain);
                    }
                    break;
                }

            }

            for (int i = 0; i < nThreads; i++) {
                threads[i].start();
            }
            boolean hasAllThreadsFinishedFirstUpload = false;
            long t1, t2, dt = 0, bytes, bits;
            // First waits, without a timeout, until every started thread reports isReady; then
            // setRunning(true) releases all of them together.
            while (!hasAllThreadsFinishedFirstUpload) {
                hasAllThreadsFinishedFirstUpload = true;
                for (int i = 0; i < nThreads; i++) {
                    hasAllThreadsFinishedFirstUpload = hasAllThreadsFinishedFirstUpload && threads[i].isReady();
                }
            }

            EDebug.l("SpeedTest::runUploadTest(): ALL THREADS ARE READY!");
            for (int i = 0; i < nThreads; i++) {
                threads[i].setRunning(true);
            }
            hasAllThreadsFinishedFirstUpload = false;
            // The connection timeout only covers the wait for the first uploaded bytes, after all
            // threads are ready.
            final long connectionTimeoutLimitMs = System.currentTimeMillis() + options.getConnectionTimeoutMs();
            while (!hasAllThreadsFinishedFirstUpload) {
                for (int i = 0; i < nThreads; i++) {
                    if (threads[i].getBytes() != 0) {
                        hasAllThreadsFinishedFirstUpload = true;
                        break;
                    }
                    if (System.currentTimeMillis() > connectionTimeoutLimitMs) {
                        for (int ii = 0; ii < threads.length; ii++) {
                            threads[ii].finish();
                        }

                        state = SpeedTestState.TEST_INTERRUPTED;
                        sendMessage(state, "Connection timeout. UPLOAD stage");
                        return false;
                    }
                }
            }
            uploadSlidingWindow.clear();
            t1 = System.currentTimeMillis();
            long prevBytes = 0;
            long prevTime = t1;
            double speedMbps = 0;
            while (true) {
                try {
                    // progress of the previous sample, used for the checks below
                    int progressStep = (int) (dt * 100 / options.getUploadTimeMs());
                    if (stopRequested || progressStep % 19 == 0) {
                        if (!NetworkUtils.isNetworkAvailable(context) || stopRequested) {
                            for (int ii = 0; ii < threads.length; ii++)
                                threads[ii].finish();
                            state = SpeedTestState.TEST_INTERRUPTED;
                            sendMessage(state, "No connection or 'stop threads' action. UPLOAD stage");
                            return false;
                        }
                    }
                    NetworkUtils.sleep(options.getUploadSampleTimeMs());
                    t2 = System.currentTimeMillis();
                    bytes = 0;
                    boolean isAllThreadsActive = true;
                    for (int i = 0; i < nThreads; i++) {
                        isAllThreadsActive = isAllThreadsActive && threads[i].isActive();
                        bytes += threads[i].getBytes();
                    }
                    dt = t2 - t1;
                    bits = bytes * 8;
                    long speed = bits / dt;
                    long dl = 8 * (bytes - prevBytes) / (t2 - prevTime);
                    speedSamples.add(dl);
                    originalSamples.add(bytes - prevBytes);
                    if (options.isValidSlidingWindow()) {

                        long timeFromStart = System.currentTimeMillis();

                        while (!uploadSlidingWindow.isEmpty() && timeFromStart - uploadSlidingWindow.firstKey() > options.getUploadValidSlidingWindowTimeMs()) {
                            uploadSlidingWindow.remove(uploadSlidingWindow.firstKey());
                        }

                        uploadSlidingWindow.put(System.currentTimeMillis(), dl);

                    }

                    long _dl = 0;
                    for (int i = 0; i < speedSamples.size(); i++)
                        _dl += speedSamples.get(i);
                    speedMbps = Math.max(speed, _dl / speedSamples.size()) / 1000d;
                    if (options.isValidSlidingWindow()) {
                        _dl = 0;
                        for (Long aLong : uploadSlidingWindow.keySet()) {
                            _dl += uploadSlidingWindow.get(aLong);
                        }
                        speedMbps = _dl / uploadSlidingWindow.size() / 1000d;
                    }
                    // Unlike the download phase, threads are added only once the previous sample
                    // reached 40% of the upload time.
                    if (progressStep >= 40 && speedMbps / options.getSpeedLimitForAdditionalThreadsMbps() > nThreads) { // additional UPLOAD threads progress
                        if (++nThreads <= threads.length) {
                            for (int i = 0; i < nThreads; i++) {
                                if (threads[i].getState() == Thread.State.NEW) {
                                    threads[i].start();
                                    // Threads started late missed the release loop above, so each
                                    // one is switched to running right after starting.
                                    threads[i].setRunning(true);
                                }
                            }
                        } else {
                            --nThreads;
                        }

                    }
                    // Sets the shared POST chunk size from the live speed; the int cast applies
                    // before multiplying. For example, 50.7 Mbps gives 50 × 1024 × 8 × 2 =
                    // 819,200.
                    UploadPostThread.setChunkSize((int)(speedMbps)*1024*8*2);
                    uploadThreadSamples.add(nThreads);
                    progressPercent = (int) (dt * 100L / options.getUploadTimeMs());
                    uploadMbps = clampSpeed(uploadMbps, speedMbps);
                    // Progress stops at 99 here; 100 is only sent when the loop ends.
                    if (progressPercent > 99)
                        progressPercent = 99;
                    sendMessage(SpeedTestState.TEST_UPLOAD_PROGRESS, new Double[]{(double) progressPercent, uploadMbps, (double) bytes / 1024 / 1024});
                    // When the upload time has passed, all threads are finished and the loop ends
                    // through the isAllThreadsActive branch.
                    if (dt >= options.getUploadTimeMs()) {
                        for (int i = 0; i < threads.length; i++) {
                            threads[i].finish();
                        }
                        isAllThreadsActive = true;
                    }
                    if (isAllThreadsActive) {
                        sendMessage(SpeedTestState.TEST_UPLOAD_PROGRESS, new Double[]{100d, uploadMbps, (double) bytes / 1024 / 1024});
                        break;
                    }

                    prevBytes = bytes;
                    prevTime = t2;
                } catch (Exception e) {
                    EDebug.l(e);
                    break;
                }
            }
            // The final count sums every slot in the array, including threads that were never
            // started, and finishes them all.
            bytes = 0;
            for (int i = 0; i < threads.length; i++) {
                bytes += threads[i].getBytes();
                threads[i].finish();
            }
            samples.uploadSamplesOriginal = originalSamples;
            double speed;
            // Only method 2 uses the filtered mean of interval speeds. Methods 0 and 1 keep the
            // last unclamped live speedMbps as the final speed.
            if (uploadMethod == 2) {
                List<Long> filteredSamples = NetworkUtils.filterSamples(speedSamples);
                this.filteredUploadSamples.clear();
                this.filteredUploadSamples.addAll(filteredSamples);
                long _dl = 0;
                for (int i = 0; i < filteredSamples.size(); i++)
                    _dl += filteredSamples.get(i);
                speed = (_dl / filteredSamples.size()) / 1000d;
                samples.uploadSamplesSliced = filteredSamples;
            }else {
                speed = speedMbps;
            }

            progressPercent = 100;

            uploadTransferredMb = NetworkUtils.roundTo(bytes / 1024d / 1024d, 4);
            uploadMbps = speed;
        }
        state = SpeedTestState.TEST_UPLOAD_FINISHED;
        sendMessage(state, uploadMbps);

        // Records the upload thread count at the end of the phase, as downloadThreads does for
        // download.
        uploadThreads = nThreads;

        NetworkUtils.sleep(500);
        EDebug.l("runUploadTest:end");
        return true;
    }

    /**
     * Limits a new reading to within ±10% of the previous one. With previous 50, a reading of 70
     * gives 55 and a reading of 30 gives 45; when previous is 0 or less, the reading passes
     * through unchanged.
     */
    private double clampSpeed(double previous, double current) {
        if (previous > 0) {
            if (current > previous * 1.1) {
                current = previous * 1.1;
            } else if (current < previous * 0.9) {
                current = previous * 0.9;
            }
        }
        return current;
    }

    /**
     * Filtered interval speeds for the JSON report. The upload list is only replaced when the
     * upload method is 2.
     */
    private ArrayList<Long> filteredDownloadSamples = new ArrayList<>();
    private ArrayList<Long> filteredUploadSamples = new ArrayList<>();

    /**
     * Warning flags set in run() and serialized by buildResultJson only when true; startTest
     * resets them.
     */
    private boolean unstableWifi = false;
    private boolean crossTraffic = false;

    /**
     * Builds one JSON object from the result, device, location, subscription and sampler data,
     * then sends it with sendToLogS. An exception in the main try stores its message under "ERROR"
     * and the partial object is still sent.
     */
    private void buildResultJson(Context context, SpeedTestResult result, SparseIntArray cellDominance, HashMap<Long, String> serviceStateMap, HashMap<Long, String> signalStrengthMap, SignalStrengthValues signalStrengthValues) {
        EDebug.l("SpeedTest:prepareDataForLogs - START");
        JSONObject res = new JSONObject();
        try {
            res.put("Version", "4.2.282|" + ProbeCommandsManager.getAppVersionName(context));

            int minAccuracyMeters = ConfigManager.getInstance(context).getMinAccuracy();
            int maxAccuracyMeters = ConfigManager.getInstance(context).getMaxAccuracy();
            long locationMaxAgeMs = ConfigManager.getInstance(context).getLocationMaxAgeMs();
            long locationMinTimeMs = ConfigManager.getInstance(context).getLocationMinTimeMs();
            // Prefers a cached fix within the configured age and accuracy limits, and falls back
            // to the last known location.
            Location location = LocationProvider.getInstance(context).getCachedLocation(locationMaxAgeMs, minAccuracyMeters, maxAccuracyMeters, locationMinTimeMs);
            if (location == null) {
                location = LocationProvider.getInstance(context).getLastLocation();
            }
            String platform = NetworkUtils.getOsName();

            // log device info
            LogCDeviceInfoWriter.writeDeviceInfo(context, res);

            //downlink speed
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Link bandwidth estimates from NetworkCapabilities, in kbps. They are skipped
                // when there are no capabilities or the lookup throws.
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    int downKbps = capabilities.getLinkDownstreamBandwidthKbps();
                    int upKbps = capabilities.getLinkUpstreamBandwidthKbps();
                    res.put("DownstreamBandwidth", downKbps);
                    res.put("UpstreamBandwidth", upKbps);
                }
            } catch (Exception ignore) {
            }

            String countryCode = LocationUtils.getCountryCode(context, location);
            String cityName = LocationUtils.getCityName(context, location, true);
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            Boolean charging = NetworkUtils.isCharging(context);

            String generalConnectionTypeHuman = ProbeCommandsManager.getNetworkTypeName(context, telephonyManager);
            Integer overrideNetworkType = NetworkUtils.getOverrideNetworkType(telephonyManager);
            String activeConnection = NetworkUtils.getActiveConnection(generalConnectionTypeHuman, overrideNetworkType);
            res.put("OverrideNetworkType", overrideNetworkType);
            res.put("isVpnActive", NetworkUtils.isVpnActive());
            if (charging != null) {
                res.put("Charging", charging ? 1 : 0);
            }

            if (location != null) {
                JSONObject locationObj = new JSONObject();
                locationObj.put("Latitude", NetworkUtils.roundTo(location.getLatitude(), 5));
                locationObj.put("Longitude", NetworkUtils.roundTo(location.getLongitude(), 5));
                locationObj.put("Accuracy", NetworkUtils.roundTo((double) location.getAccuracy(), 2));
                locationObj.put("Provider", location.getProvider());
                locationObj.put("Altitude", NetworkUtils.roundTo(location.getAltitude(), 5));
                locationObj.put("Speed", NetworkUtils.roundTo((double) location.getSpeed(), 2));
                locationObj.put("Time", location.getTime());
                locationObj.put("LocationSeconds", LocationProvider.getLocationSeconds(location));
                res.put("Location", locationObj);
            }

            if (countryCode != null && !countryCode.isEmpty()) {
                res.put("CountryCode", countryCode);
            }
            if (cityName != null && !cityName.isEmpty()) {
                res.put("CityName", cityName);
            }
            if (!CommandHandlers.cfCode.isEmpty()) {
                res.put("CF", CommandHandlers.cfCode);
            }
            if (unstableWifi) {
                res.put("isUnstableWifi", true);
            }
            if (crossTraffic) {
                res.put("isCrossTraffic", true);
            }
            JSONObject subscriptionsJSON = SubscriptionHelper.getSubscriptionsJson(context);
            if (subscriptionsJSON != null && subscriptionsJSON.length() > 0) {

                Integer defDataSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                // Subscriptions are keyed "subId_<id>". The timed maps and signal summary are
                // attached only to the default data subscription's object.
                if (defDataSubId != null && subscriptionsJSON.has("subId_" + defDataSubId)) {
                    JSONObject defaultDataSubscriptionJSON = (JSONObject) subscriptionsJSON.get("subId_" + defDataSubId);
                    try {
                        if (!serviceStateMap.isEmpty()) {
                            // The map is copied, under the lock the listener writes it with,
                            // before it is turned into a string.
                            HashMap<Long, String> deepCopy;
                            synchronized (serviceStateMap) {
                                deepCopy = new HashMap<Long, String>(serviceStateMap);
                            }
                            String serviceStateMapStr = NetworkUtils.mapToString(deepCopy);
                            defaultDataSubscriptionJSON.put("ServiceStateMap", serviceStateMapStr);
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    try {
                        Config config = ConfigManager.getInstance(context).getConfig();
                        // The detailed signal-strength map is sent only when the config enables
                        // it; the summary is added whenever this block is reached.
                        if (!signalStrengthMap.isEmpty() && config != null && config.sendSignalStrengthDetails) {
                            HashMap<Long, String> deepCopy;
                            synchronized (signalStrengthMap) {
                                deepCopy = new HashMap<Long, String>(signalStrengthMap);
                            }
                            String signalStrengthMapStr = NetworkUtils.mapToString(deepCopy);
                            defaultDataSubscriptionJSON.put("SignalStrengthsMap", signalStrengthMapStr);
                        }
                        defaultDataSubscriptionJSON.put("SignalStrengthsSummary", signalStrengthValues.getJsonValue());
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
                res.put("Subscriptions", subscriptionsJSON);
            }
            // For countries that GdprHelper reports as GDPR countries, "NONE" is sent instead of
            // the stored unique id.
            String uniqueID = GdprHelper.isGdprCountry(context, countryCode) ? "NONE" : ConfigManager.getInstance(context).getUniqueId();
            if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) { // PositionDetector test for Speed test
                PositionDetector.addPositionFields(context, location, res);
            }
            res.put("DownloadTransferredMb", result.getDownloadTransferredMb());
            res.put("UploadTransferredMb", result.getUploadTransferredMb());
            if (result.getServer().CustomDownloadURL != null)
                res.put("CustomServerDownloadURL", result.getServer().CustomDownloadURL);
            if (result.getServer().CustomUploadURL != null)
                res.put("CustomServerUploadURL", result.getServer().CustomUploadURL);
            if (result.getDownloadCrossTrafficSpeed() != null)
                res.put("DownloadCrossTrafficSpeed", result.getDownloadCrossTrafficSpeed());
            if (result.getUploadCrossTrafficSpeed() != null)
                res.put("UploadCrossTrafficSpeed", result.getUploadCrossTrafficSpeed());
            if (result.getDownloadCrossTrafficTransferredMb() != null)
                res.put("DownloadCrossTrafficMb", result.getDownloadCrossTrafficTransferredMb());
            if (result.getUploadCrossTrafficTransferredMb() != null)
                res.put("UploadCrossTrafficMb", result.getUploadCrossTrafficTransferredMb());
            if (result.getCrossTrafficStatsErrors() != null && !result.getCrossTrafficStatsErrors().isEmpty())
                res.put("CrossTrafficStatsErrors", result.getCrossTrafficStatsErrors());

            res.put("DownloadThreadsUsed", result.getDownloadThreadsUsed());
            res.put("UploadThreadsUsed", result.getUploadThreadsUsed());
            // The cell dominance data is sent only when polling recorded at least one entry.
            if (cellDominance.size() > 0)
                res.put("PoorDominance", NetworkUtils.sparseToString(cellDominance));

            // Each sample list is joined with a trailing pipe, e.g. 12.0|13.5|. An empty list
            // gives an empty string, and its key is then omitted below.
            String preTestPingSamples = "";
            for (float value : result.getPreTestPingSamples())
                preTestPingSamples += value + "|";
            String downloadSamples = "";
            for (long value : result.getDownloadSamples())
                downloadSamples += value + "|";
            String downloadSamplesFiltered = "";
            for (long value : filteredDownloadSamples)
                downloadSamplesFiltered += value + "|";
            String uploadSamples = "";
            for (long value : result.getUploadSamples())
                uploadSamples += value + "|";
            String uploadSamplesFiltered = "";
            for (long value : filteredUploadSamples)
                uploadSamplesFiltered += value + "|";
            String wifiLinkSpeedSamples = "";
            for (double value : result.getLinkSpeedSamples())
                wifiLinkSpeedSamples += value + "|";
            String wifiRouterSamples = "";
            for (double value : result.getPingToRouterSamples())
                wifiRouterSamples += value + "|";
            String downloadUsedThreadSamples = "";
            for (int value : result.getDownloadUsedThreadSamples())
                downloadUsedThreadSamples += value + "|";
            String uploadUsedThreadSamples = "";
            for (int value : result.getUploadUsedThreadSamples())
                uploadUsedThreadSamples += value + "|";
            String wifiRSSISamples = "";
            String wifiRSSISamplesLevels = "";
            for (int value : result.getRSSISamples()) {
                wifiRSSISamples += value + "|";
                // Also sends each RSSI as a 0–10 level, the same mapping run() uses for the
                // stability check.
                Integer levels = WifiManager.calculateSignalLevel(value, 11);
                wifiRSSISamplesLevels += levels + "|";
            }
            if (!downloadSamplesFiltered.isEmpty())
                res.put("FilteredDownloadSamples", downloadSamplesFiltered);
            if (!uploadSamplesFiltered.isEmpty())
                res.put("FilteredUploadSamples", uploadSamplesFiltered);
            if (!downloadUsedThreadSamples.isEmpty())
                res.put("DownloadUsedThreadSamples", downloadUsedThreadSamples);
            if (!uploadUsedThreadSamples.isEmpty())
                res.put("UploadUsedThreadSamples", uploadUsedThreadSamples);
            if (!preTestPingSamples.isEmpty())
                res.put("PreTestPingSamples", preTestPingSamples);
            if (!downloadSamples.isEmpty())
                res.put("DownloadSamples2", downloadSamples);
            if (!uploadSamples.isEmpty())
                res.put("UploadSamples2", uploadSamples);
            if (!wifiLinkSpeedSamples.isEmpty())
                res.put("WifiLinkSpeedSamples", wifiLinkSpeedSamples);
            if (!wifiRouterSamples.isEmpty())
                res.put("PingToRouterSamples", wifiRouterSamples);
            if (!wifiRSSISamples.isEmpty())
                res.put("WifiRSSISamples", wifiRSSISamples);
            if (!wifiRSSISamplesLevels.isEmpty())
                res.put("WifiRSSISamplesLevels", wifiRSSISamplesLevels);

            if (result.getTestOptions() != null) {
                if (result.getTestOptions().getJsonObject().length() > 0)
                    res.put("TestOptions", result.getTestOptions().getJsonObject());
            }
            String customerTag = ConfigManager.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty()) {
                res.put("CustomerTag", customerTag);
            }
            String customerId = ConfigManager.getInstance(context).getCustomerId();
            if (customerId != null && !customerId.isEmpty()) {
                res.put("CustomerID", customerId);
            }
            Integer defaultSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
            if (defaultSubId != null) {
                res.put("DefaultSubId", defaultSubId);
            }
            Integer defaultDataSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
            if (defaultDataSubId != null) {
                res.put("DefaultDataSubId", defaultDataSubId);
            }
            Integer phoneCount = SubscriptionHelper.getInstance().getPhoneCount(context);
            if (phoneCount != null) {
                res.put("PhoneCount", phoneCount);
            }
            NetworkUtils.putNetworkInfo(context, res);
            res.put("MSISDN", ConfigManager.getInstance(context).getMsisdn());
            res.put("UserID", ConfigManager.getInstance(context).getUserId());
            res.put("BatteryLev", NetworkUtils.getBatteryLevel(context));
            res.put("AvailableRAM", NetworkUtils.getAvailableRam(context));
            res.put("TestID", result.getTestUUID());
            res.put("Timestamp", result.getDate().getTime());
            res.put("Brand", Build.BRAND);
            res.put("Device", Build.DEVICE);
            res.put("Hardware", Build.HARDWARE);
            res.put("BuildId", Build.ID);
            res.put("ActiveConnection", activeConnection);
            res.put("DeviceInfo", deviceInfo);
            res.put("PackageName", packageName);
            res.put("UniqueID", uniqueID);
            res.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            if (platform != null && !platform.isEmpty()) res.put("OS", platform);

            // A compact pipe-separated summary of the main results. Server fields are appended
            // separately, so a failure there still leaves the basic values.
            String shortResult = "Time=" + result.getDate().getTime() +
                    "|PacketLoss=" + result.getPacketLoss() +
                    "|PacketLossUL=" + result.getPacketLossUL() +
                    "|PacketLossDL=" + result.getPacketLossDL() +
                    "|Ping=" + result.getPing() +
                    "|Jitter=" + result.getJitter() +
                    "|DownloadSpeed=" + result.getDownloadSpeed() +
                    "|UploadSpeed=" + result.getUploadSpeed() +
                    "|TestLength=" + result.getLength();

            try {
                shortResult += "|Domain=" + result.getServer().Domain +
                        "|Server=" + result.getServer().printInfo() +
                        "|ServerID=" + result.getServer().Id +
                        "|IP=" + result.UserIP;
            } catch (Exception ignore) {
            }
            // TestStatus comes from SpeedTestResult.isValid().
            if (result.isValid())
                shortResult += "|TestStatus=OK";
            else shortResult += "|TestStatus=ERROR";
            res.put("TestResult", shortResult);

        } catch (Exception e) {
            try {
                res.put("ERROR", e.getMessage());
            } catch (JSONException e1) {
                EDebug.l(e1);
            }
            EDebug.l(e);
        }

        sendToLogS(context, res);

    }

    /**
     * Resolves the log URL (an override wins), posts the JSON to "/logs", and on a 200 response
     * broadcasts an ST_SENT state and records counters. Any other outcome, an exception included
     * (status 0), stores the JSON with a "Backup" timestamp as a "logS" database row.
     */
    private void sendToLogS(Context context, JSONObject json) {
        String logS = AppSettings.getInstance(context).getLogServerUrl();
        String logSOverride = ConfigLoader.getLogUrlOverride(context);
        if (logSOverride != null)
            logS = logSOverride;

        // When the URL contains this host fragment and logging is not allowed, nothing is sent and
        // nothing is backed up.
        if (logS.contains("collector.example") && !AppSettings.getInstance(context).isLoggingAllowed()) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return;
        }

        EDebug.l("SpeedTest::sendToLogS: " + logS);
        int statusCode = 0;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            statusCode = ApiClient.getInstance().service.postLogs(logS + "/logs", body).execute().code();
        } catch (Exception e) {
            EDebug.l("Error send logS : " + e);
        }

        if (statusCode == 200) {
            EDebug.l("SpeedTest::sendToLogS:Success");
            Bundle bundle = new Bundle();
            bundle.putString("state", "ST_SENT");
            // The full JSON goes into the broadcast only when reporting is enabled; otherwise only
            // the state is sent.
            if (NetworkUtils.isReportingEnabled(context))
                bundle.putString("data", json.toString());
            CounterTracker.getInstance().record(context, CounterTracker.Event.LOG_S_SENT_RESULT);
            CounterTracker.getInstance().record(context, DebugCounters.Counter.SENT_LOG_S);
            NetworkUtils.sendStateBroadcast(context, bundle);
        } else {
            try {
                EDebug.l("! SpeedTest::sendToLogs:BACKUP! -> " + json.toString());
                json.put("Backup", System.currentTimeMillis());
                BackupEntity backupEntity = new BackupEntity();
                backupEntity.timestamp = System.currentTimeMillis();
                backupEntity.type = "logS";
                backupEntity.payload = json.toString();
                AppDatabase.getInstance(context).backupDao().insert(backupEntity);
                CounterTracker.getInstance().record(context, CounterTracker.Event.LOG_S_BACKUP_RESULT);
                CounterTracker.getInstance().record(context, DebugCounters.Counter.DB_LOG_S);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

    }

    /**
     * Re-sends a stored payload using the same URL and permission rules as sendToLogS. It returns
     * true only for status 200 and stores nothing on failure.
     */
    public static boolean sendBackupToLogS(Context context, String backup) {
        EDebug.l("SpeedTest:SendBackupToLogS - START");

        boolean isSuccess = false;
        String logS = AppSettings.getInstance(context).getLogServerUrl();
        String logSOverride = ConfigLoader.getLogUrlOverride(context);
        if (logSOverride != null)
            logS = logSOverride;

        if (logS.contains("collector.example") && !AppSettings.getInstance(context).isLoggingAllowed()) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return false;
        }

        EDebug.l("SpeedTest::sendToLogS: " + logS);
        int statusCode;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), backup);
            statusCode = ApiClient.getInstance().service.postLogs(logS + "/logs", body).execute().code();
        } catch (Exception e) {
            statusCode = 0;
            EDebug.l("Error send logS : " + e);
        }

        if (statusCode == 200) {
            isSuccess = true;
        }
        return isSuccess;
    }


    /**
     * Messages posted before startTest has created the handler are dropped.
     */
    private void sendMessage(int what, Object o) {
        Message m = new Message();
        m.what = what;
        m.obj = o;
        if (handler != null)
            handler.sendMessage(m);
    }

    /**
     * Runs on the main thread and turns each state code into its listener callback, casting obj to
     * the type the worker posted for that code. Any Throwable from a listener is logged so the
     * handler keeps working.
     */
    private void dispatchMessage(int what, Object o) {
        try {
            if (listener == null) return;
            String s = String.valueOf(o);
            switch (what) {
                case SpeedTestState.FINDING_BEST_SERVER: {
                    listener.onFindingBestServerStarted();
                    break;
                }

                case SpeedTestState.BEGIN: {
                    listener.onTestStarted();
                    break;
                }

                case SpeedTestState.TEST_PING: {
                    listener.onPingStarted();
                    break;
                }

                case SpeedTestState.TEST_PING_FINISHED: {
                    Integer[] results = (Integer[]) o;
                    int ping = results[0];
                    int jitter = results[1];
                    listener.onPingFinished(ping, jitter);
                    break;
                }

                case SpeedTestState.TEST_DOWNLOAD: {
                    listener.onDownloadTestStarted();
                    break;
                }

                case SpeedTestState.TEST_DOWNLOAD_PROGRESS: {
                    Double[] results = (Double[]) o;
                    int progress = results[0].intValue();
                    // Caps the download progress at 100, because the worker computes it from
                    // elapsed time, which can pass the configured download time.
                    progress = (progress > 100) ? 100 : progress;
                    double speed = NetworkUtils.roundTo(results[1], 2);
                    double transferredMb = results[2].doubleValue();
                    listener.onDownloadTestProgress(progress, speed, transferredMb);
                    break;
                }

                case SpeedTestState.TEST_DOWNLOAD_FINISHED: {
                    // The worker posts a Double; it arrives here through its String.valueOf text
                    // and is parsed back.
                    double value = Double.parseDouble(s);
                    listener.onDownloadTestFinished(value);
                    break;
                }

                case SpeedTestState.TEST_UPLOAD: {
                    listener.onUploadTestStarted();
                    break;
                }

                case SpeedTestState.TEST_UPLOAD_PROGRESS: {
                    Double[] results = (Double[]) o;
                    int progress = results[0].intValue();
                    double speed = NetworkUtils.roundTo(results[1], 2);
                    progress = (progress > 100) ? 100 : progress;
                    double transferredMb = results[2].doubleValue();
                    listener.onUploadTestProgress(progress, speed, transferredMb);
                    break;
                }

                case SpeedTestState.TEST_UPLOAD_FINISHED: {
                    double value = Double.parseDouble(s);
                    listener.onUploadTestFinished(value);
                    break;
                }

                case SpeedTestState.TEST_FINISHED: {
                    listener.onTestFinished((SpeedTestResult) o);
                    break;
                }
                // All three server failures call onFetchServerFailed with their own code, so the
                // listener can tell them apart.
                case SpeedTestState.FETCH_SERVER_ERROR:
                case SpeedTestState.FETCH_SERVER_ERROR_ISP:
                case SpeedTestState.NO_SERVERS: {
                    EDebug.l("SpeedTestState.FETCH_SERVER_ERROR -> " + s);
                    listener.onFetchServerFailed(what);
                    break;
                }

                case SpeedTestState.TEST_INTERRUPTED: {
                    EDebug.l("SpeedTestState.TEST_INTERRUPTED -> " + s);
                    listener.onTestInterrupted(s);
                    break;
                }
                case SpeedTestState.TEST_WARNING:
                    EDebug.l("SpeedTestState.TEST_WARNING -> " + s);
                    listener.onTestWarning(s);
                    break;
                case SpeedTestState.TEST_FATAL_ERROR:
                    EDebug.l("SpeedTestState.TEST_FATAL_ERROR -> " + s);
                    listener.onTestFatalError(s);
                    break;


            }
        } catch (Throwable t) {
            EDebug.l(t);
        }
    }


    /**
     * Integer codes used as Message.what between the worker and dispatchMessage. FINISHED (0) is
     * only the idle value set by the constructors and has no dispatch case.
     */
    private static class SpeedTestState {
        private static final int BEGIN = 1;
        private static final int TEST_PING = 2;
        private static final int TEST_PING_FINISHED = 3;
        private static final int TEST_DOWNLOAD = 4;
        private static final int TEST_DOWNLOAD_FINISHED = 5;
        private static final int TEST_UPLOAD = 6;
        private static final int TEST_UPLOAD_FINISHED = 7;
        private static final int TEST_FINISHED = 8;
        private static final int TEST_INTERRUPTED = 9;
        private static final int TEST_DOWNLOAD_PROGRESS = 10;
        private static final int TEST_UPLOAD_PROGRESS = 11;
        private static final int FETCH_SERVER_ERROR = 12;
        private static final int FINDING_BEST_SERVER = 13;
        private static final int TEST_FATAL_ERROR = 14;
        private static final int TEST_WARNING = 15;
        private static final int FETCH_SERVER_ERROR_ISP = 16;
        private static final int NO_SERVERS = 17;
        private static final int FINISHED = 0;
    }
}
