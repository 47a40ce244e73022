/*
 * Stand-in for Google Play services' Geofence (com.google.android.gms.location), written for this
 * project: a region as the geofencing stand-in keeps it (it triggers regions by id, so the centre
 * is not kept). Constants have the real values.
 */
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private final String requestId;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;

    private Geofence(Builder b) {
        requestId = b.requestId;
        radius = b.radius;
        expirationDuration = b.expirationDuration;
        transitionTypes = b.transitionTypes;
    }

    public String getRequestId() { return requestId; }

    public float getRadius() { return radius; }

    public long getExpirationDuration() { return expirationDuration; }

    public int getTransitionTypes() { return transitionTypes; }

    public static final class Builder {
        private String requestId;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long ms) { expirationDuration = ms; return this; }

        public Builder setTransitionTypes(int types) { transitionTypes = types; return this; }

        /**
         * The delay is dropped; Play services keeps it for DWELL.
         */
        public Builder setLoiteringDelay(int ms) { return this; }

        public Builder setNotificationResponsiveness(int ms) { return this; }

        /**
         * Nothing is checked here; the real build() throws IllegalArgumentException when the
         * request id, region, transition types or expiration is missing.
         */
        public Geofence build() { return new Geofence(this); }
    }
}
