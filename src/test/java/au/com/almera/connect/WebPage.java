/*
 * Boots MainActivity under Robolectric and plays the web page's side of the Capacitor bridge, both
 * for the line-driven run entry point and for the tests. Calls go in as JSON messages to the
 * bridge's androidBridge interface. Replies come back as JavaScript the bridge evaluates in the
 * WebView, which settle captures into received. The helpers tap, cross, alarm and open act on the
 * shadowed adapters and services, and each ends in settle so that all the work it started has
 * reached the page before it returns. boot must run first, because the other methods use the
 * activity, WebView and handler it stores.
 */
package au.com.almera.connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.location.LocationServices;

import device.NfcSticker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import server.ZoneScanServer;

/**
 * The start: boots MainActivity under Robolectric with the real Capacitor bridge and plays the
 * web page's part. Each stdin line is a plugin call as the page sends it,
 * {"pluginId":"LocationGuard","methodName":"check","options":{}}, or a device action:
 * {"device":"tap", "id":"04A1", "uri"|"text":..., "writable", "size", "formatable", "classic"},
 * {"device":"cross", "transition":1, "codes":[...], "location":{lat, lng, accuracy, time, mock}},
 * {"device":"alarm"}. Every message that reaches the page is printed as a line.
 * Tests drive the app through the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
    public static final String TOKEN = "field-token";
    /**
     * Every message to the page is evaluated as a call to this function, with the message JSON as
     * its only argument.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Holds the replies in arrival order; reply searches it from the newest.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private PrintStream echo;
    private MessageHandler handler;
    private WebView webView;
    /**
     * Holds the script already parsed, compared by reference so one evaluated string isn't
     * recorded twice while other tasks run.
     */
    private String lastScript;
    /**
     * Callback ids run 1, 2, 3 and on, one per call, unique within one WebPage.
     */
    private int nextId;

    public static void main(String[] args) {
        // Runs only the run method through JUnit so that Robolectric sets up the environment, then
        // exits 0 on success and 1 on failure.
        System.exit(new JUnitCore().run(Request.method(WebPage.class, "run")).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Setting echo turns on printing in settle; in tests it stays null.
        echo = System.out;
        ZoneScanServer server = new ZoneScanServer(TOKEN, body -> echo.println("{\"server\":" + body + "}"));
        // The first output line gives the driver the server's url and token for its zone calls.
        echo.println("{\"api\":\"" + server.url() + "\",\"token\":\"" + TOKEN + "\"}");
        boot(new Intent(Intent.ACTION_MAIN));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject o = new JSONObject(line);
            // A line without device yields an empty string and falls through to a plugin call.
            switch (o.optString("device")) {
                // After the tap, prints the records the sticker now holds, so a write shows what
                // it stored.
                case "tap": echo.println("{\"sticker\":" + holds(tap(sticker(o))) + "}"); break;
                case "cross":
                    JSONObject l = o.getJSONObject("location");
                    JSONArray codes = o.getJSONArray("codes");
                    String[] ids = new String[codes.length()];
                    for (int i = 0; i < ids.length; i++) ids[i] = codes.getString(i);
                    // The defaults are transition 1, accuracy 10, the current time, and not mock.
                    cross(o.optInt("transition", 1), location(l.getDouble("lat"), l.getDouble("lng"), (float) l.optDouble("accuracy", 10),
                            l.optLong("time", System.currentTimeMillis()), l.optBoolean("mock")), ids);
                    break;
                case "alarm":
                    // Fires the next alarm, opens its full-screen intent, and reports the
                    // notification text and the lock-screen flags.
                    Notification n = alarm();
                    open(n.fullScreenIntent);
                    echo.println(new JSONObject().put("notification", new JSONObject()
                            .put("title", n.extras.getString(Notification.EXTRA_TITLE))
                            .put("body", n.extras.getString(Notification.EXTRA_TEXT)))
                            .put("showWhenLocked", shadowOf(activity).getShowWhenLocked())
                            .put("turnScreenOn", shadowOf(activity).getTurnScreenOn()));
                    break;
                // The reply to a plugin call is printed by settle, not here.
                default: call(o.getString("pluginId"), o.getString("methodName"), o.optJSONObject("options"));
            }
        }
        server.stop();
    }

    /** The device: NFC present and on, a WebView package, location granted; then MainActivity starts. */
    public void boot(Intent launch) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The NFC feature, an enabled adapter and both location permissions are set before the
        // activity starts, so the plugins see them when they load.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The bridge registers its MessageHandler as the androidBridge JavaScript interface, and
        // calling it directly is how the page's messages arrive.
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Delivers anything the start-up posted before the first call is made.
        settle();
    }

    /** Posts a plugin call through Capacitor's message handler; returns its reply, or null while pending. */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        // The pre-increment makes the first id 1 and lets lastCallbackId return the id just used.
        String callbackId = String.valueOf(++nextId);
        JSObject msg = new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", method).put("options", options).put("type", "message");
        handler.postMessage(msg.toString());
        settle();
        // Returns null when the plugin keeps the call open, such as a scan waiting for a tap.
        return reply(callbackId);
    }

    /** The last message for a callback id, or null. */
    public JSONObject reply(String callbackId) {
        // Searches newest first, so a listener that replies many times yields its latest event.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).optString("callbackId").equals(callbackId)) return received.get(i);
        }
        return null;
    }

    public String lastCallbackId() { return String.valueOf(nextId); }

    /** Runs the plugin thread and the main looper until both are idle, keeping each message to the page. */
    public void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Repeats until one full pass finds every looper idle. Plugin threads run first, then main
        // tasks, because either side can post work to the other.
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && !shadowOf(l).isIdle()) { shadowOf(l).idle(); busy = true; }
            }
            while (!main.isIdle()) {
                // Runs one task at a time so that each evaluated script is seen; running them all
                // at once would leave only the last one in getLastEvaluatedJavascript.
                main.runOneTask();
                busy = true;
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                // The comparison is by reference, not equals. Two replies with identical text are
                // separate strings and both count, while the same string left over from an earlier
                // task is skipped.
                if (js == null || js == lastScript || !js.startsWith(FROM_NATIVE)) continue;
                lastScript = js;
                // Strips the prefix and the closing parenthesis, leaving the message JSON.
                JSONObject m = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                received.add(m);
                if (echo != null) echo.println(m);
            }
        }
    }

    public static NfcSticker sticker(JSONObject o) throws Exception {
        // A uri takes precedence over text; with neither, the sticker has no NDEF message.
        NdefRecord r = o.has("uri") ? NdefRecord.createUri(o.getString("uri"))
                : o.has("text") ? NdefRecord.createTextRecord("en", o.getString("text")) : null;
        // The defaults are id 04A1B2C3, writable, size 137, not formatable and not classic.
        return new NfcSticker(hexBytes(o.optString("id", "04A1B2C3")), r == null ? null : new NdefMessage(r),
                o.optBoolean("writable", true), o.optInt("size", 137), o.optBoolean("formatable"), o.optBoolean("classic"));
    }

    /** Holds the sticker to the phone: the adapter's reader callback gets its tag. */
    public NfcSticker tap(NfcSticker sticker) throws Exception {
        // Returns the same sticker so callers can read what a write left in it.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(sticker.tag());
        settle();
        return sticker;
    }

    public static JSONArray holds(NfcSticker sticker) throws Exception {
        JSONArray records = new JSONArray();
        // A sticker with no message gives an empty array.
        if (sticker.message != null) {
            for (NdefRecord r : sticker.message.getRecords()) {
                // Type and payload are shown as UTF-8 text; a text record's payload still starts
                // with its status byte and language code.
                records.put(new JSONObject().put("tnf", r.getTnf())
                        .put("type", new String(r.getType(), StandardCharsets.UTF_8))
                        .put("payload", new String(r.getPayload(), StandardCharsets.UTF_8)));
            }
        }
        return records;
    }

    /** The phone crosses zones: the geofencing host sends the event through the registered PendingIntent. */
    public void cross(int transition, Location location, String... codes) throws Exception {
        // Takes a snapshot of live threads so the join below waits only on threads this crossing
        // started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        LocationServices.getGeofencingClient(activity).trigger(transition, location, codes);
        settle();
        // The receiver posts from a thread of its own: wait for it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default Thread- name are joined, and each wait gives up
            // after 20 seconds.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20_000);
        }
        // The second settle delivers what the finished thread posted back.
        settle();
    }

    public static Location location(double lat, double lng, float accuracy, long time, boolean mock) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(time);
        // The mock flag is what the guard and the posted scans report as mock.
        l.setMock(mock);
        return l;
    }

    /** The scan alarm is due: it fires; returns the notification that it posted. */
    public Notification alarm() throws Exception {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Fires whichever alarm is next, so the caller must have scheduled one.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        settle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; the receiver reuses one notification id, so repeat
        // alarms replace it instead of adding to it.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** The user opens a notification's intent: the activity that it starts gets it as a new intent. */
    public void open(PendingIntent intent) throws Exception {
        // Under Robolectric, send only records the started activity. newIntent then hands that
        // intent to the running activity, as tapping the notification would.
        intent.send();
        settle();
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle();
    }

    static byte[] hexBytes(String hex) {
        // Takes two hex digits per byte, so 04A1 becomes {0x04, 0xA1}; an odd trailing digit is
        // dropped by the integer division.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
