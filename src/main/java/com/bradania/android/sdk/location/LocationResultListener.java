/*
 * Callback pair for a location request: either a fix or a failure text.
 */
package com.bradania.android.sdk.location;

import android.location.Location;

public interface LocationResultListener {
    void onLocation(Location location);

    void onFailed(String reason);
}
