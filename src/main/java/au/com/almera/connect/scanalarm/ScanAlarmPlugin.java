/*
 * Lets the web page set and cancel one exact wake-up alarm that, when due, broadcasts to
 * ScanAlarmReceiver with the title and body as extras. schedule and cancel both build their
 * PendingIntent through alarm, so the system treats them as the same alarm and each schedule
 * replaces the one before.
 */
package au.com.almera.connect.scanalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * One exact scan alarm at a time. When it is due, {@link ScanAlarmReceiver} posts a notification
 * that opens the app over the lock screen.
 */
@CapacitorPlugin(name = "ScanAlarm")
public class ScanAlarmPlugin extends Plugin {

    /** The same request code and target on every call, so a new schedule replaces the old one. */
    private PendingIntent alarm(Context c, String title, String body) {
        Intent i = new Intent(c, ScanAlarmReceiver.class)
                .putExtra(ScanAlarmReceiver.EXTRA_TITLE, title)
                .putExtra(ScanAlarmReceiver.EXTRA_BODY, body);
        // FLAG_UPDATE_CURRENT puts the latest title and body into the existing PendingIntent's
        // extras, and FLAG_IMMUTABLE stops the system from changing the intent.
        return PendingIntent.getBroadcast(c, 7002, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** { at: epoch ms, title, body } */
    @PluginMethod
    public void schedule(PluginCall call) {
        Long at = call.getLong("at");
        // A missing time rejects the call before the alarm service is touched, so an earlier alarm
        // stays scheduled.
        if (at == null) {
            call.reject("Missing the alarm time (at)");
            return;
        }
        Context c = getContext();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads at as wall-clock epoch milliseconds and wakes the device, and the
        // AllowWhileIdle variant still fires while the device is idle.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                alarm(c, call.getString("title", "Scan alarm"), call.getString("body", "")));
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Context c = getContext();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Extras play no part in PendingIntent matching, so null title and body still find the
        // alarm that schedule set, and cancelling when none is set does nothing.
        am.cancel(alarm(c, null, null));
        call.resolve();
    }
}
