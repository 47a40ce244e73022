package au.com.almera.connect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import au.com.almera.connect.geofence.GeofencePlugin;
import au.com.almera.connect.locationguard.LocationGuardPlugin;
import au.com.almera.connect.nfc.NfcPlugin;
import au.com.almera.connect.scanalarm.ScanAlarmPlugin;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the app's Capacitor plugins (scan alarm, NFC, location guard,
 * geofence), then boots Capacitor.
 */
public class MainActivity extends BridgeActivity {
    public static final String EXTRA_FROM_ALARM = "scanAlarm";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because that call builds the bridge
        // from the registered plugin list.
        registerPlugin(ScanAlarmPlugin.class);
        registerPlugin(NfcPlugin.class);
        registerPlugin(LocationGuardPlugin.class);
        registerPlugin(GeofencePlugin.class);
        super.onCreate(savedInstanceState);

        // Lets the page start media without a user tap. This is skipped when the bridge or its
        // WebView is absent.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // The launch intent gets the same NFC handling as later intents, so a tag that started the
        // app is not missed.
        NfcPlugin.rememberIntentTag(getIntent());
        NfcPlugin.ensureTagUrl(getIntent());
        showOverLockScreenIfAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        NfcPlugin.rememberIntentTag(intent);
        NfcPlugin.ensureTagUrl(intent);
        super.onNewIntent(intent);
        // After this, getIntent() returns this intent instead of the launch one.
        setIntent(intent);
        showOverLockScreenIfAlarm(intent);
    }

    /**
     * When a scan alarm launched us, let the activity appear over the
     * keyguard and wake the screen; otherwise turn that off again.
     */
    private void showOverLockScreenIfAlarm(Intent intent) {
        boolean lockscreen = intent != null && intent.getBooleanExtra(EXTRA_FROM_ALARM, false);
        // Both branches also undo the lock-screen behaviour on a normal launch, so it does not
        // stick after an alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(lockscreen);
            setTurnScreenOn(lockscreen);
        } else if (lockscreen) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            // Window flags persist across new intents, so clear them for a normal launch.
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
