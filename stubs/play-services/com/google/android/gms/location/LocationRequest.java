/* Stand-in for Google Play services' LocationRequest, which these machines lack. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /**
     * The fastest interval is dropped, so updates are timed by the interval alone.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** The platform providers give what they have, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
