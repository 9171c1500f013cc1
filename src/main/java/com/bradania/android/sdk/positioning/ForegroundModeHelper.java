/*
 * Runs a single background thread that, at a fixed interval, checks three worker groups by name
 * through NetworkUtils and asks BradaniaSDK.Probe for a one-time run of any group with neither its
 * periodic nor its one-time worker running. start2 interrupts any earlier thread before starting a
 * new one, and stop2 interrupts the current one. The interval lives in a static field, which the
 * thread may overwrite once from the loaded config.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.NetworkUtils;

public class ForegroundModeHelper {

    /**
     * Defaults to 2 × 60 × 1000 = 120000 ms. The field is static, so a value read from config in
     * one start2 stays in effect for later threads unless a newer config replaces it.
     */
    private static int intervalMs = 2 * 60 * 1000;

    private static ForegroundModeHelper instance;
    private Thread worker = null;

    /**
     * A lazy singleton with double-checked locking, so the lock is taken only while the instance
     * is still null.
     */
    public static ForegroundModeHelper getInstance() {
        if (instance == null) {
            synchronized (ForegroundModeHelper.class) {
                if (instance == null) {
                    instance = new ForegroundModeHelper();
                }
            }
        }
        return instance;
    }

    private ForegroundModeHelper() {

    }

    /**
     * The earlier worker is interrupted before its reference is replaced, so normally one loop
     * runs at a time. The old thread ends when the interrupt reaches its sleep.
     */
    public void start2(Context context) {
        EDebug.l("ForegroundModeHelper::start()");
        stop2();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Prepare some params
                    Config config = ConfigLoader.loadConfig(context, null);
                    // Each link in the chain is null-checked. Without a configured interval, the
                    // previous static value is kept.
                    if (config != null && config.getSettings() != null && config.getSettings().getForegroundModeInterval() != null) {
                        intervalMs = config.getSettings().getForegroundModeInterval();
                    }

                    while (true) {
                        EDebug.l("ForegroundModeHelper::start():: in progress...");
                        // Start PM worker
                        if (!NetworkUtils.isWorkerRunning(context, "PASSIVE_WORKER") && !NetworkUtils.isWorkerRunning(context, "PASSIVE_WORKER_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start PM");
                            BradaniaSDK.Probe.startPassiveWorkerOnce(context);
                        }

                        // Start Config worker
                        if (!NetworkUtils.isWorkerRunning(context, "CONFIG_COMMAND_WORKER") && !NetworkUtils.isWorkerRunning(context, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start Config");
                            BradaniaSDK.Probe.startConfigWorkerOnce(context);
                        }

                        // Start Backup worker
                        if (!NetworkUtils.isWorkerRunning(context, "BackupWorker") && !NetworkUtils.isWorkerRunning(context, "BackupWorker_ONE_TIME")) {
                            EDebug.l("ForegroundModeHelper::start():: start Backup");
                            BradaniaSDK.Probe.startBackupWorkerOnce(context);
                        }

                        // An interrupt here throws InterruptedException, which the catch below
                        // turns into a normal exit. A negative interval also throws, which ends
                        // the loop the same way.
                        Thread.sleep(intervalMs);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                EDebug.l("ForegroundModeHelper::start():: EXIT");
            }
        });
        worker.start();
    }

    /**
     * Only signals the thread and keeps the reference. Interrupting a thread that has already
     * finished has no effect.
     */
    public void stop2() {
        EDebug.l("ForegroundModeHelper::stop()");
        if (worker != null) {
            worker.interrupt();
        }
    }

}
