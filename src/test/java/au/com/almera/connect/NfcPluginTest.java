/*
 * Robolectric tests of the Nfc plugin through WebPage. They cover status and the settings
 * shortcut, one-shot scan and write calls that stay pending until a sticker is tapped, and listen,
 * which emits one tag event per tap while the activity is in the foreground. Stickers are
 * NfcSticker objects with the two-byte id 04A1. A pending call's reply is found later by its
 * callback id.
 */
package au.com.almera.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import device.NfcSticker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Jobs 4 to 7: NFC status and settings, reading, writing and listening for stickers. */
@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {
    private static final String LINK = "https://app.example/zone/7";
    private final WebPage page = new WebPage();

    @Before
    public void boot() throws Exception {
        page.boot(new Intent(Intent.ACTION_MAIN));
    }

    private ShadowNfcAdapter adapter() {
        return shadowOf(NfcAdapter.getDefaultAdapter(page.activity));
    }

    private static NfcSticker sticker(NdefRecord record, boolean writable, int size, boolean formatable, boolean classic) {
        // The arguments are an optional single-record message, then the writable, size, formatable
        // and classic settings; the id bytes show up as "04A1".
        return new NfcSticker(new byte[] {4, (byte) 0xA1}, record == null ? null : new NdefMessage(record), writable, size, formatable, classic);
    }

    private JSONObject call(String method, JSObject options) throws Exception {
        return page.call("Nfc", method, options);
    }

    /** Starts a scan or write, taps the sticker, and returns the reply. */
    private JSONObject tapFor(String method, JSObject options, NfcSticker sticker) throws Exception {
        // A null reply proves the call is held open. The id must be read now, before any later
        // call moves the counter on.
        assertNull(call(method, options));
        String id = page.lastCallbackId();
        page.tap(sticker);
        return page.reply(id);
    }

    @Test
    public void statusFollowsTheAdapterAndOpenSettingsShowsNfcSettings() throws Exception {
        // supported follows the NFC hardware feature and enabled follows the adapter; with no
        // hardware, enabled is false as well.
        assertEquals("{\"supported\":true,\"enabled\":true}", call("status", new JSObject()).getJSONObject("data").toString());
        adapter().setEnabled(false);
        assertEquals("{\"supported\":true,\"enabled\":false}", call("status", new JSObject()).getJSONObject("data").toString());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("{\"supported\":false,\"enabled\":false}", call("status", new JSObject()).getJSONObject("data").toString());

        call("openSettings", new JSObject());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void scanReadsTheFirstLinkOrTextAndRejectsWhatItCannot() throws Exception {
        JSONObject uri = tapFor("scan", new JSObject(), sticker(NdefRecord.createUri(LINK), true, 137, false, false));
        // A URI record comes back as its full link, and reader mode is switched off once the one
        // scan has replied.
        assertEquals("{\"id\":\"04A1\",\"text\":\"" + LINK.replace("/", "\\/") + "\"}", uri.getJSONObject("data").toString());
        assertFalse(adapter().isInReaderMode());
        // A text record returns only its text, without the language code.
        JSONObject text = tapFor("scan", new JSObject(), sticker(NdefRecord.createTextRecord("en", "Gate 3"), true, 137, false, false));
        assertEquals("Gate 3", text.getJSONObject("data").getString("text"));

        // A MIFARE Classic sticker fails with IO and a message naming the type, even though it
        // holds a link.
        JSONObject classic = tapFor("scan", new JSObject(), sticker(NdefRecord.createUri(LINK), true, 137, false, true));
        assertEquals("IO", classic.getJSONObject("error").getString("code"));
        assertTrue(classic.getJSONObject("error").getString("message").contains("MIFARE Classic"));

        // A second scan ends the first pending one with CANCELLED, cancel then ends the second,
        // and reader mode is left off.
        assertNull(call("scan", new JSObject()));
        String first = page.lastCallbackId();
        assertNull(call("scan", new JSObject()));
        assertEquals("CANCELLED", page.reply(first).getJSONObject("error").getString("code"));
        String second = page.lastCallbackId();
        call("cancel", new JSObject());
        assertEquals("CANCELLED", page.reply(second).getJSONObject("error").getString("code"));
        assertFalse(adapter().isInReaderMode());

        // With hardware present but switched off the reply is DISABLED, and without hardware it is
        // UNSUPPORTED; both reply at once instead of waiting for a tap.
        adapter().setEnabled(false);
        assertEquals("DISABLED", call("scan", new JSObject()).getJSONObject("error").getString("code"));
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("UNSUPPORTED", call("scan", new JSObject()).getJSONObject("error").getString("code"));
    }

    @Test
    public void writeStoresTheLinkAndTheAppRecordOrSaysWhyNot() throws Exception {
        JSObject link = new JSObject().put("text", LINK);
        NfcSticker ndef = sticker(null, true, 137, false, false);
        // Writing to an empty, writable NDEF sticker stores two records: the link as a URI record,
        // then an Android application record for this package so that a tap opens the app.
        JSONObject written = tapFor("write", link, ndef);
        assertEquals("{\"written\":true,\"id\":\"04A1\",\"text\":\"" + LINK.replace("/", "\\/") + "\"}", written.getJSONObject("data").toString());
        NdefRecord[] records = ndef.message.getRecords();
        assertEquals(LINK, records[0].toUri().toString());
        assertEquals(NdefRecord.createApplicationRecord("au.com.almera.connect"), records[1]);

        // A formatable sticker without NDEF is formatted and then written the same way.
        NfcSticker blank = sticker(null, true, 137, true, false);
        assertTrue(tapFor("write", link, blank).getBoolean("success"));
        assertEquals(LINK, blank.message.getRecords()[0].toUri().toString());

        // Each row holds the expected message fragment, then writable, size, formatable and
        // classic. The rows are read-only, size 20, size 0 without formatting, and a MIFARE
        // Classic sticker that is formatable but still refused.
        String[][] refused = {
            {"locked (read-only)", "false", "137", "false", "false"},
            {"too small", "true", "20", "false", "false"},
            {"can't store a link", "true", "0", "false", "false"},
            {"MIFARE Classic", "true", "0", "true", "true"},
        };
        for (String[] r : refused) {
            JSONObject error = tapFor("write", link, sticker(null, Boolean.parseBoolean(r[1]), Integer.parseInt(r[2]),
                    Boolean.parseBoolean(r[3]), Boolean.parseBoolean(r[4]))).getJSONObject("error");
            // r[0] serves as the assertion message, so a failure names its row.
            assertEquals(r[0], "UNSUPPORTED_TAG", error.getString("code"));
            assertTrue(error.getString("message"), error.getString("message").contains(r[0]));
        }
        // Empty text fails at once with EMPTY, before any sticker is asked for.
        assertEquals("EMPTY", call("write", new JSObject().put("text", "")).getJSONObject("error").getString("code"));
    }

    @Test
    public void listenFiresATagEventPerTapWhileInTheForeground() throws Exception {
        // addListener gives no reply now; its callback id receives every later tag event.
        assertNull(call("addListener", new JSObject().put("eventName", "tag")));
        String listener = page.lastCallbackId();
        call("listen", new JSObject());
        page.tap(sticker(NdefRecord.createTextRecord("en", "Gate 3"), true, 137, false, false));
        assertEquals("{\"id\":\"04A1\",\"text\":\"Gate 3\"}", page.reply(listener).getJSONObject("data").toString());
        // A sticker with no NDEF message still fires an event, with empty text.
        page.tap(new NfcSticker(new byte[] {7}, null, true, 0, false, false));
        assertEquals("{\"id\":\"07\",\"text\":\"\"}", page.reply(listener).getJSONObject("data").toString());

        // Reader mode follows the lifecycle: it is off while paused and back on after resume,
        // until stopListening.
        page.controller.pause();
        assertFalse(adapter().isInReaderMode());
        page.controller.resume();
        assertTrue(adapter().isInReaderMode());
        call("stopListening", new JSObject());
        assertFalse(adapter().isInReaderMode());
    }
}
