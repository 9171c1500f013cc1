/*
 * Static helpers for connectivity, telephony and device state, the broadcasts that announce the
 * SDK's run state, and the arithmetic and text formatting of results. Network types go through
 * getOverrideNetworkType, which briefly registers a PhoneStateListener on a throwaway looper
 * thread to read the display info, and getConnectionTypeName, which maps platform codes plus the
 * SDK's own NR_NSA and NR_ADVANCED codes to short names. The only shared state is the
 * service-state looper thread and its listener, set up by registerServiceStateListener. The
 * cell-id helpers split packed cell identities into node and cell parts.
 */
package com.bradania.android.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.settings.AppSettings;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connection, device and run-state helpers, and the number and text formatting the results use.
 */
public final class NetworkUtils {

    /**
     * The senders below set this app's package on every broadcast, so only its own receivers get
     * them.
     */
    public static final String STATE_ACTION = "com.bradania.android.sdk.STATE_ACTION";
    public static final String ACTIVE_TEST_IS_WORKING_ACTION = "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION";
    public static final String ACTIVE_TEST_FINISHED_ACTION = "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION";

    /** Network type codes for the two NR non-standalone modes, above the platform's own codes. */
    public static final int NR_NSA = 100;
    public static final int NR_ADVANCED = 101;

    /**
     * Created by the first registration and reused by every later one, so all service-state
     * callbacks run on this one thread.
     */
    private static HandlerThread serviceStateThread;
    /**
     * Read and replaced only inside tasks posted to serviceStateThread, so the swaps happen in
     * posting order.
     */
    private static PhoneStateListener serviceStateListener;

    private NetworkUtils() {
    }

    // ============================================================================================
    // Connection and device
    // ============================================================================================

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // Null when there is no default network or the service call fails; every caller reads null
        // as not connected.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Looks at the default network only, so a Wi-Fi link that is not the default counts as not
        // connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static WifiInfo getWifiInfo(Context context) {
        try {
            // The Wi-Fi service is taken from the application context, which outlives any activity
            // passed in.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * False when the stored config sends results over Wi-Fi only and the device is not on Wi-Fi.
     */
    public static boolean isAllowedConnection(Context context) {
        Config config = ConfigManager.getInstance(context).getConfig();
        // Boolean.TRUE.equals lets an absent config, settings block or flag read as false, so any
        // connection is then allowed.
        boolean wifiOnly = config != null && config.getSettings() != null
                && config.getSettings().getSendingResults() != null
                && Boolean.TRUE.equals(config.getSettings().getSendingResults().wifiOnly);
        return !wifiOnly || isWifiConnected(context);
    }

    public static boolean isRoaming(Context context, TelephonyManager telephonyManager) {
        try {
            return telephonyManager != null && telephonyManager.isNetworkRoaming();
        } catch (Exception e) {
            EDebug.l(e);
            return false;
        }
    }

    public static Integer getDataNetworkType(Context context, TelephonyManager telephonyManager) {
        try {
            // A null manager or a denied permission throws here; both are logged and give null.
            return telephonyManager.getDataNetworkType();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * The display override of the current network (TelephonyDisplayInfo: 0 none, 1 LTE_CA,
     * 2 LTE_ADVANCED_PRO, 3 NR_NSA, 4 NR_NSA_MMWAVE, 5 NR_ADVANCED), or null when it is unknown.
     */
    public static Integer getOverrideNetworkType(TelephonyManager telephonyManager) {
        TelephonyDisplayInfo info = getDisplayInfo(telephonyManager);
        // The raw TelephonyDisplayInfo code, unlike the overload below, which maps to the SDK's
        // own codes.
        return info == null ? null : info.getOverrideNetworkType();
    }

    /**
     * The network type the display info reports, with the NR non-standalone modes given as
     * NR_NSA (100) and NR_ADVANCED (101). Null when it is unknown.
     */
    public static Integer getOverrideNetworkType(Context context, TelephonyManager telephonyManager) {
        TelephonyDisplayInfo info = getDisplayInfo(telephonyManager);
        if (info == null) {
            return null;
        }
        // Example: NR_NSA gives 100; NR_NSA_MMWAVE and NR_ADVANCED both give 101; NONE, LTE_CA and
        // LTE_ADVANCED_PRO fall to the reported network type, such as
        // TelephonyManager.NETWORK_TYPE_LTE (13).
        switch (info.getOverrideNetworkType()) {
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                return NR_NSA;
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE:
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED:
                return NR_ADVANCED;
            default:
                return info.getNetworkType();
        }
    }

    /** The NR mode carried over an LTE anchor, or null when there is none. */
    public static Integer getSecondaryNetworkType(Context context, TelephonyManager telephonyManager) {
        // Starts a new display-info query of its own, with another wait of up to 500 ms.
        Integer type = getOverrideNetworkType(context, telephonyManager);
        // type is unboxed for the comparison, so it matches by value.
        return type != null && (type == NR_NSA || type == NR_ADVANCED) ? type : null;
    }

    /**
     * Asks the telephony service for its display info: a listener registered on its own looper
     * is answered with the current value. Waits at most 500 ms.
     */
    private static TelephonyDisplayInfo getDisplayInfo(final TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return null;
        }
        // One-slot arrays let the posted task and the listener, which run on the helper thread,
        // hand the result and the listener back to this thread.
        final TelephonyDisplayInfo[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("SDK_display_info");
        thread.start();
        final PhoneStateListener[] listener = {null};
        // The listener is built inside the posted task so it belongs to the new thread's looper
        // and its callback arrives there, leaving the calling thread free to wait on the latch.
        new android.os.Handler(thread.getLooper()).post(() -> {
            listener[0] = new PhoneStateListener() {
                @Override
                public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
                    result[0] = displayInfo;
                    latch.countDown();
                }
            };
            try {
                telephonyManager.listen(listener[0], PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
            } catch (Exception e) {
                EDebug.l(e);
                // Counting down on a failed registration ends the wait at once instead of after
                // 500 ms.
                latch.countDown();
            }
        });
        try {
            // A timeout leaves result[0] null, which callers read as unknown.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (listener[0] != null) {
                // Unregisters so the telephony service stops calling a listener whose looper is
                // about to quit.
                telephonyManager.listen(listener[0], PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        // Ends the looper; every call starts a thread of its own.
        thread.quit();
        return result[0];
    }

    /**
     * Only the SDK's two NR modes and standalone NR have names; every other type gives "".
     */
    public static String get5gModeName(int networkType) {
        switch (networkType) {
            case NR_NSA:
                return "NR_NSA";
            case NR_ADVANCED:
                return "NR_ADVANCED";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR_SA";
            default:
                return "";
        }
    }

    /**
     * Short technology name of a network type. Integer.MAX_VALUE (unset) gives "".
     */
    public static String getConnectionTypeName(int networkType) {
        if (networkType == Integer.MAX_VALUE) {
            return "";
        }
        // The SDK's codes 100 and 101 are tested before the platform switch, where they would fall
        // to "UNKNOWN". Example: 101 gives "NR", TelephonyManager.NETWORK_TYPE_HSPAP gives
        // "WCDMA", TelephonyManager.NETWORK_TYPE_UNKNOWN gives "UNKNOWN".
        if (networkType == NR_NSA || networkType == NR_ADVANCED || networkType == TelephonyManager.NETWORK_TYPE_NR) {
            return "NR";
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            return "IWLAN";
        }
        if (isLteNetworkType(networkType)) {
            return "LTE";
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
            return "TD_SCDMA";
        }
        if (isWcdmaNetworkType(networkType)) {
            return "WCDMA";
        }
        if (isGsmNetworkType(networkType)) {
            return "GSM";
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "CDMA";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isGsmNetworkType(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_GPRS
                || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                || networkType == TelephonyManager.NETWORK_TYPE_GSM;
    }

    public static boolean isWcdmaNetworkType(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_UMTS
                || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSPAP;
    }

    public static boolean isLteNetworkType(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_LTE || networkType == 19; // 19: LTE_CA
    }

    /** The active connection label: "5G" when the display override is an NR mode. */
    public static String getActiveConnection(String typeName, Integer overrideType) {
        // With the codes of getOverrideNetworkType(TelephonyManager), values above 2 are NR_NSA,
        // NR_NSA_MMWAVE and NR_ADVANCED; 0 to 2 and null keep typeName.
        if (overrideType != null && overrideType > 2) {
            return "5G";
        }
        return typeName;
    }

    public static boolean isVpnActive() {
        try {
            // An interface counts only while it is up and its name starts with tun, ppp or pptp;
            // any failure, including no interface list at all, answers false.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("pptp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Null when the battery state cannot be read. */
    public static Boolean isCharging(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // Null, unlike false, marks an unreadable battery state.
            return bm == null ? null : bm.isCharging();
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }

    /** Battery level in percent, -1 when unknown. */
    public static int getBatteryLevel(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                // The capacity property in percent; -1 comes only from an absent manager or a
                // throwing call.
                return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return -1;
    }

    /** Available memory in MB. */
    public static long getAvailableRam(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Integer division by 1048576 bytes per MB: 3221225472 bytes gives 3072; a failure
            // gives -1.
            return memoryInfo.availMem / (1024 * 1024);
        } catch (Exception e) {
            EDebug.l(e);
            return -1;
        }
    }

    public static String getOsName() {
        return "Android";
    }

    /** True off Wi-Fi on a 2G or early 3G link, where one transfer thread is enough. */
    public static boolean shouldUseSingleThread(Context context, TelephonyManager telephonyManager) {
        // Wi-Fi is checked first, so a slow cellular type under a Wi-Fi connection still answers
        // false; an unknown type answers false too.
        if (isWifiConnected(context)) {
            return false;
        }
        Integer type = getDataNetworkType(context, telephonyManager);
        if (type == null) {
            return false;
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            default:
                return false;
        }
    }

    // ============================================================================================
    // Run state
    // ============================================================================================

    /** Tells the passive service that an active test (a probe command run) started or ended. */
    public static void setCommandRunning(Context context, boolean running) {
        Intent intent = new Intent(running ? ACTIVE_TEST_IS_WORKING_ACTION : ACTIVE_TEST_FINISHED_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void setSpeedTestActive(Context context, boolean active) {
        Bundle bundle = new Bundle();
        // The state travels as the Bundle's "state" key through sendStateBroadcast, under
        // STATE_ACTION.
        bundle.putString("state", active ? "WST_STARTED" : "WST_FINISHED");
        sendStateBroadcast(context, bundle);
    }

    /** Sends the SDK's state (the Bundle's "state" key and its data) to this app's receivers. */
    public static void sendStateBroadcast(Context context, Bundle bundle) {
        Intent intent = new Intent(STATE_ACTION);
        intent.setPackage(context.getPackageName());
        // putExtras copies every key of the bundle, so data beside "state" reaches the receivers
        // as well.
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * True while the unique work of that name is enqueued or running. An interrupted wait keeps the
     * interrupt for the caller and answers true, so a thread being stopped starts no work.
     */
    public static boolean isWorkerRunning(Context context, String uniqueWorkName) {
        try {
            // get() blocks until WorkManager answers; entries in any state but RUNNING or ENQUEUED
            // are passed over, and a name with no work yields an empty list and false.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get()) {
                if (info.getState() == WorkInfo.State.RUNNING || info.getState() == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        } catch (Exception e) {
            // Any other failure is logged and answers false.
            EDebug.l(e);
        }
        return false;
    }

    public static boolean isReportingEnabled(Context context) {
        return AppSettings.getInstance(context).isReportingEnabled();
    }

    /**
     * Receives each service-state change on the SDK_service_state thread, not on the registering
     * thread.
     */
    public interface ServiceStateCallback {
        void onServiceState(ServiceState state);
    }

    /**
     * Keeps one service-state listener on a looper of its own; a new registration replaces the
     * previous one.
     */
    public static synchronized void registerServiceStateListener(Context context, final ServiceStateCallback stateCallback) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        if (serviceStateThread == null) {
            serviceStateThread = new HandlerThread("SDK_service_state");
            serviceStateThread.start();
        }
        final Looper looper = serviceStateThread.getLooper();
        // The work is posted so the listener is built on the looper thread, which then receives
        // its callbacks, and so the old listener's removal and the new one's registration run in
        // order after earlier posts.
        new android.os.Handler(looper).post(() -> {
            try {
                if (serviceStateListener != null) {
                    tm.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
                }
                serviceStateListener = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        stateCallback.onServiceState(serviceState);
                    }
                };
                tm.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            } catch (Exception e) {
                EDebug.l(e);
            }
        });
    }

    // ============================================================================================
    // Numbers and text
    // ============================================================================================

    public static double roundTo(double value, int places) {
        // BigDecimal cannot hold NaN or infinity, so those pass through unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through Double.toString rounds the shortest decimal text, not the binary value:
        // 2.675 gives 2.68, where new BigDecimal(2.675) holds 2.67499… and gives 2.67. Example:
        // roundTo(51.123456, 5) is 51.12346.
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static float roundTo(float value, int places) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Float.toString keeps the float's short decimal form, so 0.1f is rounded as 0.1 rather
        // than 0.100000001….
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    /** Sleeps without a checked exception; an interrupt ends the sleep and stays flagged. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The flag is set again so a loop around this call can see the interrupt and stop.
            Thread.currentThread().interrupt();
        }
    }

    /** Writes the connection the results went over. */
    public static void putNetworkInfo(Context context, JSONObject json) {
        try {
            NetworkInfo info = getActiveNetworkInfo(context);
            // getTypeName gives the platform's label such as "WIFI" or "MOBILE"; "NONE" marks no
            // default network.
            json.put("ConnectionType", info == null ? "NONE" : info.getTypeName());
            // Wi-Fi gets signal, link speed and frequency; any other connection, none included,
            // gets the operator fields instead.
            if (isWifiConnected(context)) {
                WifiInfo wifiInfo = getWifiInfo(context);
                if (wifiInfo != null) {
                    json.put("WifiRSSI", wifiInfo.getRssi());
                    json.put("WifiLinkSpeed", wifiInfo.getLinkSpeed());
                    json.put("WifiFrequency", wifiInfo.getFrequency());
                }
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    json.put("NetworkOperator", tm.getNetworkOperator());
                    json.put("NetworkOperatorName", tm.getNetworkOperatorName());
                    // isRoaming catches its own failures, so the operator fields already written
                    // stay.
                    json.put("Roaming", isRoaming(context, tm));
                }
            }
        } catch (Exception e) {
            // A put or service failure is logged; keys written before it stay in the object.
            EDebug.l(e);
        }
    }

    /** Time-keyed readings as JSON, one key per time stamp. */
    public static JSONObject mapToJson(HashMap<Long, String> map) {
        JSONObject json = new JSONObject();
        try {
            // Keys follow HashMap order, not time order; a null map lands in the catch and gives
            // an empty object.
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }

    /** Time-keyed readings as text, oldest first, one "time: reading" line each. */
    public static String mapToString(HashMap<Long, String> map) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts by the Long keys: {2000: "b", 1000: "a"} gives "1000: a\n2000:
        // b\n".
        for (Map.Entry<Long, String> entry : new TreeMap<>(map).entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    /** Removes control characters, quotes and backslashes, which break the result text. */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        // \p{Cntrl} covers the ASCII control characters, newline and tab included, so a"b\c
        // followed by a newline becomes abc.
        return text.replaceAll("[\\p{Cntrl}\"\\\\]", "");
    }

    /** MD5 of the text, as 32 hex digits. */
    public static String hashString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a Byte in its unsigned two-digit form, so -1 becomes ff and the 16
                // digest bytes give 32 digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            EDebug.l(e);
            // The fallback is String.hashCode in decimal, a different format from the hex digest.
            return String.valueOf(text.hashCode());
        }
    }

    /** "key:count|key:count|..." */
    public static String sparseToString(SparseIntArray array) {
        StringBuilder sb = new StringBuilder();
        // SparseIntArray keeps its keys ascending, and every pair ends with '|': {3: 5, 7: 1}
        // gives "3:5|7:1|", an empty array "".
        for (int i = 0; i < array.size(); i++) {
            sb.append(array.keyAt(i)).append(':').append(array.valueAt(i)).append('|');
        }
        return sb.toString();
    }

    public static JSONObject sparseIntArrayToJson(SparseIntArray array) {
        JSONObject json = new JSONObject();
        try {
            // A null array gives an empty object; keys become decimal strings.
            for (int i = 0; array != null && i < array.size(); i++) {
                json.put(String.valueOf(array.keyAt(i)), array.valueAt(i));
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return json;
    }

    /** Coefficient of variation in percent: standard deviation over mean. 0 for no samples. */
    public static double deviationPercent(List<Double> samples) {
        if (samples == null || samples.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (double s : samples) {
            sum += s;
        }
        double mean = sum / samples.size();
        // A mean of 0 returns 0 instead of dividing by zero.
        if (mean == 0) {
            return 0;
        }
        double squares = 0;
        for (double s : samples) {
            squares += (s - mean) * (s - mean);
        }
        // Population deviation, divided by n. Example: 8 and 12 have mean 10, squares 4 + 4 = 8, 8
        // / 2 = 4, root 2, so 2 * 100 / 10 = 20. Math.abs keeps the result positive for a negative
        // mean.
        return Math.sqrt(squares / samples.size()) * 100.0 / Math.abs(mean);
    }

    /** Mean absolute difference of consecutive samples, in ms. 0 for fewer than two samples. */
    public static double calculateJitter(List<Float> samples) {
        if (samples == null || samples.size() < 2) {
            return 0;
        }
        double sum = 0;
        for (int i = 1; i < samples.size(); i++) {
            sum += Math.abs(samples.get(i) - samples.get(i - 1));
        }
        // Example: 10, 14, 11 gives (4 + 3) / 2 = 3.5.
        return sum / (samples.size() - 1);
    }

    /**
     * Drops the slowest 30% and the fastest 10% of the samples (ramp-up and bursts) and keeps the
     * rest in their order. At least one sample stays.
     */
    public static List<Long> filterSamples(List<Long> samples) {
        List<Long> result = new ArrayList<>();
        if (samples == null || samples.isEmpty()) {
            return result;
        }
        int n = samples.size();
        // Indices sorted by their values give each sample a rank (List.sort is stable, so equal
        // values keep their index order); keep marks ranks low to high - 1, and the last pass
        // copies the marked samples in their original order.
        List<Integer> byValue = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byValue.add(i);
        }
        byValue.sort(Comparator.comparing(samples::get));
        boolean[] keep = new boolean[n];
        int low = (int) (n * 0.3);
        // Example: n = 10 gives low 3 and high max(10 - 1, 4) = 9, keeping ranks 3 to 8, six
        // samples. n = 1 gives low 0 and high 1; n = 2 keeps both, since (int) 0.2 is 0.
        int high = Math.max(n - (int) (n * 0.1), low + 1);
        for (int rank = low; rank < high; rank++) {
            keep[byValue.get(rank)] = true;
        }
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(samples.get(i));
            }
        }
        return result;
    }

    /**
     * True when the current time of day lies outside every "HH:mm" window. A window whose end is
     * before its start runs over midnight; a window that cannot be read is ignored.
     */
    public static boolean isAllowedByHourRanges(ArrayList<Command.DateRangeString> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        // Minutes since midnight in the device's time zone, 0 to 1439.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (Command.DateRangeString range : ranges) {
            try {
                int from = minuteOfDay(range.from);
                int to = minuteOfDay(range.to);
                // The end is exclusive. Example 22:00 to 06:00: from 1320 > to 360, so 23:30
                // (1410) and 05:00 (300) are inside and skip the command. A window with equal ends
                // matches no minute.
                boolean inside = from <= to ? minute >= from && minute < to : minute >= from || minute < to;
                if (inside) {
                    EDebug.l("@ NetworkUtils::isAllowedByHourRanges: command skipped by hour range");
                    return false;
                }
            } catch (Exception e) {
                // A null or malformed bound, such as "7" with no colon, throws in minuteOfDay, and
                // that window is passed over.
                EDebug.l(e);
            }
        }
        return true;
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        // "07:30" gives 450. Hours and minutes are not range-checked, so "25:00" gives 1500.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    // ============================================================================================
    // Cell id parts
    // ============================================================================================

    private static boolean isUnavailable(long cellId) {
        // Negative values and the platform's Integer.MAX_VALUE and Long.MAX_VALUE unavailable
        // markers all count as no id; the part getters then answer Integer.MAX_VALUE.
        return cellId < 0 || cellId == Integer.MAX_VALUE || cellId == Long.MAX_VALUE;
    }

    /** RNC of a 28-bit UTRAN cell id. */
    public static int getWcdmaRnc(long cellId) {
        // Example: 0x0ABC1234 gives RNC 0xABC here and cell 0x1234 from getWcdmaCellId.
        return isUnavailable(cellId) ? Integer.MAX_VALUE : (int) (cellId >> 16);
    }

    public static int getWcdmaCellId(long cellId) {
        return isUnavailable(cellId) ? Integer.MAX_VALUE : (int) (cellId & 0xFFFF);
    }

    /** eNodeB id of a 28-bit E-UTRAN cell id. */
    public static int getLteEnbId(long cellId) {
        // Example: 0x1A2B3C4 gives eNodeB 0x1A2B3 here and sector 0xC4 from getLteSectorId.
        return isUnavailable(cellId) ? Integer.MAX_VALUE : (int) (cellId >> 8);
    }

    public static int getLteSectorId(long cellId) {
        return isUnavailable(cellId) ? Integer.MAX_VALUE : (int) (cellId & 0xFF);
    }

    /** gNodeB id of a 36-bit NR cell id with a 22-bit gNodeB id. */
    public static int getNrEnbId(long cellId) {
        // The low 14 bits are the cell part read by getNrCellId: 0x400005 gives gNodeB 0x100 here
        // and cell 5 there.
        return isUnavailable(cellId) ? Integer.MAX_VALUE : (int) (cellId >> 14);
    }

    public static int getNrCellId(long cellId) {
        return isUnavailable(cellId) ? Integer.MAX_VALUE : (int) (cellId & 0x3FFF);
    }
}
