/*
 * Handles geofence broadcasts from Play services: for an enter or dwell crossing it reads the
 * token and API base stored by GeofencePlugin.set, then posts one zone scan per triggering
 * geofence on a background thread. Each successful post appends the zone code and time to the
 * KEY_LAST list that GeofencePlugin.drainRecorded empties. Both sides synchronize on
 * GeofencePlugin.class so an append and a drain never interleave.
 */
package au.com.almera.connect.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Headless zone crossing → POST /api/scans/zone. Self-contained (own HTTP,
 * since there's no WebView context here) and silent: it posts no
 * notification and swallows failures.
 */
public class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Exit transitions and error events are dropped; only the two transition types that set
        // registers are handled.
        if (event == null || event.hasError()) return;
        int t = event.getGeofenceTransition();
        if (t != Geofence.GEOFENCE_TRANSITION_ENTER && t != Geofence.GEOFENCE_TRANSITION_DWELL) return;
        List<Geofence> hits = event.getTriggeringGeofences();
        Location loc = event.getTriggeringLocation();
        if (hits == null || hits.isEmpty()) return;

        SharedPreferences sp = context.getSharedPreferences(GeofencePlugin.PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(GeofencePlugin.KEY_TOKEN, "");
        String api = sp.getString(GeofencePlugin.KEY_API, "");
        // Nothing is posted after clear removes the token, or when set was called without a token
        // or api.
        if (token.isEmpty() || api.isEmpty()) return;

        // goAsync keeps the broadcast alive past onReceive so the network thread can finish;
        // finish runs in finally so the pending result is released even if a post throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                // Posts run one after another, each limited to 8 s connect plus 8 s read, and the
                // same triggering location goes with every code.
                for (Geofence g : hits) {
                    post(context, sp, api, token, g.getRequestId(), loc);
                }
            } finally {
                pr.finish();
            }
        }).start();
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; UTC with a literal Z,
     * so 0 ms gives 1970-01-01T00:00:00.000Z.
     */
    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private void post(Context c, SharedPreferences sp, String api, String token, String code, Location loc) {
        HttpURLConnection cn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("auto", true);
            if (loc != null) {
                JSONObject l = new JSONObject();
                l.put("lat", loc.getLatitude());
                l.put("lng", loc.getLongitude());
                l.put("accuracyM", loc.getAccuracy());
                l.put("capturedAt", iso(loc.getTime()));
                // Android 12 added isMock; older versions use isFromMockProvider. mockChecked is
                // true whenever a location is sent.
                l.put("mock", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? loc.isMock() : loc.isFromMockProvider());
                l.put("mockChecked", true);
                body.put("location", l);
            }
            // The base URL comes from set; a malformed one throws here and, like any failure in
            // this method, is swallowed with nothing recorded.
            URL url = new URL(api + "/api/scans/zone");
            cn = (HttpURLConnection) url.openConnection();
            cn.setRequestMethod("POST");
            cn.setConnectTimeout(8000);
            cn.setReadTimeout(8000);
            cn.setDoOutput(true);
            cn.setRequestProperty("Content-Type", "application/json");
            cn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = cn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = cn.getResponseCode();
            // Only 2xx responses are recorded, and the list keeps growing until drainRecorded
            // empties it.
            if (status >= 200 && status < 300) {
                // Record successes only, for GeofencePlugin.drainRecorded.
                // GeofencePlugin.drainRecorded reads and clears under the same lock.
                synchronized (GeofencePlugin.class) {
                    JSONArray last = new JSONArray(sp.getString(GeofencePlugin.KEY_LAST, "[]"));
                    last.put(new JSONObject().put("code", code).put("at", iso(System.currentTimeMillis())));
                    sp.edit().putString(GeofencePlugin.KEY_LAST, last.toString()).apply();
                }
            }
        } catch (Exception ignored) {
            // Silent by design.
        } finally {
            if (cn != null) cn.disconnect();
        }
    }
}
