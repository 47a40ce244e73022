/*
 * Lets the web layer manage geofence zones: set stores the zone list plus a token and API base in
 * the sos-geofence preferences, then replaces every region registered against one broadcast
 * PendingIntent with one region per zone. Crossings arrive at GeofenceReceiver, which reads the
 * same preferences to post scans and appends successful ones to the KEY_LAST list. drainRecorded
 * reads and empties that list under the lock the receiver also takes. status reports permission
 * and stored zones, clear removes regions, zones and token, and openSettings sends the user to
 * grant background location.
 */
package au.com.almera.connect.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>Geofence zones: arms one GeofencingClient region per site zone. Crossings
 * are delivered as a broadcast to {@link GeofenceReceiver}.</p>
 *
 * <p>Config = the zone list + a headless credential (token/api base URL) so the
 * receiver can post while the app is closed.</p>
 */
@CapacitorPlugin(name = "Geofence")
public class GeofencePlugin extends Plugin {
    /**
     * Preference file and keys shared with GeofenceReceiver; renaming any of them breaks the
     * receiver's reads of token, API base and recorded scans.
     */
    static final String PREFS = "sos-geofence";
    static final String KEY_ZONES = "zones";
    static final String KEY_TOKEN = "token";
    static final String KEY_API = "api";
    static final String KEY_LAST = "last";

    /**
     * Builds the one PendingIntent every call uses; because its intent and request code never
     * change, set and clear can remove regions added by an earlier set. From Android 12 it must be
     * mutable so Play services can add the geofence event extras to it.
     */
    private PendingIntent pending(Context c) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        Intent i = new Intent(c, GeofenceReceiver.class);
        return PendingIntent.getBroadcast(c, 7001, i, flags);
    }

    /**
     * True only when fine location is granted and, from Android 10, background location too;
     * before Android 10 bg stays true because fine location covers background use there.
     */
    private boolean hasBackground(Context c) {
        boolean fine = ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean bg = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bg = ContextCompat.checkSelfPermission(c,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return fine && bg;
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context c = getContext();
        JSObject o = new JSObject();
        // Reflects the permission state at call time, so the UI can re-check after the user
        // returns from openSettings.
        o.put("backgroundLocation", hasBackground(c));
        // Echo the stored zone list for the UI.
        o.put("zones", c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ZONES, "[]"));
        // The zones value is the raw stored JSON text, not an array, and is "[]" before any set or
        // after clear.
        call.resolve(o);
    }

    /** Opens this app's settings page, e.g. to grant background
     *  ("Allow all the time") location. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /** { zones: [{code,lat,lng,radiusM}...], token, api } — replaces all. */
    @PluginMethod
    public void set(PluginCall call) {
        Context c = getContext();
        // Geofencing needs background location; reject with NO_PERMISSION
        // instead of opening a runtime prompt.
        if (!hasBackground(c)) {
            call.reject("Background location is not allowed", "NO_PERMISSION");
            return;
        }
        // A missing zones key becomes an empty array, which stores "[]" and, after the removal
        // below, leaves no regions while resolving count 0. Missing token or api store empty
        // strings, which make the receiver skip posting.
        JSArray zones = call.getArray("zones", new JSArray());
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit()
                .putString(KEY_TOKEN, call.getString("token", ""))
                .putString(KEY_API, call.getString("api", ""))
                .putString(KEY_ZONES, zones.toString())
                .apply();

        GeofencingClient client = LocationServices.getGeofencingClient(c);
        PendingIntent pi = pending(c);
        // Removal is not awaited; it targets the same PendingIntent, so every region from a
        // previous set goes, including zones left out of the new list.
        client.removeGeofences(pi); // full replace

        List<Geofence> fences = new ArrayList<>();
        try {
            for (int i = 0; i < zones.length(); i++) {
                JSONObject z = zones.getJSONObject(i);
                // Radius is clamped to 40..1000 metres with a default of 60: radiusM 25 becomes
                // 40, 5000 becomes 1000, and an absent value gives 60.
                float radius = (float) Math.max(40, Math.min(1000, z.optDouble("radiusM", 60)));
                // The zone code becomes the request id the receiver posts back; a missing code,
                // lat or lng throws and rejects the whole list, so no regions are added.
                fences.add(new Geofence.Builder()
                        .setRequestId(z.getString("code"))
                        .setCircularRegion(z.getDouble("lat"), z.getDouble("lng"), radius)
                        .setExpirationDuration(16 * 60 * 60 * 1000L) // 16 hours
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setLoiteringDelay(20000) // 20s inside before a dwell transition
                        .setNotificationResponsiveness(5000)
                        .build());
            }
        } catch (Exception e) {
            call.reject("Bad zone list: " + e.getMessage());
            return;
        }

        // An empty list resolves with count 0 without calling addGeofences, since a
        // GeofencingRequest needs at least one geofence.
        if (fences.isEmpty()) {
            call.resolve(new JSObject().put("count", 0));
            return;
        }
        // INITIAL_TRIGGER_ENTER fires an enter at once for any zone the device is already inside
        // when the regions are registered.
        GeofencingRequest req = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(fences)
                .build();
        // The count is captured before the asynchronous add so the success listener can resolve
        // with it; any failure rejects the call.
        final int count = fences.size();
        client.addGeofences(req, pi)
                .addOnSuccessListener(v -> call.resolve(new JSObject().put("count", count)))
                .addOnFailureListener(e -> call.reject("Couldn't set zones: " + e.getMessage()));
    }

    /** Drops every region and clears the stored zones + token. */
    @PluginMethod
    public void clear(PluginCall call) {
        Context c = getContext();
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // KEY_API and KEY_LAST stay; without the token the receiver stops posting, and recorded
        // scans remain available to drainRecorded.
        sp.edit().remove(KEY_ZONES).remove(KEY_TOKEN).apply();
        LocationServices.getGeofencingClient(c).removeGeofences(pending(c));
        call.resolve();
    }

    /** Returns the zone scans recorded by the receiver and clears them
     *  (read-then-clear). */
    @PluginMethod
    public void drainRecorded(PluginCall call) {
        SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String last;
        // Shares the receiver's lock, so a scan recorded meanwhile is not cleared unread.
        synchronized (GeofencePlugin.class) {
            last = sp.getString(KEY_LAST, "[]");
            sp.edit().putString(KEY_LAST, "[]").apply();
        }
        JSObject o = new JSObject();
        // Stored text that isn't a JSON array yields an empty list rather than a rejection.
        try { o.put("recorded", new JSArray(last)); } catch (Exception e) { o.put("recorded", new JSArray()); }
        call.resolve(o);
    }
}
