/*
 * Runs as a WorkManager job that binds to PassiveMeasurementsService, registers a reply Messenger
 * along with IDs and the last location, and then blocks its own thread. Every message the service
 * sends back refreshes a timestamp on a separate HandlerThread. The wait ends when the worker is
 * stopped, the service disconnects, or the timestamp grows older than SILENCE_LIMIT_MS. The
 * connection is then unbound and the reply thread is quit.
 */
package com.bradania.android.sdk.Workers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.SimpleLocation;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.utils.ConfigManager;
import com.bradania.android.sdk.utils.LocationProvider;
import com.google.gson.Gson;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the passive measurement service bound while it collects. The service tells its clients
 * once a minute that it is still collecting; the worker ends when those messages stop or the
 * service goes away.
 */
public class PassiveWorker extends Worker {

    /**
     * 150 s spans two and a half one-minute intervals: one missed message is tolerated, while two
     * missed in a row end the worker.
     */
    private static final long SILENCE_LIMIT_MS = 150 * 1000L;

    public PassiveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        // An array, so the lambda and the connection callback can both update it. It starts at
        // now, so the silence limit counts from the start of the run even before binding
        // completes.
        final long[] lastHeard = {System.currentTimeMillis()};
        final CountDownLatch ended = new CountDownLatch(1);

        HandlerThread replies = new HandlerThread("PassiveWorker");
        replies.start();
        // Replies run on their own looper because doWork's thread sits in the wait loop; any
        // message, whatever its code, counts as a sign of life.
        final Messenger replyTo = new Messenger(new Handler(replies.getLooper(), msg -> {
            lastHeard[0] = System.currentTimeMillis();
            return true;
        }));

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    ConfigManager config = ConfigManager.getInstance(context);
                    Bundle data = new Bundle();
                    data.putString("uniqueID", config.getUniqueId());
                    data.putString("customerTag", config.getCustomerTag());
                    data.putString("customerID", config.getCustomerId());
                    SimpleLocation location = SimpleLocation.create(LocationProvider.getInstance(context).getLastLocation());
                    if (location != null) {
                        data.putString("locationStr", new Gson().toJson(location));
                    }
                    // Code 1 carries the Bundle as obj and the reply Messenger, through which the
                    // service's later messages reach the handler above.
                    Message register = Message.obtain(null, 1);
                    register.obj = data;
                    register.replyTo = replyTo;
                    new Messenger(binder).send(register);
                    // Registration also counts as hearing from the service and restarts the
                    // silence limit from here.
                    lastHeard[0] = System.currentTimeMillis();
                } catch (Exception e) {
                    // A failed registration is only logged, and the loop then ends when the
                    // silence limit passes.
                    EDebug.l(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service's process goes away; the latch lets the wait loop leave
                // within a second.
                ended.countDown();
            }
        };

        try {
            if (context.bindService(new Intent(context, PassiveMeasurementsService.class), connection, Context.BIND_AUTO_CREATE)) {
                // Each pass waits up to one second on the latch, so stop requests and the silence
                // limit are checked about once a second.
                while (!isStopped() && !ended.await(1, TimeUnit.SECONDS)
                        && System.currentTimeMillis() - lastHeard[0] < SILENCE_LIMIT_MS) {
                    // waiting for the service to finish
                }
                // Reached on every exit from the loop, stop requests included.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            // Quits the reply looper in all cases, a failed bind included, so its thread does not
            // outlive the run.
            replies.quit();
        }
        // Success is returned whatever ended the wait.
        return Result.success();
    }
}
