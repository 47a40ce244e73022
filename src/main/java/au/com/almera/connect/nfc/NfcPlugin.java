/*
 * Turns NFC tag contact into results for the JavaScript side of a Capacitor app. A scan or write
 * call becomes the single pending call, reader mode is switched on from the UI thread, and onTag
 * later takes that call and settles it. With no pending call and listening on, each tag instead
 * fires a "tag" event. Tags that opened the app by intent are stored in static fields that lastTag
 * reads, and the pause and resume hooks switch reader mode off and back on around the foreground.
 */
package au.com.almera.connect.nfc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads and writes NFC tag stickers.
 *
 * Modes:
 *  - listen → background-read every tag and fire a "tag" event
 *  - scan   → read one tag
 *  - write  → program a blank NTAG213/215/216 sticker with a URI record plus
 *             an AAR so the phone launches this app (one retry on IO errors).
 *             MIFARE Classic stickers fail with a plain-language reason.
 */
@CapacitorPlugin(name = "Nfc")
public class NfcPlugin extends Plugin {

    /**
     * Shared by the write path and the IO error path, so both give the same advice about MIFARE
     * Classic tags.
     */
    private static final String CLASSIC =
        "These stickers are MIFARE Classic, which most Samsung and Pixel phones can't use. " +
        "Get NTAG213, NTAG215 or NTAG216 stickers instead.";

    /**
     * Kept apart from pending, so a scan or write can run during listening and reader mode is
     * still left on after it settles.
     */
    private boolean listening = false;
    /**
     * Holds at most one scan or write call. It is swapped under the object lock in start, cancel
     * and onTag, so only one of them takes a given call.
     */
    private volatile PluginCall pending;
    /**
     * Null means the pending call is a scan; otherwise it holds the URI to write. It is always set
     * and cleared together with pending.
     */
    private String writeText;
    /**
     * Lets handleOnResume bring reader mode back when it was on before a pause.
     */
    private boolean readerOn = false;

    // Last tag delivered by an NFC intent (see rememberIntentTag).
    private static volatile String intentTagId = "";
    private static volatile String intentTagText = "";
    /**
     * Zero means no intent tag has been seen yet; lastTag turns this into an ageMs of -1.
     */
    private static volatile long intentTagAt = 0;

    /**
     * Returns null on a phone without NFC; each caller checks for that.
     */
    private NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(getContext());
    }

    /**
     * Static so it can be called with an intent without a plugin instance. Any failure is
     * swallowed and leaves the last remembered tag in place.
     */
    public static void rememberIntentTag(Intent intent) {
        try {
            if (intent == null) return;
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return;
            intentTagId = hex(tag.getId());
            intentTagText = intent.getDataString() != null ? intent.getDataString() : "";
            intentTagAt = System.currentTimeMillis();
        } catch (Exception ignored) {}
    }

    /** For a tag/tech-discovered intent without data, turns it into a VIEW intent for a URL built from the tag id. */
    public static void ensureTagUrl(Intent intent) {
        if (intent == null || intent.getData() != null) return;
        try {
            String action = intent.getAction();
            if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) return;
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return;
            // The action is switched only after the tag check passes, so intents with no tag stay
            // as they are.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.stickerlink.example/#/tag/" + hex(tag.getId())));
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void lastTag(PluginCall call) {
        JSObject out = new JSObject();
        out.put("id", intentTagId);
        out.put("text", intentTagText);
        // For example, a tag remembered 1500 ms ago gives 1500.
        out.put("ageMs", intentTagAt == 0 ? -1 : System.currentTimeMillis() - intentTagAt);
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        NfcAdapter a = adapter();
        JSObject out = new JSObject();
        // A present adapter can still be off, which is why the two flags are reported separately.
        out.put("supported", a != null);
        out.put("enabled", a != null && a.isEnabled());
        call.resolve(out);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_NFC_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void scan(PluginCall call) { start(call, null); }

    @PluginMethod
    public void write(PluginCall call) {
        String text = call.getString("text");
        // Rejecting here keeps an empty string from reaching start, where a null writeText would
        // turn the call into a scan.
        if (text == null || text.isEmpty()) { call.reject("Nothing to write", "EMPTY"); return; }
        start(call, text);
    }

    @PluginMethod
    public void listen(PluginCall call) {
        NfcAdapter a = adapter();
        if (a == null) { call.reject("This phone doesn't have NFC", "UNSUPPORTED"); return; }
        if (!a.isEnabled()) { call.reject("NFC is turned off in your phone settings", "DISABLED"); return; }
        listening = true;
        runOnUi(this::enable);
        call.resolve();
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        listening = false;
        // A scan or write still in flight keeps reader mode on; onTag turns it off once that call
        // is settled.
        if (pending == null) runOnUi(this::disable);
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        PluginCall stale;
        // Taking and clearing pending in one locked step stops onTag from also settling the call
        // being cancelled.
        synchronized (this) {
            stale = pending;
            pending = null;
            writeText = null;
        }
        // Listening still needs reader mode, so it is only switched off when nothing listens.
        if (!listening) runOnUi(this::disable);
        if (stale != null) stale.reject("Cancelled", "CANCELLED");
        call.resolve();
    }

    private void start(PluginCall call, String toWrite) {
        NfcAdapter a = adapter();
        if (a == null) { call.reject("This phone doesn't have NFC", "UNSUPPORTED"); return; }
        if (!a.isEnabled()) { call.reject("NFC is turned off in your phone settings", "DISABLED"); return; }
        PluginCall stale;
        synchronized (this) {
            stale = pending;
            pending = call;
            writeText = toWrite;
        }
        // The call it replaces is rejected outside the lock, so only one scan or write is ever
        // outstanding.
        if (stale != null) stale.reject("Cancelled", "CANCELLED");
        runOnUi(this::enable);
    }

    private void enable() {
        NfcAdapter a = adapter();
        Activity act = getActivity();
        if (a == null || act == null) return;
        // With nothing to serve, it returns without touching reader mode, even when handleOnResume
        // calls it because readerOn was true.
        if (pending == null && !listening) return;
        Bundle flags = new Bundle();
        int readerFlags;
        if (pending != null) {
            // A scan or write lets the platform do its NDEF check and waits 1000 ms between
            // presence checks. Listening waits only 250 ms and skips the platform check.
            flags.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
            readerFlags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
        } else {
            // Listening: skip the platform NDEF check; onTag reads NDEF itself.
            flags.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
            readerFlags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
                | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
        }
        // readerOn is set only when enableReaderMode returns without throwing.
        try { a.enableReaderMode(act, this::onTag, readerFlags, flags); readerOn = true; } catch (Exception ignored) {}
    }

    private void disable() {
        // Cleared before the null checks, so the flag reads off even when there was no activity to
        // disable on.
        readerOn = false;
        NfcAdapter a = adapter();
        Activity act = getActivity();
        if (a == null || act == null) return;
        try { a.disableReaderMode(act); } catch (Exception ignored) {}
    }

    private void runOnUi(Runnable r) {
        Activity act = getActivity();
        if (act != null) act.runOnUiThread(r);
    }

    private void onTag(Tag tag) {
        PluginCall call;
        String toWrite;
        synchronized (this) {
            // The call and its text are taken in one locked step, so a tag can settle a scan or
            // write only once.
            call = pending;
            toWrite = writeText;
            pending = null;
            writeText = null;
        }

        // Listening: always report the tag id, even if its NDEF can't be read.
        if (call == null) {
            // The tag id goes into the event first, so a tag whose NDEF can't be read still
            // produces an event with empty text.
            JSObject ev = new JSObject();
            ev.put("id", hex(tag.getId()));
            String text = "";
            try {
                Ndef ndef = Ndef.get(tag);
                if (ndef != null) {
                    ndef.connect();
                    try {
                        NdefMessage msg = ndef.getNdefMessage();
                        if (msg != null) text = firstValue(msg);
                    } finally { ndef.close(); }
                }
            } catch (Exception ignored) { /* ID-only event */ }
            ev.put("text", text);
            notifyListeners("tag", ev);
            return;
        }

        try {
            if (toWrite != null) {
                // The URI record comes first so firstValue returns the link on a later read. The
                // application record makes the phone open this app's package.
                NdefMessage msg = new NdefMessage(new NdefRecord[] {
                    NdefRecord.createUri(toWrite),
                    NdefRecord.createApplicationRecord("au.com.almera.connect")
                });
                String problem = null;
                // Two attempts at most: the first failure other than TagLostException is dropped
                // and the write is tried again, and the second failure is thrown. A lost tag skips
                // the retry and goes straight to TAG_LOST.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try { problem = writeTo(tag, msg); break; }
                    catch (TagLostException lost) { throw lost; }
                    catch (Exception first) { if (attempt == 1) throw first; }
                }
                // A non-null problem is a tag that can't take the link, such as read-only or too
                // small, not an IO error, so it has its own code.
                if (problem != null) { call.reject(problem, "UNSUPPORTED_TAG"); return; }
                JSObject out = new JSObject();
                out.put("written", true);
                out.put("id", hex(tag.getId()));
                out.put("text", toWrite);
                call.resolve(out);
                return;
            }
            String text = "";
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    NdefMessage msg = ndef.getNdefMessage();
                    if (msg != null) text = firstValue(msg);
                } finally { ndef.close(); }
            }
            JSObject out = new JSObject();
            out.put("id", hex(tag.getId()));
            out.put("text", text == null ? "" : text);
            call.resolve(out);
        } catch (TagLostException lost) {
            call.reject(toWrite != null
                ? "The tag moved away. Hold the sticker flat on the middle of the back of the phone until it says done."
                : "The tag moved away. Hold the phone still on it and try again.", "TAG_LOST");
        } catch (Exception e) {
            // A generic IO failure on a MIFARE Classic tag is reported with the plain reason
            // instead of the retry hint.
            call.reject(isClassic(tag) ? CLASSIC
                : "Couldn't read the tag. Hold the phone still on it and try again.", "IO");
        } finally {
            // The scan or write is settled: reader mode stays on only for listening.
            if (!listening) runOnUi(this::disable);
        }
    }

    /**
     * Matches on the tech class name in the tag's tech list.
     */
    private static boolean isClassic(Tag tag) {
        for (String t : tag.getTechList()) {
            if (t.equals(MifareClassic.class.getName())) return true;
        }
        return false;
    }

    /** Returns a plain-language problem, or null on success. Throws on IO errors. */
    private static String writeTo(Tag tag, NdefMessage msg) throws Exception {
        // A tag that already has NDEF is written in place. Only a tag without it goes through
        // NdefFormatable, which formats the tag and writes the message in one step.
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            try {
                if (!ndef.isWritable()) return "This tag is locked (read-only). Use a new blank sticker.";
                // The full encoded message must fit, so a tag with a max size of 40 bytes refuses
                // a message that encodes to 48 bytes.
                if (ndef.getMaxSize() < msg.toByteArray().length) return "This tag is too small for the link. Use NTAG213 or larger.";
                ndef.writeNdefMessage(msg);
            } finally { try { ndef.close(); } catch (Exception ignored) {} }
            return null;
        }
        NdefFormatable f = NdefFormatable.get(tag);
        if (f == null) {
            return isClassic(tag) ? CLASSIC
                : "This tag can't store a link. Use NTAG213, NTAG215 or NTAG216 stickers.";
        }
        // A failed format on a MIFARE Classic reports the plain reason instead of throwing.
        f.connect();
        // On any other tag the format error is thrown again, so onTag's retry and IO handling deal
        // with it.
        try { f.format(msg); }
        catch (Exception e) { if (isClassic(tag)) return CLASSIC; throw e; }
        finally { try { f.close(); } catch (Exception ignored) {} }
        return null;
    }

    /**
     * Returns the first record that gives a URI or text. Records that give neither, and empty text
     * payloads, are skipped; if nothing matches, the result is "".
     */
    private static String firstValue(NdefMessage msg) {
        for (NdefRecord r : msg.getRecords()) {
            Uri u = r.toUri();
            if (u != null) return u.toString();
            if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
                byte[] p = r.getPayload();
                if (p.length < 1) continue;
                // The status byte holds the language code length in its low six bits and the
                // encoding in bit 7. For example, 0x02 followed by "en" puts the text at offset 3
                // as UTF-8.
                int langLen = p[0] & 0x3F;
                boolean utf16 = (p[0] & 0x80) != 0;
                return new String(p, 1 + langLen, p.length - 1 - langLen, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String hex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase digits, so {0x04, 0xA1} gives "04A1". Locale.ROOT keeps
        // the digits the same whatever the phone's locale.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02X", b));
        return sb.toString();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Re-enable reader mode if a scan/write or listen was active.
        if (pending != null || listening || readerOn) enable();
    }

    // Turn reader mode off whenever the app is not in the foreground.
    @Override
    protected void handleOnPause() {
        // Reader mode is switched off before the superclass pause runs, and readerOn is cleared,
        // so resume relies on pending or listening to turn it back on.
        disable();
        super.handleOnPause();
    }
}
