/*
 * Runs as a WorkManager job that walks the saved rows oldest first and passes each payload to the
 * sender for its collector type. A row is deleted only when that sender reports success.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.BackupDao;
import com.bradania.android.sdk.Room.BackupEntity;
import com.bradania.android.sdk.core.speedtest.SpeedTestRunner;
import com.bradania.android.sdk.probe.ProbeCommandsManager;

/** Sends the stored results again; the rows the collector took are deleted, the others kept. */
public class BackupWorker extends Worker {

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        BackupDao dao = AppDatabase.getInstance(context).backupDao();
        // getAll reads the whole table once before sending, so rows added during the run wait for
        // the next run.
        for (BackupEntity row : dao.getAll()) {
            boolean sent = false;
            if ("logC".equals(row.type)) {
                sent = ProbeCommandsManager.sendBackupToLogC(context, row.payload);
            } else if ("logS".equals(row.type)) {
                sent = SpeedTestRunner.sendBackupToLogS(context, row.payload);
            }
            if (sent) {
                dao.delete(row);
            }
        }
        // Success is returned even when rows remain, so WorkManager does not retry; unsent rows
        // stay in the table.
        return Result.success();
    }
}
