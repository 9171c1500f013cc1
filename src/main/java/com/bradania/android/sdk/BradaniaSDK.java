/*
 * Schedules three unique periodic WorkManager works under fixed names, then starts the foreground
 * mode helper with the application context. One-time runs of the same works are queued under the
 * work's name plus ONE_TIME. Probe exposes these one-time starts, and sends the config work
 * through ConfigWorker's own startOnce with a trigger constant.
 */
package com.bradania.android.sdk;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.positioning.ForegroundModeHelper;

import java.util.concurrent.TimeUnit;

/**
 * The SDK's start. init schedules the passive measurement, config command and backup works and
 * starts the foreground mode, which relaunches a work whenever none of its runs is left.
 */
public final class BradaniaSDK {

    public static final String PASSIVE_WORKER = "PASSIVE_WORKER";
    public static final String CONFIG_COMMAND_WORKER = "CONFIG_COMMAND_WORKER";
    public static final String BACKUP_WORKER = "BackupWorker";
    /**
     * Appended so that a one-time run such as PASSIVE_WORKER_ONE_TIME never shares a unique name
     * with its periodic work.
     */
    public static final String ONE_TIME = "_ONE_TIME";

    private BradaniaSDK() {
    }

    public static void init(Context context) {
        // Only the application context goes to the works and the helper, whatever context the
        // caller passes.
        Context app = context.getApplicationContext();
        schedulePeriodic(app, PASSIVE_WORKER, PassiveWorker.class);
        schedulePeriodic(app, CONFIG_COMMAND_WORKER, ConfigWorker.class);
        schedulePeriodic(app, BACKUP_WORKER, BackupWorker.class);
        ForegroundModeHelper.getInstance().start2(app);
    }

    private static void schedulePeriodic(Context context, String name, Class<? extends ListenableWorker> worker) {
        // KEEP leaves an already scheduled work untouched, so calling init again does not reset
        // its schedule; the interval is WorkManager's minimum of 15 minutes.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(worker, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS).build());
    }

    /**
     * With KEEP, a request made while a run under the same name is still enqueued or running is
     * dropped.
     */
    static void startOnce(Context context, String name, OneTimeWorkRequest request) {
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(name + ONE_TIME, ExistingWorkPolicy.KEEP, request);
    }

    public static final class Probe {

        private Probe() {
        }

        public static void startPassiveWorkerOnce(Context context) {
            startOnce(context, PASSIVE_WORKER, OneTimeWorkRequest.from(PassiveWorker.class));
        }

        public static void startConfigWorkerOnce(Context context) {
            ConfigWorker.startOnce(context, ConfigWorker.TRIGGER_ONE_TIME);
        }

        public static void startBackupWorkerOnce(Context context) {
            startOnce(context, BACKUP_WORKER, OneTimeWorkRequest.from(BackupWorker.class));
        }
    }
}
