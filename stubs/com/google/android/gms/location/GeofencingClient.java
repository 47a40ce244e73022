/*
 * Stand-in for Google Play services' GeofencingClient (com.google.android.gms.location), written for
 * this project. It keeps the regions registered per PendingIntent, as the Play-services host app
 * would, and trigger() plays that host when the phone crosses registered regions: it sends the
 * event through the PendingIntent that registered them.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    /** The host's limit of active regions per app. */
    private static final int MAX_GEOFENCES = 100;

    private final Context context;
    public final Map<PendingIntent, List<Geofence>> regions = new LinkedHashMap<>();

    GeofencingClient(Context context) { this.context = context; }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        int active = request.geofences.size();
        for (List<Geofence> list : regions.values()) active += list.size();
        // Play services fails the task with an ApiException whose status code is
        // GEOFENCE_TOO_MANY_GEOFENCES, not this exception.
        if (active > MAX_GEOFENCES) return Task.forException(new IllegalStateException("GEOFENCE_TOO_MANY_GEOFENCES"));
        // A repeated request id is appended and counted twice; Play services replaces the older
        // region.
        regions.computeIfAbsent(pendingIntent, p -> new ArrayList<>()).addAll(request.geofences);
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        regions.remove(pendingIntent);
        return Task.forResult(null);
    }

    /** Sends a crossing of the registered regions named by requestIds through their PendingIntent. */
    public synchronized void trigger(int transition, Location location, String... requestIds) throws PendingIntent.CanceledException {
        for (Map.Entry<PendingIntent, List<Geofence>> e : regions.entrySet()) {
            ArrayList<String> ids = new ArrayList<>();
            for (Geofence g : e.getValue()) {
                if (List.of(requestIds).contains(g.getRequestId())) ids.add(g.getRequestId());
            }
            if (!ids.isEmpty()) e.getKey().send(context, 0, GeofencingEvent.toIntent(transition, ids, location));
        }
    }
}
