/*
 * Robolectric tests that drive the Geofence plugin through WebPage as the web page would. They
 * cover status and the settings shortcut, set and clear of site zones with radius clamping and a
 * size limit, and the scans posted to a local ZoneScanServer when zones are crossed. Each test
 * boots a fresh activity with background location granted and starts its own server, which is
 * stopped afterwards. Every set call points the plugin at that server through the api option.
 */
package au.com.almera.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ZoneScanServer;

/** Jobs 9 to 11: geofence status and settings, site zones, and the scans that a crossing posts. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final WebPage page = new WebPage();
    private ZoneScanServer server;

    @Before
    public void boot() throws Exception {
        // The callback does nothing, so the tests inspect server.posted instead.
        server = new ZoneScanServer(WebPage.TOKEN, body -> { });
        page.boot(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject call(String method, JSObject options) throws Exception {
        return page.call("Geofence", method, options);
    }

    private JSObject zones(String token, JSObject... zones) throws Exception {
        JSArray list = new JSArray();
        for (JSObject z : zones) list.put(z);
        // Every set call carries the token and the server url, which the plugin keeps for posting
        // scans after a crossing.
        return new JSObject().put("zones", list).put("token", token).put("api", server.url());
    }

    /**
     * All zones share one centre, so a single crossing location lies inside every zone, and a null
     * radius checks the default.
     */
    private static JSObject zone(String code, Double radius) throws Exception {
        return new JSObject().put("code", code).put("lat", -33.87).put("lng", 151.21).put("radiusM", radius);
    }

    /**
     * Returns the registered fences keyed by the PendingIntent they deliver to; an empty map means
     * nothing is registered.
     */
    private Map<PendingIntent, List<Geofence>> regions() {
        GeofencingClient client = LocationServices.getGeofencingClient(page.activity);
        return client.regions;
    }

    /**
     * Crosses GATE and DOCK at the zones' centre with 8.5 m accuracy, time 0 and a mock fix, so
     * the posted location can be compared as an exact string.
     */
    private void enterAndDwell(int transition) throws Exception {
        page.cross(transition, WebPage.location(-33.87, 151.21, 8.5f, 0, true), "GATE", "DOCK");
    }

    @Test
    public void statusReportsBackgroundLocationAndZonesAndOpenSettingsShowsTheApp() throws Exception {
        JSONObject granted = call("status", new JSObject()).getJSONObject("data");
        assertTrue(granted.getBoolean("backgroundLocation"));
        assertEquals("[]", granted.getString("zones"));
        // Revoking only background location flips the reported flag, so status reads the
        // permission on each call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(call("status", new JSObject()).getJSONObject("data").getBoolean("backgroundLocation"));

        call("openSettings", new JSObject());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:au.com.almera.connect", settings.getDataString());
    }

    @Test
    public void setRegistersClampedZonesAndClearDropsThem() throws Exception {
        // Radii 25, 5000 and null become 40, 1000 and 60: the plugin clamps to between 40 and 1000
        // m and uses 60 when none is given.
        JSONObject set = call("set", zones(WebPage.TOKEN, zone("GATE", 25.0), zone("DOCK", 5000.0), zone("YARD", null)));
        assertEquals(3, set.getJSONObject("data").getInt("count"));
        // All fences sit under one PendingIntent, in the order the zones were given.
        List<Geofence> fences = regions().values().iterator().next();
        assertEquals(40f, fences.get(0).getRadius(), 0);
        assertEquals(1000f, fences.get(1).getRadius(), 0);
        assertEquals(60f, fences.get(2).getRadius(), 0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL, fences.get(0).getTransitionTypes());
        // Fences expire after 16 hours, so an old list stops firing even without a clear.
        assertEquals(16 * 60 * 60 * 1000L, fences.get(0).getExpirationDuration());
        assertTrue(call("status", new JSObject()).getJSONObject("data").getString("zones").contains("YARD"));

        // One zone without a code fails the whole call.
        assertFalse(call("set", zones(WebPage.TOKEN, new JSObject().put("lat", 1).put("lng", 2))).getBoolean("success"));
        // 101 zones is one more than the 100 geofences an app may register, and the failure comes
        // back as the plugin's error message.
        JSObject[] tooMany = new JSObject[101];
        for (int i = 0; i < tooMany.length; i++) tooMany[i] = zone("Z" + i, 60.0);
        assertTrue(call("set", zones(WebPage.TOKEN, tooMany)).getJSONObject("error").getString("message").startsWith("Couldn't set zones"));
        // An empty list is accepted, returns count 0 and removes every fence.
        assertEquals(0, call("set", zones(WebPage.TOKEN)).getJSONObject("data").getInt("count"));
        assertTrue(regions().isEmpty());

        call("set", zones(WebPage.TOKEN, zone("GATE", 25.0)));
        call("clear", new JSObject());
        assertTrue(regions().isEmpty());
        assertEquals("[]", call("status", new JSObject()).getJSONObject("data").getString("zones"));
        // After clear, a crossing posts nothing. The api url stays in the sos-geofence
        // preferences, but the token is removed.
        enterAndDwell(Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(server.posted.isEmpty());
        assertEquals(server.url(), page.activity.getSharedPreferences("sos-geofence", 0).getString("api", null));
        assertFalse(page.activity.getSharedPreferences("sos-geofence", 0).contains("token"));

        // Without background location, set is refused with NO_PERMISSION.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("NO_PERMISSION", call("set", zones(WebPage.TOKEN, zone("GATE", 25.0))).getJSONObject("error").getString("code"));
    }

    @Test
    public void enteringZonesPostsAScanEachAndRecordsIt() throws Exception {
        call("set", zones(WebPage.TOKEN, zone("GATE", 60.0), zone("DOCK", 60.0)));
        // An EXIT crossing posts nothing.
        enterAndDwell(Geofence.GEOFENCE_TRANSITION_EXIT);
        assertTrue(server.posted.isEmpty());

        enterAndDwell(Geofence.GEOFENCE_TRANSITION_ENTER);
        // One ENTER with two zone codes posts one scan per code, in the order the codes were
        // given.
        assertEquals(2, server.posted.size());
        JSONObject scan = new JSONObject(server.posted.get(0));
        assertEquals("GATE", scan.getString("code"));
        assertTrue(scan.getBoolean("auto"));
        // The location carries the fix's accuracy, its time as ISO-8601 UTC, and the mock flag
        // together with mockChecked.
        assertEquals("{\"lat\":-33.87,\"lng\":151.21,\"accuracyM\":8.5,\"capturedAt\":\"1970-01-01T00:00:00.000Z\",\"mock\":true,\"mockChecked\":true}",
                scan.getJSONObject("location").toString());
        // drainRecorded returns the scans recorded since the last drain and empties the record,
        // which is why the second drain is empty.
        JSONObject drained = call("drainRecorded", new JSObject()).getJSONObject("data");
        assertEquals(2, drained.getJSONArray("recorded").length());
        assertEquals("DOCK", drained.getJSONArray("recorded").getJSONObject(1).getString("code"));
        assertEquals(0, call("drainRecorded", new JSObject()).getJSONObject("data").getJSONArray("recorded").length());

        // With a stale token, the DWELL crossing adds nothing to server.posted and leaves nothing
        // to drain, so a crossing whose post isn't accepted isn't recorded either.
        call("set", zones("stale-token", zone("GATE", 60.0), zone("DOCK", 60.0)));
        enterAndDwell(Geofence.GEOFENCE_TRANSITION_DWELL);
        assertEquals(2, server.posted.size());
        assertEquals(0, call("drainRecorded", new JSObject()).getJSONObject("data").getJSONArray("recorded").length());
    }
}
