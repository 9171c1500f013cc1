/*
 * Runs as a WorkManager job that records its trigger, loads the config from the URL in the app
 * settings, and walks each job's commands. A job is used only when appliesTo accepts it. Each of
 * its commands must then pass date-range, connection and roaming checks before it becomes a
 * CommandRequest aimed at "logc" and run by ProbeCommandsManager. triggerType is shared static
 * state, so it is set before any command runs.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Models.Config.Command;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Config.Job;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.measurement.SubscriptionHelper;
import com.bradania.android.sdk.probe.CommandRequest;
import com.bradania.android.sdk.probe.ProbeCommandsManager;
import com.bradania.android.sdk.settings.AppSettings;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.LocationProvider;
import com.bradania.android.sdk.utils.LocationUtils;
import com.bradania.android.sdk.utils.NetworkUtils;

import java.util.List;

/**
 * Loads the remote config and runs the commands of its jobs that apply to this app, sending their
 * results to the LogC collector.
 */
public class ConfigWorker extends Worker {

    public static final String TRIGGER_PERIODIC = "PERIODIC", TRIGGER_ONE_TIME = "ONE_TIME", TRIGGER_GEOFENCE = "GEOFENCE";
    private static final String KEY_TRIGGER = "TriggerType";

    /** What started the current or last run; sent with every LogC result. */
    public static volatile String triggerType = TRIGGER_PERIODIC;

    public ConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Runs the config worker once, unless a one-time run is already waiting or running. */
    public static void startOnce(Context context, String trigger) {
        // The trigger goes in the input data, and doWork reads it back; a run that has no such
        // value counts as PERIODIC.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                .setInputData(new Data.Builder().putString(KEY_TRIGGER, trigger).build())
                .build();
        // KEEP drops this request when one under the same unique name is already queued or
        // running, so its trigger is lost and the earlier run's trigger stands.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                BradaniaSDK.CONFIG_COMMAND_WORKER + BradaniaSDK.ONE_TIME, ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String trigger = getInputData().getString(KEY_TRIGGER);
        // Set at the start of every run, so it names this run's cause while its commands execute.
        triggerType = trigger != null ? trigger : TRIGGER_PERIODIC;

        Config config = ConfigLoader.loadConfig(context, AppSettings.getInstance(context).getConfigUrl());
        // A missing config or job list still ends the run as a success, so WorkManager does not
        // retry it.
        if (config == null || config.getJobs() == null) {
            EDebug.l("ConfigWorker: no config jobs");
            return Result.success();
        }
        // Every link of the settings chain is null-checked, and a missing part means the config is
        // not disabled.
        if (config.getSettings() != null && config.getSettings().getGeneral() != null
                && config.getSettings().getGeneral().isConfigDisabled(context.getPackageName())) {
            EDebug.l("ConfigWorker: config disabled for this app");
            return Result.success();
        }
        // Roaming is read once per run, so a change during the run does not affect later commands.
        boolean roaming = NetworkUtils.isRoaming(context, SubscriptionHelper.getInstance().getDataTelephonyManager(context));
        for (Job job : config.getJobs()) {
            if (!appliesTo(context, job) || job.getCommands() == null) {
                continue;
            }
            for (Command command : job.getCommands()) {
                // Checked before each command, so a stop request takes effect between commands,
                // not during one.
                if (isStopped()) {
                    return Result.success();
                }
                // A command is skipped rather than failed when it is outside its date range, on
                // the wrong connection, or roaming without permission to run there.
                if (!command.isAllowedByDateRange() || !isConnectionAllowed(context, command.getConnectionType())
                        || (roaming && !command.isRunInRoaming())) {
                    continue;
                }
                CommandRequest request = new CommandRequest();
                request.name = command.getId();
                request.commands = command.getCommand();
                request.destinations.add("logc");
                ProbeCommandsManager.runCommand(context, request);
            }
        }
        // Reached after all jobs; the result is success whether or not any command ran.
        return Result.success();
    }

    /** The job lists this app, and its countries and SDK versions (when given) include this device. */
    private static boolean appliesTo(Context context, Job job) {
        // A job with no app id list, or with a list that lacks this package name, never applies;
        // contains compares exactly, so case matters.
        if (job.getAppIds() == null || !job.getAppIds().contains(context.getPackageName())) {
            return false;
        }
        List<String> countries = job.getCountries();
        if (countries != null && !countries.isEmpty()) {
            // The country comes from the last known location; if it is null, no entry matches and
            // any job that has a country list is skipped.
            String country = LocationUtils.getCountryCode(context, LocationProvider.getInstance(context).getLastLocation());
            boolean listed = false;
            for (String c : countries) {
                // Case is ignored and null entries are passed over: with countries ["de", null]
                // and country "DE", listed becomes true.
                listed |= c != null && c.equalsIgnoreCase(country);
            }
            if (!listed) {
                return false;
            }
        }
        List<String> sdkVersions = job.getSdkVersions();
        // A non-empty version list must contain exactly "4.2.282"; a null or empty list accepts
        // the job.
        return sdkVersions == null || sdkVersions.isEmpty() || sdkVersions.contains("4.2.282");
    }

    /** "WIFI" runs only on Wi-Fi, "MOBILE" only off it; anything else runs on both. */
    private static boolean isConnectionAllowed(Context context, String connectionType) {
        if ("WIFI".equalsIgnoreCase(connectionType)) {
            return NetworkUtils.isWifiConnected(context);
        }
        if ("MOBILE".equalsIgnoreCase(connectionType)) {
            // True whenever Wi-Fi is not connected, with or without a mobile network; a null type
            // falls through to true.
            return !NetworkUtils.isWifiConnected(context);
        }
        return true;
    }
}
