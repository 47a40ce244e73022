/*
 * Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location), written for
 * this project: fromIntent reads the transition, the triggering region ids and the triggering
 * location from the intent that the geofencing stand-in sends.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an event from an intent's extras, where a missing extra reads as -1 for the error code or
 * transition; toIntent writes the transition, ids and location under the same keys, and each
 * triggering geofence carries only its request id.
 */
public final class GeofencingEvent {
    private static final String EXTRA_ERROR = "gms_error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_ids";
    private static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) triggering.add(new Geofence.Builder().setRequestId(id).build());
        }
        location = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    static Intent toIntent(int transition, ArrayList<String> ids, Location location) {
        return new Intent().putExtra(EXTRA_TRANSITION, transition).putStringArrayListExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_LOCATION, location);
    }

    public boolean hasError() { return errorCode != -1; }

    public int getGeofenceTransition() { return transition; }

    public List<Geofence> getTriggeringGeofences() { return triggering; }

    public Location getTriggeringLocation() { return location; }
}
