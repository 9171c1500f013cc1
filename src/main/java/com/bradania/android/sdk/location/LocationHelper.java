/*
 * Callers start periodic or one-shot delivery to a LocationResultListener, and stopLocationUpdates
 * ends the periodic stream.
 */
package com.bradania.android.sdk.location;

/** A source of location fixes; LocationHelperFactory picks one by the config's type. */
public interface LocationHelper {

    /** Delivers fixes to the listener about every intervalMillis until stopLocationUpdates. */
    void requestPeriodicLocation(long intervalMillis, LocationResultListener listener);

    void stopLocationUpdates();

    /** Delivers one fix, or one failure, then stops. */
    void requestOneTimeLocation(LocationResultListener listener);
}
