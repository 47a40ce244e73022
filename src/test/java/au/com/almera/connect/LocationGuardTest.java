/*
 * Robolectric tests of the LocationGuard plugin's check call, made through WebPage. The check
 * looks at the last known fixes from the location providers and at the developer-options setting.
 * A mock fix counts only when it is recent, and developerMode is reported separately from mock.
 */
package au.com.almera.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the mock-location guard. */
@RunWith(RobolectricTestRunner.class)
public class LocationGuardTest {
    private final WebPage page = new WebPage();

    private JSONObject check() throws Exception {
        return page.call("LocationGuard", "check", new JSObject()).getJSONObject("data");
    }

    @Test
    public void reportsARecentMockFixAndIgnoresAStaleOne() throws Exception {
        page.boot(new Intent(Intent.ACTION_MAIN));
        LocationManager lm = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // A mock GPS fix from 200 seconds ago is ignored as stale, while checked still shows that
        // a check ran.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, WebPage.location(-33.8, 151.2, 5, now - 200_000, true));
        JSONObject stale = check();
        assertFalse(stale.getBoolean("mock"));
        assertFalse(stale.getBoolean("sawRecent"));
        assertTrue(stale.getBoolean("checked"));

        // A mock network fix from 10 seconds ago is reported. This shows that the guard reads more
        // than one provider and that its cut-off lies between 10 and 200 seconds.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, WebPage.location(-33.8, 151.2, 5, now - 10_000, true));
        JSONObject recent = check();
        assertTrue(recent.getBoolean("mock"));
        assertTrue(recent.getBoolean("sawRecent"));
        assertFalse(recent.getBoolean("developerMode"));
    }

    @Test
    public void reportsDeveloperOptions() throws Exception {
        page.boot(new Intent(Intent.ACTION_MAIN));
        // Turning on developer options sets developerMode with no mock fix present.
        Settings.Global.putInt(page.activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        JSONObject out = check();
        assertTrue(out.getBoolean("developerMode"));
        assertFalse(out.getBoolean("mock"));
    }
}
