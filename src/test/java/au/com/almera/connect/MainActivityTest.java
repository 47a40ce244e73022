/*
 * Robolectric tests of MainActivity through WebPage. The bridge boots with all four plugins and
 * lets media play without a tap. An NFC launch intent is rewritten into a view of the tag's link
 * and remembered as the last tag. The scan alarm is followed from schedule to notification to the
 * activity showing over the lock screen. The sticker test boots a second WebPage to get a cold
 * launch.
 */
package au.com.almera.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.getcapacitor.JSObject;

import device.NfcSticker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2 and 3: the start, a sticker that opens the app, and the scan alarm. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final WebPage page = new WebPage();

    /**
     * Builds an NFC intent holding a writable sticker of size 137 with the given hex id and no
     * NDEF message, so the link has to come from the id.
     */
    static Intent tagIntent(String action, String id) {
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG,
                new NfcSticker(WebPage.hexBytes(id), null, true, 137, false, false).tag());
    }

    @Test
    public void bootsTheBridgeWithTheFourPluginsAndPlaysMediaWithoutATap() throws Exception {
        page.boot(new Intent(Intent.ACTION_MAIN));
        for (String id : new String[] {"ScanAlarm", "Nfc", "LocationGuard", "Geofence"}) {
            assertNotNull(id, page.activity.getBridge().getPlugin(id));
        }
        assertFalse(page.activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void aStickerIntentBecomesItsTagUrlAndTheLastTag() throws Exception {
        page.boot(new Intent(Intent.ACTION_MAIN));
        // Before any sticker has been seen, lastTag reports ageMs -1.
        assertEquals(-1, page.call("Nfc", "lastTag", new JSObject()).getJSONObject("data").getLong("ageMs"));

        WebPage launched = new WebPage();
        // A cold launch by ACTION_TECH_DISCOVERED becomes ACTION_VIEW with a link built from the
        // hex id, and that link is also lastTag's text.
        launched.boot(tagIntent(NfcAdapter.ACTION_TECH_DISCOVERED, "04A1B2"));
        assertEquals(Intent.ACTION_VIEW, launched.activity.getIntent().getAction());
        assertEquals("https://app.stickerlink.example/#/tag/04A1B2", launched.activity.getIntent().getDataString());
        JSONObject last = launched.call("Nfc", "lastTag", new JSObject()).getJSONObject("data");
        assertEquals("04A1B2", last.getString("id"));
        assertEquals("https://app.stickerlink.example/#/tag/04A1B2", last.getString("text"));
        assertTrue(last.getLong("ageMs") >= 0);

        // A sticker that arrives while the app runs, by ACTION_TAG_DISCOVERED, replaces both the
        // intent and the last tag in the same way.
        launched.controller.newIntent(tagIntent(NfcAdapter.ACTION_TAG_DISCOVERED, "0A0B"));
        assertEquals("https://app.stickerlink.example/#/tag/0A0B", launched.activity.getIntent().getDataString());
        assertEquals("0A0B", launched.call("Nfc", "lastTag", new JSObject()).getJSONObject("data").getString("id"));

        // When the tag intent already has data, its action and data are kept unchanged and that
        // data becomes the tag's text.
        Intent withData = tagIntent(NfcAdapter.ACTION_TECH_DISCOVERED, "0C").setData(Uri.parse("https://x.example/a"));
        launched.controller.newIntent(withData);
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, launched.activity.getIntent().getAction());
        assertEquals("https://x.example/a", launched.activity.getIntent().getDataString());
        assertEquals("https://x.example/a", launched.call("Nfc", "lastTag", new JSObject()).getJSONObject("data").getString("text"));
    }

    @Test
    public void theScanAlarmNotifiesAndOpensTheAppOverTheLockScreen() throws Exception {
        page.boot(new Intent(Intent.ACTION_MAIN));
        AlarmManager am = (AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE);
        // Without at, schedule fails and no alarm is set.
        assertFalse(page.call("ScanAlarm", "schedule", new JSObject().put("title", "Scan now")).getBoolean("success"));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        page.call("ScanAlarm", "schedule", new JSObject().put("at", 1_900_000_000_000L).put("title", "Scan now").put("body", "Gate 3"));
        // The trigger time reaches the alarm service unchanged.
        assertEquals(1_900_000_000_000L, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        Notification n = page.alarm();
        assertEquals(R.drawable.ic_stat_scan_alarm, n.getSmallIcon().getResId());
        assertEquals("Scan now", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate 3", n.extras.getString(Notification.EXTRA_TEXT));

        // Opening the full-screen intent delivers the alarm extra and turns on show-when-locked
        // and turn-screen-on.
        page.open(n.fullScreenIntent);
        assertTrue(page.activity.getIntent().getBooleanExtra(MainActivity.EXTRA_FROM_ALARM, false));
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        assertTrue(shadowOf(page.activity).getTurnScreenOn());
        // A later ordinary intent turns both off again, so the lock-screen behaviour lasts only
        // for the alarm launch.
        page.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(shadowOf(page.activity).getShowWhenLocked());
        assertFalse(shadowOf(page.activity).getTurnScreenOn());

        page.call("ScanAlarm", "schedule", new JSObject().put("at", 1_900_000_000_000L));
        // cancel finds the scheduled alarm without its title or body.
        page.call("ScanAlarm", "cancel", new JSObject());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }
}
