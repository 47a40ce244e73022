/*
 * Stand-in for Google Play services' GeofencingRequest (com.google.android.gms.location), written for
 * this project. Like the real one, build() refuses an empty list.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) { this.geofences = geofences; }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        /**
         * The trigger is dropped and no initial event is ever sent.
         */
        public Builder setInitialTrigger(int trigger) { return this; }

        public Builder addGeofences(List<Geofence> list) { geofences.addAll(list); return this; }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) throw new IllegalArgumentException("No geofence has been added to this request.");
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }
}
