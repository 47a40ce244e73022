/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location), written for
 * this project: the real geofencing engine lives in the Play-services host app, which no test machine
 * has. One GeofencingClient per application keeps what the app registers.
 */
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class LocationServices {
    private static final Map<Context, GeofencingClient> CLIENTS = new WeakHashMap<>();

    private LocationServices() {}

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        return CLIENTS.computeIfAbsent(context.getApplicationContext(), GeofencingClient::new);
    }
}
