package au.com.almera.connect.locationguard;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * check() reports whether this phone is reporting a mock/fake GPS fix.
 * It relies only on the platform's own signal (isMock/isFromMockProvider)
 * on recent last-known fixes, and separately reports whether developer
 * options are turned on.
 */
@CapacitorPlugin(name = "LocationGuard")
public class LocationGuardPlugin extends Plugin {

    /**
     * Resolves with mock, sawRecent and developerMode, and checked is always true. When no
     * provider has a recent fix, mock stays false and sawRecent is false.
     */
    @PluginMethod
    public void check(PluginCall call) {
        Context ctx = getContext();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        long now = System.currentTimeMillis();
        boolean mock = false;
        boolean sawRecent = false;

        // Platform signal: any provider's last-known fix flagged as mock.
        // Only fixes from the last 3 min count, so a stale mock fix is ignored.
        if (lm != null) {
            for (String p : lm.getAllProviders()) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l == null) continue;
                    // 180_000 ms is 3 minutes. A fix stamped later than now gives a negative
                    // difference and still counts as recent.
                    if (now - l.getTime() > 180_000L) continue;
                    sawRecent = true;
                    if (isMock(l)) mock = true;
                } catch (SecurityException | IllegalArgumentException ignored) { /* no permission / unknown provider */ }
            }
        }

        // Reports developer settings on (not used on its own for a mock call).
        boolean devOpts = false;
        try {
            // A missing setting reads as the default 0. Any failure leaves developerMode false.
            devOpts = Settings.Global.getInt(
                ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        } catch (Exception ignored) {}

        JSObject out = new JSObject();
        out.put("mock", mock);
        out.put("checked", true);
        out.put("sawRecent", sawRecent);
        out.put("developerMode", devOpts);
        call.resolve(out);
    }

    private static boolean isMock(Location l) {
        // isMock is used from API 31 (S) onward; older versions use isFromMockProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return l.isMock();
        return l.isFromMockProvider();
    }
}
