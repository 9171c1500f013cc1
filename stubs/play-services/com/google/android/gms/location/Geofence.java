/* Stand-in for Google Play services' Geofence, which these machines lack. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * These four setters drop their argument, so the geofence carries no responsiveness,
         * expiry, transitions or loitering delay.
         */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int types) {
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        /**
         * Play services' build throws when the request id, region, transitions or expiration is
         * unset; this one never checks.
         */
        public Geofence build() {
            final String id = requestId;
            final double lat = latitude, lon = longitude;
            final float r = radius;
            return new Geofence() {
                public String getRequestId() {
                    return id;
                }

                public double getLatitude() {
                    return lat;
                }

                public double getLongitude() {
                    return lon;
                }

                public float getRadius() {
                    return r;
                }
            };
        }
    }
}
