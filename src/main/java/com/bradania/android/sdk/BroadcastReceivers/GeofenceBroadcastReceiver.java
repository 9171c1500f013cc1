/*
 * Any broadcast delivered here, whatever its intent, produces a log line and one ConfigWorker run
 * tagged with TRIGGER_GEOFENCE.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;

/** Location services report a geofence transition here; it runs the config worker once. */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EDebug.l("GeofenceBroadcastReceiver::onReceive");
        ConfigWorker.startOnce(context, ConfigWorker.TRIGGER_GEOFENCE);
    }
}
