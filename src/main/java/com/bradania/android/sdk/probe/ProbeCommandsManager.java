/*
 * Runs scripted network probe commands, gathers device, location, radio and subscription context,
 * and uploads the combined result as JSON to a "/logc" endpoint. runCommand splits a request on
 * "<CMD>", dispatches each segment by its prefix to a handler, and joins the outputs into one
 * pipe-delimited string. When the request's destinations include "logc", it hands that text and
 * the signal collections it filled to prepareLogCData, which builds the JSON and calls sendToLogC.
 * When that upload does not get HTTP 200, the payload is stored as a backup row, and
 * sendBackupToLogC can later post such stored text. The static serviceState and lastUsedMb fields
 * are shared across calls and overwritten by each run.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.DebugCounters;
import com.bradania.android.sdk.Models.SignalStrengthValues;
import com.bradania.android.sdk.Models.UPnPDevice;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PacketLossTwamp;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.VoIP.VoipConfig;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.measurement.SubscriptionHelper;
import com.bradania.android.sdk.positioning.GdprHelper;
import com.bradania.android.sdk.positioning.PositionDetector;
import com.bradania.android.sdk.positioning.UpnpDiscovery;
import com.bradania.android.sdk.settings.AppSettings;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.CounterTracker;
import com.bradania.android.sdk.utils.LocationProvider;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.LogCDeviceInfoWriter;
import com.bradania.android.sdk.utils.NetworkUtils;
import com.bradania.android.sdk.utils.SignalStrengthRanges;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no instance state, so every caller shares the two public fields
 * below and the static state in CommandHandlers that runCommand sets.
 */
public final class ProbeCommandsManager {


    /**
     * Latest ServiceState delivered by the listener that runCommand registers on API 28 and above;
     * it stays null until the first callback and is never cleared here.
     */
    public static ServiceState serviceState = null;
    /**
     * Mobile data, in MiB, used by the most recent runCommand that reached its end; reset to 0 at
     * the start of each run, so it reads 0 during a run, after a run that threw, and after a run
     * whose result was empty.
     */
    public static float lastUsedMb = 0f;

    /**
     * Posts already-serialized text, such as a stored backup payload, to base URL plus "/logc" and
     * returns true only on HTTP 200. Any other status or any exception returns false, and an
     * opened connection is disconnected in the finally block. Unlike sendToLogC it does not check
     * the connection type or the background-testing flag.
     */
    public static boolean sendBackupToLogC(final Context context, String sendStringProbeJson) {
        EDebug.l("ProbeCommandsManager:SendBackupToLogc - START");
        HttpURLConnection conn = null;
        try {

            // The override from ConfigLoader, when non-null, replaces the configured base URL
            // entirely; "/logc" is appended afterwards in both cases.
            String baseUrl = AppSettings.getInstance(context).getLogCUrl();
            String customUrl = ConfigLoader.getLogUrlOverride(context);
            if (customUrl != null) {
                baseUrl = customUrl;
            }
            // Only base URLs containing this host marker are gated by the logc permission flag;
            // any other URL is posted without that check.
            if(baseUrl.contains("collector.example") && !AppSettings.getInstance(context).isLogCAllowed()) {
                EDebug.l("ProbeCommandsManager::sendBackupToLogC - permission denied");
                return false;
            }

            EDebug.l("ProbeCommandsManager:SendBackupToLogc: URL -> " + baseUrl + "/logc");
            URL url = new URL(baseUrl + "/logc");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a precomputed Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Connect and read timeouts are each 60 000 ms, so a stalled server can hold the
            // calling thread for a long time; this method should not run on the main thread.
            conn.setConnectTimeout(60*1000);
            conn.setReadTimeout(60*1000);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(sendStringProbeJson.replace("\\\\u", "\\u").getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            // getResponseCode completes the exchange; only 200 counts as success, so a 201 or 204
            // still returns false and the caller keeps the backup.
            final int responseCode = conn.getResponseCode();
            EDebug.l("ProbeCommandsManager:SendBackupToLogc:Response:" + responseCode);
            if (responseCode == 200) {
                // Both the event counter and the debug counter are recorded only for a 200
                // response, so failed resends leave them unchanged.
                CounterTracker.getInstance().record(context, CounterTracker.Event.LOG_C_SENT_RESULT_FROM_DB);
                CounterTracker.getInstance().record(context, DebugCounters.Counter.SENT_LOG_C);
                return true;
            }

        } catch (Exception ex) {
            EDebug.l(ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Sends a freshly built probe JSON through the ApiClient service and returns nothing. It
     * silently skips the upload when the permission gate, the allowed-connection check or the
     * background-testing flag fails. On any non-200 outcome, including an exception during the
     * call, the payload is stamped and stored as a backup row instead.
     */
    public static void sendToLogC(final Context context, JSONObject jsonProbe) {
        // Base URL selection and the permission gate mirror sendBackupToLogC, so both paths post
        // to the same endpoint.
        String baseUrl = AppSettings.getInstance(context).getLogCUrl();
        String customUrl = ConfigLoader.getLogUrlOverride(context);
        if (customUrl != null) {
            baseUrl = customUrl;
        }
        if (baseUrl.contains("collector.example") && !AppSettings.getInstance(context).isLogCAllowed()) {
            EDebug.l("ProbeCommandsManager::sendToLogC - permission denied");
            return;
        }

        // The decision comes from NetworkUtils.isAllowedConnection; the log text names a wifi-only
        // rule, but the actual rule is whatever that method returns.
        if(!NetworkUtils.isAllowedConnection(context)) {
            EDebug.l("ProbeCommandsManager::sendToLogC - only wifi connection allowed");
            return;
        }

        // When background testing is disabled the probe is dropped and, unlike a failed upload, is
        // not written to the backup table.
        if(!ConfigManager.getInstance(context).isBackgroundTestingEnabled()){
            EDebug.l("ProbeCommandsManager::Background testing disabled");
            return;
        }

        // Stays 0 when building or executing the call throws, which sends the payload into the
        // backup branch below.
        int responseCode = 0;
        try {
            // The JSON text is sent as UTF-8 with an explicit charset in the media type.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonProbe.toString());
            // execute() blocks the calling thread until a response or a failure, and only the
            // status code is read; the response body is not examined.
            responseCode = ApiClient.getInstance().service.postLogC(baseUrl + "/logc", body).execute().code();
        } catch (Exception ex) {
            EDebug.l("Error send logc : " + ex);
        }

        EDebug.l("ProbeCommandsManager:sendToLogC: URL -> " + baseUrl);
        EDebug.l("ProbeCommandsManager:sendToLogC:Response:" + responseCode);

        // Every non-200 status, including 0 from an exception, lands here, so a reachable server
        // that rejects the payload also produces a backup row.
        if (responseCode != 200) {
            try {
                EDebug.l("ProbeCommandsManager::sendToLogC:BACKUP! -> " + jsonProbe.toString());
                // The "Backup" key records when the attempt failed and is put before
                // serialization, so the stored payload carries it; this also changes the caller's
                // JSONObject.
                jsonProbe.put("Backup", System.currentTimeMillis());

                BackupEntity backupEntity = new BackupEntity();
                // Read separately from the "Backup" value, so the two timestamps can differ by a
                // few milliseconds.
                backupEntity.timestamp = System.currentTimeMillis();
                // The "logC" type tags the row so backup rows can be told apart by kind.
                backupEntity.type = "logC";
                backupEntity.payload = jsonProbe.toString();

                // Inserted on the calling thread; if the insert throws, the exception is only
                // logged and this probe is lost.
                AppDatabase.getInstance(context).backupDao().insert(backupEntity);
                // Backup counters are recorded only after the insert succeeds, because a throwing
                // insert skips straight to the catch.
                CounterTracker.getInstance().record(context, CounterTracker.Event.LOG_C_BACKUP_RESULT);
                CounterTracker.getInstance().record(context, DebugCounters.Counter.DB_LOG_C);
            } catch (Exception ex) {
                EDebug.l(ex);
            }
        }
    }

    /**
     * Builds the full logc JSON for one command run and always passes it to sendToLogC, even when
     * collection failed partway. Most optional sections sit in their own try blocks, so one
     * failure there is logged without discarding the rest. An exception in the outer block adds
     * "ERROR" and still sends whatever had been gathered. mapConnectionStrength must not be null,
     * or the outer catch fires and later fields are missing.
     */
    public static void prepareLogCData(Context context, String commandName, String commandResult, JSONObject jsonCommandResult, HashMap<Long, String> mapSignals, HashMap<Long, String> mapServiceState, SignalStrengthValues signalStrengthSummary, List<String> mapConnectionStrength) {
        EDebug.l("ProbeCommandsManager:prepareDataForLogC - START");
        JSONObject jsonInfo = new JSONObject();
        try {

            // These four values bound how long and how many samples LocationProvider may use
            // before returning a fix.
            int minSamples = ConfigManager.getInstance(context).getLocationMinSamples();
            int maxSamples = ConfigManager.getInstance(context).getLocationMaxSamples();
            long forceGetLocation = ConfigManager.getInstance(context).getLocationTimeout();
            long cacheDuration = ConfigManager.getInstance(context).getLocationMaxAgeMs();

            // Combines a fixed SDK version string with the host app's versionName, which is "-"
            // when that lookup fails.
            jsonInfo.put("Version",  "4.2.282" + "|" + getAppVersionName(context));

            // If no fresh fix arrives within the configured bounds, the last known location is
            // used, and that can also be null, which leaves out the Location block.
            Location mLocation = LocationProvider.getInstance(context).getLocation(forceGetLocation, minSamples, maxSamples, cacheDuration);
            if (mLocation == null) {
                mLocation = LocationProvider.getInstance(context).getLastLocation();
            }

            String osName = NetworkUtils.getOsName();
            // Country code and city are derived from the chosen location; the country code also
            // decides the GDPR branch for UniqueID further down.
            String countryCodeFromLocation = LocationUtils.getCountryCode(context, mLocation);
            String city = LocationUtils.getCityName(context, mLocation, true);
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String applicationId = context.getPackageName();

            // Get TelephonyManager with SubscriptionId
            TelephonyManager tm = SubscriptionHelper.getInstance().getDataTelephonyManager(context);

            // The key is written only when charging state is known, as 1 for charging and 0
            // otherwise.
            Boolean isCharging = NetworkUtils.isCharging(context);
            if(isCharging != null) {
                jsonInfo.put("Charging", isCharging ? 1 : 0);
            }

            // The name comes from the telephony network type with its fallbacks, or null when the
            // data TelephonyManager is null.
            String networkType = ProbeCommandsManager.getNetworkTypeName(context, tm);
            // When this Integer is null, org.json put removes the key instead of storing null, so
            // OverrideNetworkType is then absent.
            Integer networkTypeId = NetworkUtils.getOverrideNetworkType(tm);
            String activeConnection =  NetworkUtils.getActiveConnection(networkType, networkTypeId);
            jsonInfo.put("OverrideNetworkType", networkTypeId);

            // Connection samples are copied into a JSON array in list order; the key is left out
            // when nothing was recorded.
            if(!mapConnectionStrength.isEmpty()){
                JSONArray connJArr = new JSONArray();
                for (String connection : mapConnectionStrength) {
                    connJArr.put(connection);
                }
                jsonInfo.put("ActiveConnectionCh", connJArr);
            }

            jsonInfo.put("isVpnActive", NetworkUtils.isVpnActive());

            // The Location block is written only for a non-null fix; coordinates and altitude go
            // through NetworkUtils.roundTo with 5 places, accuracy and speed with 2.
            if (mLocation != null) {
                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put("Latitude", NetworkUtils.roundTo(mLocation.getLatitude(), 5));
                jsonLocation.put("Longitude", NetworkUtils.roundTo(mLocation.getLongitude(), 5));
                jsonLocation.put("Accuracy", NetworkUtils.roundTo(mLocation.getAccuracy(), 2));
                jsonLocation.put("Provider", mLocation.getProvider());
                jsonLocation.put("Altitude", NetworkUtils.roundTo(mLocation.getAltitude(), 5));
                jsonLocation.put("Speed", NetworkUtils.roundTo(mLocation.getSpeed(), 2));
                jsonLocation.put("Time", mLocation.getTime());
                jsonLocation.put("LocationSeconds", LocationProvider.getLocationSeconds(mLocation));

                jsonInfo.put("Location", jsonLocation);
            }

            if (countryCodeFromLocation != null && !countryCodeFromLocation.isEmpty())
                jsonInfo.put("CountryCodeL", countryCodeFromLocation);

            if (city != null && !city.isEmpty())
                jsonInfo.put("CityName", city);

            // LogCDeviceInfoWriter adds its own fields here; any key it writes that this method
            // also puts later is overwritten by the later value.
            LogCDeviceInfoWriter.writeDeviceInfo(context,jsonInfo);

            // Bandwidth estimates are optional; any failure while reading capabilities is
            // swallowed and both keys are omitted.
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (nc != null) {
                    // These are the platform's estimated link bandwidths in kbps for the active
                    // network, not measured throughput.
                    int downSpeed = nc.getLinkDownstreamBandwidthKbps();
                    int upSpeed = nc.getLinkUpstreamBandwidthKbps();

                    jsonInfo.put("DownstreamBandwidth", downSpeed);
                    jsonInfo.put("UpstreamBandwidth", upSpeed);
                }
            }catch (Exception e){

            }

            // Position fields are added only when outdoor detection is enabled in AppSettings, and
            // they receive the possibly null location.
            if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) {
                PositionDetector.addPositionFields(context, mLocation, jsonInfo);
            }

            // In a country that GdprHelper flags, the literal "NONE" replaces the stored unique
            // ID.
            String uniqueId = GdprHelper.isGdprCountry(context,countryCodeFromLocation) ? "NONE" : ConfigManager.getInstance(context).getUniqueId();

            String customerTag = ConfigManager.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty()) {
                jsonInfo.put("CustomerTag", customerTag);
            }

            String customerId = ConfigManager.getInstance(context).getCustomerId();
            if (customerId != null && !customerId.isEmpty())
                jsonInfo.put("CustomerID", customerId);

            // Separate PNT data as string
            try {
                // splitPntPayload strips the PNT segment from the command text before that segment
                // is parsed. commandResult is reassigned first, so if the PNT text is not valid
                // JSON the exception is logged, PNT is omitted and the stripped text is still used
                // below.
                String[] resultData = splitPntPayload(commandResult);
                commandResult = resultData[0];
                String pntData = resultData[1];

                // PNT
                if (pntData != null && !pntData.isEmpty())
                    jsonInfo.put("PNT", new JSONObject(pntData));

            } catch (Exception ex) {
                EDebug.l(ex);
            }


            // Network info
            NetworkUtils.putNetworkInfo(context, jsonInfo);

            // Other info
            jsonInfo.put("MSISDN", ConfigManager.getInstance(context).getMsisdn());
            // The value is put as returned; a null ID removes the key, because org.json put with
            // null deletes it.
            jsonInfo.put("UserID", ConfigManager.getInstance(context).getUserId());
            // ConfigWorker.triggerType is a static field read when the JSON is built, not when the
            // command started.
            jsonInfo.put("TriggerType", ConfigWorker.triggerType);
            jsonInfo.put("BatteryLev", NetworkUtils.getBatteryLevel(context));
            jsonInfo.put("AvailableRAM", NetworkUtils.getAvailableRam(context));
            // Records when this JSON is assembled, after all commands have finished, not when the
            // run began.
            jsonInfo.put("Timestamp", System.currentTimeMillis());
            jsonInfo.put("Brand", Build.BRAND);
            // Because the ID is generated before any backup is written, a resent backup keeps the
            // same TestID.
            jsonInfo.put("TestID", UUID.randomUUID().toString());//make a random id for each new finished test result

            jsonInfo.put("Device", Build.DEVICE);
            jsonInfo.put("Hardware", Build.HARDWARE);
            jsonInfo.put("BuildId", Build.ID);
            jsonInfo.put("ActiveConnection", activeConnection);
            jsonInfo.put("DeviceInfo", deviceInfo);

            jsonInfo.put("PackageName", applicationId);
            // Exactly one of JsonResult or CommandResult is written; runCommand passes null here,
            // so its text goes under CommandResult with any PNT segment removed.
            if (jsonCommandResult != null)
                jsonInfo.put("JsonResult", jsonCommandResult);
            else
                jsonInfo.put("CommandResult", commandResult);
            // runCommand passes the whole raw command script as the name, so CommandName holds
            // every segment with its "<CMD>" markers.
            jsonInfo.put("CommandName", commandName);
            jsonInfo.put("UniqueID", uniqueId);
            // Combines the API level and the release string, for example "33|13".
            jsonInfo.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);

            if(osName != null && !osName.isEmpty())
                jsonInfo.put("OS", osName);


            try {
                // Subscription info is keyed "subId_<id>"; only the entry of the default data
                // subscription receives the service state map, the signal maps and the summary.
                // For example, with data subscription 2 they are added inside "subId_2".
                JSONObject jsonSubscriptionInfo = SubscriptionHelper.getSubscriptionsJson(context);
                if(jsonSubscriptionInfo != null && jsonSubscriptionInfo.length() > 0) {
                    Integer dataSubscriptionId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                    if(dataSubscriptionId != null && jsonSubscriptionInfo.has("subId_" + dataSubscriptionId)) {
                        JSONObject jsonSubSpecificInfo = (JSONObject) jsonSubscriptionInfo.get("subId_" + dataSubscriptionId);

                        try {
                            // A copy of the map, not the live collection that signal monitoring
                            // filled, is turned into JSON.
                            if (!mapServiceState.isEmpty()) {
                                jsonSubSpecificInfo.put("ServiceStateMap", NetworkUtils.mapToJson(new HashMap<>(mapServiceState)));
                            }
                        }catch (Exception ex){
                            EDebug.l(ex);
                        }

                        try {
                            Config config = ConfigManager.getInstance(context).getConfig();
                            // Per-timestamp signal details are sent only when the config flag
                            // allows it, while the summary is always added; a null summary throws
                            // here and is only logged.
                            if (!mapSignals.isEmpty() && config != null && config.sendSignalStrengthDetails) {
                                jsonSubSpecificInfo.put("SignalStrengthsMap", NetworkUtils.mapToJson(new HashMap<>(mapSignals)));
                            }
                            jsonSubSpecificInfo.put("SignalStrengthsSummary", signalStrengthSummary.getJsonValue());
                        }catch (Exception ex){
                            EDebug.l(ex);
                        }
                    }
                    // Subscriptions is added whenever the helper returned a non-empty object, even
                    // if no entry matched the data subscription.
                    jsonInfo.put("Subscriptions", jsonSubscriptionInfo);
                }
            }catch (Exception ex){
                EDebug.l(ex);
            }

            try {
                // Each of the three values is written only when the helper returns non-null, so
                // missing ones leave their keys out.
                Integer defaultSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                if(defaultSubId != null)
                    jsonInfo.put("DefaultSubId", defaultSubId);
                Integer defaultSubDataId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                if(defaultSubDataId != null)
                    jsonInfo.put("DefaultDataSubId", defaultSubDataId);
                Integer phoneCount = SubscriptionHelper.getInstance().getPhoneCount(context);
                if(phoneCount != null)
                    jsonInfo.put("PhoneCount", phoneCount);
            }catch (Exception ex){
                EDebug.l(ex);
            }

        } catch (Exception ex) {
            // Marks the payload so the receiver can tell collection stopped early; a JSONException
            // while adding the marker is ignored.
            try {
                jsonInfo.put("ERROR", "System info error");
            }catch (JSONException _ex) {
            }
            EDebug.l(ex);
        }
        // Sending is outside the try, so the payload is sent even after an error; sendToLogC then
        // applies its own gates and backup handling.
        sendToLogC(context, jsonInfo);
    }

    /**
     * Returns a two-element array of remaining text and PNT text; the PNT text is null when
     * neither marker is present. For example "A=1|PNT=[PNT_START]{...}[PNT_END]|B=3" yields
     * "A=1|B=3" and "{...}". A null commandResult throws inside the try, is logged, and yields
     * {null, null}.
     */
    private static String[] splitPntPayload(String commandResult) {
        String[] outData = new String[]{commandResult, null};

        try {
            // PNT
            if (commandResult.contains("|PNT=[PNT_START]") || commandResult.contains("[PNT_END]")) {
                int indexStart = commandResult.indexOf("|PNT=[PNT_START]");
                // The end index includes the closing marker, so the cut range spans from the
                // leading "|PNT=" through "[PNT_END]".
                int indexEnd = commandResult.indexOf("[PNT_END]") + "[PNT_END]".length();
                String subString = commandResult.substring(indexStart, indexEnd);

                // Both markers are removed from the cut range, leaving only the JSON text between
                // them.
                String pntString = subString.replace("|PNT=[PNT_START]","")
                        .replace("[PNT_END]","");

                // Replace this part of string from main string
                commandResult = commandResult.replace(subString,"");

                // replace removes every occurrence of the cut range from the text, not only the
                // first one.
                outData[0] = commandResult;
                outData[1] = pntString;
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        return outData;
    }

    /**
     * Returns identity and signal fields for the first registered cell reported by getAllCellInfo,
     * as strings under technology-prefixed keys. It returns null when the list is null or empty,
     * and an empty map when no cell is registered or the registered cell's type has no branch
     * here. After a Throwable, whatever was already put is returned.
     */
    public static HashMap<String, String> getCellInfoMap(Context context){
        HashMap<String, String> dataSignal = new HashMap<>();
        try {
            List<CellInfo> cellInfoList = SubscriptionHelper.getInstance().getTelephonyManager(context).getAllCellInfo();
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                for (CellInfo info : cellInfoList) {
                    if (info.isRegistered()) {
                        if (info instanceof CellInfoGsm) {
                            CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
                            // Identity fields are written without range checks, so unavailable
                            // values appear as their raw number, and a null string becomes the
                            // text "null" through string concatenation.
                            dataSignal.put("GSMCID", "" + identityGsm.getCid());
                            dataSignal.put("GSMBsic", "" + identityGsm.getBsic());
                            dataSignal.put("GSMArfcn", "" + identityGsm.getArfcn());
                            dataSignal.put("GSMLAC", "" + identityGsm.getLac());

                            // getMccString and getMncString exist from API 28, hence the version
                            // guard; older devices simply lack these keys.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                                dataSignal.put("GSMMccStr", "" + identityGsm.getMccString());
                                dataSignal.put("GSMMncStr", "" + identityGsm.getMncString());
                            }

                            CellSignalStrengthGsm signalStrengthGsm = ((CellInfoGsm) info).getCellSignalStrength();

                            // getBitErrorRate on the GSM signal class exists from API 29; a signal
                            // field is written only when its SignalStrengthRanges check returns
                            // non-null.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (SignalStrengthRanges.GsmRanges.validBer(signalStrengthGsm.getBitErrorRate()) != null)
                                    dataSignal.put("GSMBitErrorRate", "" + signalStrengthGsm.getBitErrorRate());
                            }
                            // GSMDbm uses the reported dBm when that passes its check, otherwise
                            // the ASU-derived value, so at most one value is written under the
                            // key.
                            if (SignalStrengthRanges.GsmRanges.validDbm(signalStrengthGsm.getDbm()) != null)
                                dataSignal.put("GSMDbm", "" + signalStrengthGsm.getDbm());
                            else if (SignalStrengthRanges.GsmRanges.asuToDbm(signalStrengthGsm.getAsuLevel()) != null)
                                dataSignal.put("GSMDbm", "" + SignalStrengthRanges.GsmRanges.asuToDbm(signalStrengthGsm.getAsuLevel()));
                            if (SignalStrengthRanges.GsmRanges.validLevel(signalStrengthGsm.getLevel()) != null)
                                dataSignal.put("GSMLevel", "" + signalStrengthGsm.getLevel());
                            // GSM timing advance is available from API 26.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (SignalStrengthRanges.GsmRanges.validTimingAdvance(signalStrengthGsm.getTimingAdvance()) != null)
                                    dataSignal.put("GSMTimingAdvance", "" + signalStrengthGsm.getTimingAdvance());
                            }

                            break;
                        } else if (info instanceof CellInfoCdma) {
                            CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
                            dataSignal.put("CDMABasestationID", "" + identityCdma.getBasestationId());
                            dataSignal.put("CDMABaseLatitude", "" + identityCdma.getLatitude());
                            dataSignal.put("CDMABaseLongitude", "" + identityCdma.getLongitude());
                            dataSignal.put("CDMANetworkID", "" + identityCdma.getNetworkId());
                            dataSignal.put("CDMASystemID", "" + identityCdma.getSystemId());

                            CellSignalStrengthCdma signalStrengthCdma = ((CellInfoCdma) info).getCellSignalStrength();

                            // The first of CDMA, EVDO and general dBm that passes the check is
                            // written, all under the single key CDMACdmaDbm.
                            if (SignalStrengthRanges.CdmaRanges.validDbm(signalStrengthCdma.getCdmaDbm()) != null)
                                dataSignal.put("CDMACdmaDbm", "" + signalStrengthCdma.getCdmaDbm());
                            else if (SignalStrengthRanges.CdmaRanges.validDbm(signalStrengthCdma.getEvdoDbm()) != null)
                                dataSignal.put("CDMACdmaDbm", "" + signalStrengthCdma.getEvdoDbm());
                            else if (SignalStrengthRanges.CdmaRanges.validDbm(signalStrengthCdma.getDbm()) != null)
                                dataSignal.put("CDMACdmaDbm", "" + signalStrengthCdma.getDbm());

                            // Ec/Io follows the same first-valid rule, CDMA first and EVDO second,
                            // under CDMACdmaEcio.
                            if (SignalStrengthRanges.CdmaRanges.validEcio(signalStrengthCdma.getCdmaEcio()) != null)
                                dataSignal.put("CDMACdmaEcio", "" + signalStrengthCdma.getCdmaEcio());
                            else if (SignalStrengthRanges.CdmaRanges.validEcio(signalStrengthCdma.getEvdoEcio()) != null)
                                dataSignal.put("CDMACdmaEcio", "" + signalStrengthCdma.getEvdoEcio());

                            if (SignalStrengthRanges.CdmaRanges.validEvdoSnr(signalStrengthCdma.getEvdoSnr()) != null)
                                dataSignal.put("CDMAEvdoSnr", "" + signalStrengthCdma.getEvdoSnr());

                            // The level falls back from CDMA to EVDO to the overall level,
                            // whichever first passes the check.
                            if (SignalStrengthRanges.CdmaRanges.validLevel(signalStrengthCdma.getCdmaLevel()) != null)
                                dataSignal.put("CDMALevel", "" + signalStrengthCdma.getCdmaLevel());
                            else if (SignalStrengthRanges.CdmaRanges.validLevel(signalStrengthCdma.getEvdoLevel()) != null)
                                dataSignal.put("CDMALevel", "" + signalStrengthCdma.getEvdoLevel());
                            else if (SignalStrengthRanges.CdmaRanges.validLevel(signalStrengthCdma.getLevel()) != null)
                                dataSignal.put("CDMALevel", "" + signalStrengthCdma.getLevel());

                            break;
                        } else if (info instanceof CellInfoLte) {
                            CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();

                            // Bandwidth and the MCC and MNC strings are API 28 additions on
                            // CellIdentityLte.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                dataSignal.put("LTEBandwidth", "" + identityLte.getBandwidth());
                                dataSignal.put("LTEMccString", "" + identityLte.getMccString());
                                dataSignal.put("LTEMncString", "" + identityLte.getMncString());
                            }

                            dataSignal.put("LTECid", "" + identityLte.getCi());
                            dataSignal.put("LTEPCI", "" + identityLte.getPci());
                            dataSignal.put("LTETAC", "" + identityLte.getTac());
                            dataSignal.put("LTEEarfcn", "" + identityLte.getEarfcn());

                            CellSignalStrengthLte signalStrengthLte = ((CellInfoLte) info).getCellSignalStrength();

                            // LTERsrp uses getRsrp on API 26 and above when it passes its check,
                            // otherwise getDbm, otherwise an RSRP converted from ASU; on older
                            // devices the chain starts at getDbm.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && SignalStrengthRanges.LteRanges.validRsrp(signalStrengthLte.getRsrp()) != null)
                                dataSignal.put("LTERsrp", "" + signalStrengthLte.getRsrp());
                            else if (SignalStrengthRanges.LteRanges.validRsrp(signalStrengthLte.getDbm()) != null)
                                dataSignal.put("LTERsrp", "" + signalStrengthLte.getDbm());
                            else if (SignalStrengthRanges.LteRanges.asuToRsrp(signalStrengthLte.getAsuLevel()) != null)
                                dataSignal.put("LTERsrp", "" + SignalStrengthRanges.LteRanges.asuToRsrp(signalStrengthLte.getAsuLevel()));

                            if (SignalStrengthRanges.LteRanges.validTimingAdvance(signalStrengthLte.getTimingAdvance()) != null)
                                dataSignal.put("LTETimingAdvance", "" + signalStrengthLte.getTimingAdvance());

                            if (SignalStrengthRanges.LteRanges.validLevel(signalStrengthLte.getLevel()) != null)
                                dataSignal.put("LTELevel", "" + signalStrengthLte.getLevel());

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (SignalStrengthRanges.LteRanges.validCqi(signalStrengthLte.getCqi()) != null)
                                    dataSignal.put("LTECqi", "" + signalStrengthLte.getCqi());
                                if (SignalStrengthRanges.LteRanges.validRsrq(signalStrengthLte.getRsrq()) != null)
                                    dataSignal.put("LTERsrq", "" + signalStrengthLte.getRsrq());
                                // getRssnr is divided by 10 with integer division before the check
                                // and again when written, so 125 becomes 12 and -35 becomes -3,
                                // truncating toward zero.
                                if (SignalStrengthRanges.LteRanges.validRssnr(signalStrengthLte.getRssnr() / 10) != null)
                                    dataSignal.put("LTERssnr", "" + signalStrengthLte.getRssnr() / 10);
                            }

                            // LTE RSSI is read only on API 29 and above.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (SignalStrengthRanges.LteRanges.validRssi(signalStrengthLte.getRssi()) != null)
                                    dataSignal.put("LTERssi", "" + signalStrengthLte.getRssi());
                            }

                            break;
                        } else if (info instanceof CellInfoWcdma) {
                            CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                            dataSignal.put("WCDMACID", "" + identityWcdma.getCid());
                            dataSignal.put("WCDMALAC", "" + identityWcdma.getLac());
                            dataSignal.put("WCDMAPSC", "" + identityWcdma.getPsc());

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                dataSignal.put("WCDMAMccString", "" + identityWcdma.getMccString());
                                dataSignal.put("WCDMAMncString", "" + identityWcdma.getMncString());
                            }

                            dataSignal.put("WCDMAUARFCN", "" + identityWcdma.getUarfcn());

                            CellSignalStrengthWcdma signalStrengthWcdma = ((CellInfoWcdma) info).getCellSignalStrength();

                            // WCDMARscp takes getDbm when it passes the RSCP check, otherwise the
                            // RSCP converted from ASU.
                            if (SignalStrengthRanges.WcdmaRanges.validRscp(signalStrengthWcdma.getDbm()) != null)
                                dataSignal.put("WCDMARscp", "" + signalStrengthWcdma.getDbm());
                            else if (SignalStrengthRanges.WcdmaRanges.asuToRscp(signalStrengthWcdma.getAsuLevel()) != null)
                                dataSignal.put("WCDMARscp", "" + SignalStrengthRanges.WcdmaRanges.asuToRscp(signalStrengthWcdma.getAsuLevel()));

                            if (SignalStrengthRanges.WcdmaRanges.validLevel(signalStrengthWcdma.getLevel()) != null)
                                dataSignal.put("WCDMALevel", "" + signalStrengthWcdma.getLevel());

                            break;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
                            // CellInfoNr returns the base CellIdentity and CellSignalStrength
                            // types, so both are cast to their NR subclasses.
                            CellIdentityNr identityNr = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
                            dataSignal.put("NrNci", "" + identityNr.getNci());
                            dataSignal.put("NrArfcn", "" + identityNr.getNrarfcn());
                            dataSignal.put("NrPci", "" + identityNr.getPci());
                            dataSignal.put("NrTac", "" + identityNr.getTac());
                            dataSignal.put("NrMccString", "" + identityNr.getMccString());
                            dataSignal.put("NrMncString", "" + identityNr.getMncString());

                            CellSignalStrengthNr signalStrengthNr = ((CellSignalStrengthNr) ((CellInfoNr) info).getCellSignalStrength());

                            // CSI-RSRP is checked with the same RSRP range as SS-RSRP.
                            if (SignalStrengthRanges.NrRanges.validRsrp(signalStrengthNr.getCsiRsrp()) != null)
                                dataSignal.put("NrCsiRsrp", "" + signalStrengthNr.getCsiRsrp());
                            if (SignalStrengthRanges.NrRanges.validCsiRsrq(signalStrengthNr.getCsiRsrq()) != null)
                                dataSignal.put("NrCsiRsrq", "" + signalStrengthNr.getCsiRsrq());
                            if (SignalStrengthRanges.NrRanges.validCsiSinr(signalStrengthNr.getCsiSinr()) != null)
                                dataSignal.put("NrCsiSinr", "" + signalStrengthNr.getCsiSinr());

                            // NrSsRsrp follows SS-RSRP, then getDbm, then the ASU conversion,
                            // using the first value that passes.
                            if (SignalStrengthRanges.NrRanges.validRsrp(signalStrengthNr.getSsRsrp()) != null)
                                dataSignal.put("NrSsRsrp", "" + signalStrengthNr.getSsRsrp());
                            else if (SignalStrengthRanges.NrRanges.validRsrp(signalStrengthNr.getDbm()) != null)
                                dataSignal.put("NrSsRsrp", "" + signalStrengthNr.getDbm());
                            else if (SignalStrengthRanges.NrRanges.asuToSsRsrp(signalStrengthNr.getAsuLevel()) != null)
                                dataSignal.put("NrSsRsrp", "" + SignalStrengthRanges.NrRanges.asuToSsRsrp(signalStrengthNr.getAsuLevel()));

                            if (SignalStrengthRanges.NrRanges.validSsRsrq(signalStrengthNr.getSsRsrq()) != null)
                                dataSignal.put("NrSsRsrq", "" + signalStrengthNr.getSsRsrq());
                            if (SignalStrengthRanges.NrRanges.validSsSinr(signalStrengthNr.getSsSinr()) != null)
                                dataSignal.put("NrSsSinr", "" + signalStrengthNr.getSsSinr());

                            break;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoTdscdma) {
                            CellIdentityTdscdma identityTdscdma = ((CellInfoTdscdma) info).getCellIdentity();
                            dataSignal.put("TdscdmaCid", "" + identityTdscdma.getCid());
                            dataSignal.put("TdscdmaCpid", "" + identityTdscdma.getCpid());
                            dataSignal.put("TdscdmaLac", "" + identityTdscdma.getLac());
                            dataSignal.put("TdscdmaUarfcn", "" + identityTdscdma.getUarfcn());
                            dataSignal.put("TdscdmaMccString", "" + identityTdscdma.getMccString());
                            dataSignal.put("TdscdmaMncString", "" + identityTdscdma.getMncString());

                            CellSignalStrengthTdscdma signalStrengthTdscdma = ((CellInfoTdscdma) info).getCellSignalStrength();

                            // TdscdmaRscp prefers getRscp and falls back to getDbm.
                            if (SignalStrengthRanges.TdscdmaRanges.validRscp(signalStrengthTdscdma.getRscp()) != null)
                                dataSignal.put("TdscdmaRscp", "" + signalStrengthTdscdma.getRscp());
                            else if (SignalStrengthRanges.TdscdmaRanges.validRscp(signalStrengthTdscdma.getDbm()) != null)
                                dataSignal.put("TdscdmaRscp", "" + signalStrengthTdscdma.getDbm());

                            if (SignalStrengthRanges.TdscdmaRanges.validLevel(signalStrengthTdscdma.getLevel()) != null)
                                dataSignal.put("TdscdmaLevel", "" + signalStrengthTdscdma.getLevel());

                            break;
                        }
                        // Only the first registered cell is reported
                        break;
                    }
                }
            } else {
                // Null here is distinct from an empty map: it means the platform reported no cells
                // at all.
                return null;
            }
        }catch (Throwable ex){
            // Catching Throwable also covers errors such as NoSuchMethodError, so the partly
            // filled map is returned instead of propagating.
            EDebug.l(ex,"GetCellIdentity() -> " + ex.getMessage());
        }
        return dataSignal;
    }

    /**
     * Starts a looper thread that registers a PhoneStateListener for signal strengths, then polls
     * for a result once per second for up to 10 seconds, blocking the caller meanwhile. It returns
     * the SignalStrength text with its "SignalStrength: " prefix removed, or null on timeout, on
     * empty text, or on any Throwable.
     */
    public static String getSignalStrengthString(final Context context){
        try {
            // A one-element array lets the listener on the other thread hand its value back to
            // this method's polling loop.
            final SignalStrength[] varSig = {null};

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Looper.prepare(); // must be run before creating a Handler
                        // A PhoneStateListener built on this thread uses this thread's Looper, so
                        // its callbacks run on the loop started below.
                        final TelephonyManager manager = SubscriptionHelper.getInstance().getTelephonyManager(context);
                        manager.listen(new PhoneStateListener() {
                            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                try {
                                    varSig[0] = signalStrength;
                                    boolean isMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
                                    // Unregistering after the first callback captures exactly one
                                    // value and stops further updates.
                                    manager.listen(this, PhoneStateListener.LISTEN_NONE); // unregister listener
                                    // Quitting the Looper ends Looper.loop() so the helper thread
                                    // can finish; the check keeps it from ever quitting the main
                                    // looper.
                                    if (Looper.myLooper() != null && !isMainThread)  {
                                        Looper.myLooper().quit();
                                    }
                                }catch (Exception ex){
                                    EDebug.l("@ GetSignalStrengthString::onSignalStrengthsChanged() -> " + ex.getMessage());
                                }
                            }
                        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        // Blocks this helper thread until the listener quits the Looper; if no
                        // callback arrives, the thread keeps waiting.
                        Looper.loop();
                    }catch (Exception ex){
                        EDebug.l("@ GetSignalStrengthString::tempThread() -> " + ex.getMessage());
                    }
                }
            });
            t.start();

            // The result is checked after each sleep, so even an immediate callback returns only
            // after about 1 s, and a missing one gives up after 10 iterations.
            for(int i=0;i<10; i++){
                EDebug.l("GetSignalStrengthString:waiting -> " + i);
                NetworkUtils.sleep(1000);
                if(varSig[0] != null)
                    break;
            }

            if(varSig[0] == null){
                return null;
            }
            String strSignal = varSig[0].toString();
            // Removing the prefix leaves only the field list; for example "SignalStrength: x y"
            // becomes "x y".
            if(!strSignal.isEmpty()){
                strSignal = strSignal.replace("SignalStrength: ", "");
                return strSignal;
            }
        }catch (Throwable ex){
            EDebug.l(ex,"GetSignalStrengthString() -> " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns the wifi RSSI in dBm as a decimal string, for example "-61", only when wifi is
     * connected and WifiInfo is available; otherwise null.
     */
    public static String getWifiRssi(Context context){
        String strWifi = null;
        if(NetworkUtils.isWifiConnected(context)) {
            WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
            if (wifiInfo != null) {
                strWifi = wifiInfo.getRssi() + "";
            }
        }
        return strWifi;
    }


    /**
     * Passes null options, so a VOIP segment run through this overload receives null after the
     * cast.
     */
    public static String runCommand(Context context, CommandRequest commandRequest) {
        return runCommand(context, commandRequest, null);
    }

    /**
     * Runs every "<CMD>" segment of the request in order and returns their outputs joined by
     * "<CMD>", or null when skipped for roaming. When there is output, router info may be appended
     * and the logc upload triggered. Traffic use is stored in lastUsedMb. Any exception stops
     * monitoring, clears the running flag and returns an "|ERROR=RunCommandCrash" string instead
     * of throwing.
     */
    public static String runCommand(Context context, CommandRequest commandRequest, Object object) {
        String result = null;

        // The counter is recorded before the roaming check, so runs that are then skipped still
        // count as in progress.
        CounterTracker.getInstance().record(context, CounterTracker.Event.LOG_C_RUN_COMMAND_IN_PROGRESS);

        // Static state in CommandHandlers is reset for this run, which means concurrent runs would
        // share and overwrite it.
        CommandHandlers.stopped = false;
        CommandHandlers.onDemand = commandRequest.onDemand;

        TelephonyManager telephonyManager = SubscriptionHelper.getInstance().getDataTelephonyManager(context);
        boolean isRoaming = NetworkUtils.isRoaming(context, telephonyManager);

        // While roaming, requests that are not on demand run only on wifi
        if (!commandRequest.onDemand && isRoaming && !NetworkUtils.isWifiConnected(context)) {
            // The roaming skip returns null before the running flag is set and before monitoring
            // starts, so there is nothing to undo.
            EDebug.l("SDK::Conf skip cmd:roaming");
            return null;
        }

        EDebug.l("ProbeCommandsManager::RunCommand()::======= CMD =======");
        EDebug.l(commandRequest.name + " | " + commandRequest.commands);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A listener is registered on API 28 and above on each run and keeps serviceState
            // updated with the latest state.
            NetworkUtils.registerServiceStateListener(context, state -> ProbeCommandsManager.serviceState = state);
        }
        try {
            NetworkUtils.setCommandRunning(context, true);
            // These collections are filled by signal monitoring while commands run and are later
            // passed unchanged to prepareLogCData.
            HashMap<Long, String> mCellStrength = new HashMap<>();
            HashMap<Long, String> mServiceStateStrength = new HashMap<>();
            SignalStrengthValues signalStrengthSummary = new SignalStrengthValues();
            List<String> mConnectionStrength = new ArrayList<>();

            CommandHandlers.startSignalMonitoring(context, mCellStrength, mServiceStateStrength, signalStrengthSummary, mConnectionStrength);

            // Resetting here means a run that throws leaves lastUsedMb at 0 rather than the
            // previous run's value.
            lastUsedMb = 0f;
            CommandHandlers.commandLog = "";

            // Only mobile interface totals are counted, so wifi traffic is not included in
            // lastUsedMb.
            final long startUsedBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            EDebug.l("ProbeCommandsManager:RunCommand():: getMobileRxBytes = " + TrafficStats.getMobileRxBytes() + " | getMobileTxBytes = " + TrafficStats.getMobileTxBytes() + " | startUsedBytes = " + startUsedBytes);

            long startTime = System.currentTimeMillis();

            // Splitting on the literal "<CMD>" leaves whatever precedes the first marker in
            // element 0, which the loop skips. For example "<CMD>PING|a<CMD>DN2IP|b" gives "",
            // "PING|a" and "DN2IP|b", and the loop runs for indexes 1 and 2.
            String[] commands = commandRequest.commands.split(Pattern.quote("<CMD>"));
            result = "";

            for (int i = 1; i < commands.length; i++) {
                EDebug.l("ProbeCommandsManager:RunCommand: %s", commands[i]);

                // In low bandwidth mode only PING, DN2IP, IP2DN and TRACERT segments run; the rest
                // are skipped before any output or separator is added.
                if (AppSettings.getInstance(context).isLowBandwidthMode()) {
                    boolean runTest = commands[i].startsWith("PING|") ||
                            commands[i].startsWith("DN2IP|") ||
                            commands[i].startsWith("IP2DN|") ||
                            commands[i].startsWith("TRACERT|");

                    if (!runTest) {
                        EDebug.l("ProbeCommandsManager:RunCommand: LowBandwidthTests only!");
                        continue;
                    }
                }

                // The time budget is checked only before each segment starts, so a running command
                // can exceed it. For example, with maxDurationMs 30000 and 31 s elapsed,
                // "|CANCELLED" is appended and no further segments run; zero or a negative value
                // disables the check.
                if (commandRequest.maxDurationMs > 0) {
                    // Check probe time, break if it's > limit
                    long usedTime = System.currentTimeMillis() - startTime;
                    if (usedTime > commandRequest.maxDurationMs) {
                        result += "|CANCELLED";
                        break;
                    }
                }

                // The separator goes in before every output after the first, keeping outputs in
                // the same order as the segments.
                if (i > 1) {
                    result += "<CMD>";
                }

                // Each prefix ends with "|", so "HTTPGET|" never matches an "HTTPGETFULL|"
                // segment, and "VIDEOTEST|" never matches "VIDEOTESTADAPTIVE|". A segment with an
                // unknown prefix adds nothing beyond its separator.
                if (commands[i].startsWith("PUBLICIP|")) {
                    result += CommandHandlers.runPublicIp(commands[i]);
                } else if (commands[i]
                        .startsWith("NETWORKINFO|")) {
                    result += CommandHandlers.runNetworkInfo(context);
                } else if (commands[i].startsWith("DHCPINFO|")) {
                    result += CommandHandlers.runDhcpInfo(context);
                } else if (commands[i].startsWith("WIFIINFO|")) {
                    result += CommandHandlers.runWifiInfo(context);
                } else if (commands[i].startsWith("WIFISCAN|")) {
                    result += CommandHandlers.runWifiScan(context);
                } else if (commands[i].startsWith("PING|")) {
                    result += CommandHandlers.runPing(commands[i]);
                } else if (commands[i].startsWith("TCPPING|")) {
                    result += CommandHandlers.runTcpPing(commands[i]);
                } else if (commands[i].startsWith("TRACERT|")) {
                    // Traceroute receives the run's start time and limit so it can respect the
                    // same time budget while it is still running.
                    result += CommandHandlers.runTraceroute(commands[i], startTime, commandRequest.maxDurationMs);
                } else if (commands[i].startsWith("IP2DN|")) {
                    result += CommandHandlers.runIpToDomain(commands[i]);
                } else if (commands[i].startsWith("DN2IP|")) {
                    result += CommandHandlers.runDomainToIp(commands[i]);
                } else if (commands[i].startsWith("SCREENSIZE|")) {
                    result += CommandHandlers.runScreenSize();
                } else if (commands[i].startsWith("TCPCONNECT|")) {
                    result += CommandHandlers.runTcpConnect(commands[i]);
                } else if (commands[i].startsWith("HTTPGET|")) {
                    result += CommandHandlers.runHttpGet(commands[i]);
                } else if (commands[i].startsWith("HTTPGETFULL|")) {
                    result += CommandHandlers.runHttpGetFull(commands[i]);
                } else if (commands[i].startsWith("HTTPGETGGC|")) {
                    result += CommandHandlers.runHttpGetGgc(commands[i]);
                } else if (commands[i].startsWith("HTTPPOSTFULL|")) {
                    result += CommandHandlers.runHttpPostFull(commands[i]);
                } else if (commands[i].startsWith("PAGELOADWPTCEF|")) {
                    result += CommandHandlers.runPageLoad(context, commands[i]);
                } else if (commands[i].startsWith("NETFLIXTEST|")) {

                    result += NetflixTestRunner.run(commands[i]);
                } else if (commands[i].startsWith("DEVICEINFO|")) {
                    result += CommandHandlers.runDeviceInfo();
                } else if (commands[i].startsWith("TELEPHONYMANAGER|")) {
                    result += CommandHandlers.runTelephonyManagerInfo(context);
                }
                else if (commands[i].startsWith("ROUTERSPEEDTEST|")) {
                    result += CommandHandlers.runRouterSpeedTest(context, commands[i]);
                } else if (commands[i].startsWith("ROUTERINFO|")) {
                    result += CommandHandlers.runRouterInfo(context, commands[i]);
                }
                else if (commands[i].startsWith("TWAMP|")) {
                    result += PacketLossTwamp.runTest(commands[i]);
                }
                else if (commands[i].startsWith("VIDEOTEST|")) {
                    result += VideoTestRunner.runVideoTest(context, commands[i]);
                }
                else if (commands[i].startsWith("VIDEOTESTADAPTIVE|")) {
                    result += VideoTestRunner.runAdaptiveVideoTest(context, commands[i]);
                }
                else if (commands[i].startsWith("AKAMAI|")) {
                    result += CommandHandlers.runAkamai(context, commands[i]);
                }
                else if (commands[i].startsWith("SPEEDTESTCLIENT|")) {
                    // A null return would throw at isEmpty and end the run through the catch
                    // block; an empty string is appended without any status suffix.
                    String speedTestValue = CommandHandlers.runSpeedTestClient(context, commands[i], commandRequest);

                    if (!speedTestValue.isEmpty()) {
                        // Any "ERROR=" anywhere in the output marks the whole speed test as
                        // TestStatus=ERROR.
                        if (speedTestValue.contains("ERROR="))
                            speedTestValue += "|TestStatus=ERROR";
                        else
                            speedTestValue += "|TestStatus=OK";
                    }

                    result += speedTestValue;

                }else if (commands[i].startsWith("VOIP|")) {
                    // The extra object must be a VoipConfig.Options or null; any other type throws
                    // ClassCastException, which the outer catch turns into the crash result.
                    result += CommandHandlers.runVoip(context, commands[i], (VoipConfig.Options) object);
                }
                else if (commands[i].startsWith("TELEGRAMTEST|")) {
                    result += TelegramTestRunner.run(context, commands[i]);
                }
            }

            // Monitoring stops before prepareLogCData reads the collections, and the running flag
            // is cleared before the upload.
            CommandHandlers.stopSignalMonitoring(context);

            NetworkUtils.setCommandRunning(context, false);

            // An empty result returns at once, so there is no router info, no logc upload and no
            // traffic measurement.
            if(result.isEmpty())
                return "";

            // Router info is appended on wifi unless the whole script text contains
            // ROUTERSPEEDTEST, ROUTERINFO or CONFIG anywhere, matched as plain substrings.
            if (NetworkUtils.isWifiConnected(context) && !commandRequest.commands.contains("ROUTERSPEEDTEST") && !commandRequest.commands.contains("ROUTERINFO") && !commandRequest.commands.contains("CONFIG"))
                result += getRouterInfo(context);

            EDebug.l("ProbeCommandsManager:RESULT: %s", result);

            // destinations is matched as a substring, so any destination text containing "logc"
            // triggers the upload.
            if (commandRequest.destinations.contains("logc")) {
                prepareLogCData(context, commandRequest.commands, result, null, mCellStrength, mServiceStateStrength, signalStrengthSummary, mConnectionStrength);
            }


            final long endUsedBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            // The byte difference is converted to MiB, so 5 242 880 bytes gives 5.0; it is
            // measured after the upload, so mobile upload traffic is included.
            lastUsedMb = ((float) (endUsedBytes - startUsedBytes)) / 1024 / 1024;
            EDebug.l("ProbeCommandsManager:RunCommand():: UsedMb = " + lastUsedMb);

            return result;
        } catch (Exception ex) {
            CommandHandlers.stopSignalMonitoring(context);
            NetworkUtils.setCommandRunning(context, false);
            EDebug.l(ex, "ProbeCommandsManager:RunCommand");
            return "|ERROR=RunCommandCrash: " + ex.getMessage();
        }
    }


    /**
     * Runs a UPnP discovery thread, waits for it with join(), and formats the matching device as
     * four "|Key=value" pairs passed through NetworkUtils.sanitize together. It returns an empty
     * string when no device matches or when any step throws. join() has no timeout, so the caller
     * waits as long as discovery runs.
     */
    static String getRouterInfo(Context context) {
        String result = "";

        try {
            UpnpDiscovery mUpnpDiscovery = new UpnpDiscovery(context);
            mUpnpDiscovery.start();
            mUpnpDiscovery.join();

            UPnPDevice upnPDevice = mUpnpDiscovery.getDeviceForHost(context);

            if (upnPDevice != null) {
                result += "|RouterFriendlyName=" + upnPDevice.getFriendlyName();
                result += "|RouterModelName=" + upnPDevice.getModelName();
                result += "|RouterModelNumber=" + upnPDevice.getModelNumber();
                result += "|RouterManufacturer=" + upnPDevice.getManufacturer();
            }
        } catch (Exception ex) {
            EDebug.l(ex);
            return "";
        }

        result = NetworkUtils.sanitize(result);
        return result;
    }

    /**
     * Performs the same discovery as getRouterInfo but writes four JSON keys, each value sanitized
     * on its own; all exceptions are ignored and the keys are then absent.
     */
    private static void putRouterInfo(Context context, JSONObject jsonInfo) {
        try {
            UpnpDiscovery mUpnpDiscovery = new UpnpDiscovery(context);
            mUpnpDiscovery.start();
            mUpnpDiscovery.join();

            UPnPDevice upnPDevice = mUpnpDiscovery.getDeviceForHost(context);

            if (upnPDevice != null) {
                jsonInfo.put("RouterFriendlyName", NetworkUtils.sanitize(upnPDevice.getFriendlyName()));
                jsonInfo.put("RouterModelName", NetworkUtils.sanitize(upnPDevice.getModelName()));
                jsonInfo.put("RouterModelNumber", NetworkUtils.sanitize(upnPDevice.getModelNumber()));
                jsonInfo.put("RouterManufacturer", NetworkUtils.sanitize(upnPDevice.getManufacturer()));
            }
        }catch (Exception ex) {
        }
    }


    /**
     * Maps the telephony network type to a short name, first trying the data network type when the
     * reported type is unknown. Types with no case fall back to "UNKNOWN_<type>_", followed by the
     * mobile subtype or "WIFI" from the active network. It returns null only when the
     * TelephonyManager is null.
     */
    public static String getNetworkTypeName(Context context, TelephonyManager telephonyManager) {
        if(telephonyManager == null)
            return null;

        // Any exception from getNetworkType leaves the unknown value, which then triggers the
        // data-type fallback.
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            networkType = telephonyManager.getNetworkType();
        } catch (Exception ex) {

        }

        // For an unknown type the data network type is tried before the value is mapped to a name.
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            Integer fallbackType = NetworkUtils.getDataNetworkType(context, telephonyManager);
            if (fallbackType != null)
                networkType = fallbackType;
        }

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "CDMA - EvDo rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "CDMA - EvDo rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "CDMA - EvDo rev. B";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "CDMA - 1xRTT";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            // The numeric value 19 has no named constant here and is mapped directly to the
            // "LTE_CA" label.
            case 19:
                return "LTE_CA";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "CDMA - eHRPD";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDEN";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            // The platform NR type and the two NetworkUtils constants all report as "NR".
            case TelephonyManager.NETWORK_TYPE_NR:
            case NetworkUtils.NR_NSA:
            case NetworkUtils.NR_ADVANCED:
                return "NR";
            default:
                break;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager the suffix part is left empty, for example "UNKNOWN_0_".
        if (connectivityManager == null)
            return "UNKNOWN_" + networkType + "_";

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        String returnString = "UNKNOWN_" + networkType + "_";

        // For example, an unknown type 0 gives "UNKNOWN_0_WIFI" on wifi or "UNKNOWN_0_" plus the
        // subtype number on mobile; other connection types leave the trailing underscore.
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                returnString += activeNetworkInfo.getSubtype();
            else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                returnString += "WIFI";
        }

        return returnString;
    }

    /**
     * Returns the host app's versionName from the application context, or "-" on any Throwable;
     * versionName itself can be null.
     */
    public static String getAppVersionName(Context maincontext) {
        try {
            Context context = maincontext.getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Throwable ex) {
            EDebug.l(ex);
        }
        return "-";
    }

    /**
     * Returns packageName from the app's own PackageInfo, the same name getPackageName gives, or
     * "-" on any Throwable.
     */
    public static String getAppPackageName(Context maincontext) {
        try {
            Context context = maincontext.getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.packageName;
        } catch (Throwable ex) {
            EDebug.l(ex);
        }
        return "-";
    }
}
