/*
 * Handles the alarm broadcast. It makes sure the high-importance channel exists, then posts one
 * notification with the title and body extras that ScanAlarmPlugin set. Tapping the notification
 * and its full-screen action both launch MainActivity marked as opened by the alarm. Nothing is
 * kept between broadcasts.
 */
package au.com.almera.connect.scanalarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import au.com.almera.connect.MainActivity;
import au.com.almera.connect.R;

/**
 * The scan alarm is due: posts a high-priority notification whose full-screen and content
 * intents open MainActivity over the lock screen.
 */
public class ScanAlarmReceiver extends BroadcastReceiver {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";
    /**
     * An app can't raise a channel's importance after the channel is first created, so changing
     * the importance needs a new id.
     */
    private static final String CHANNEL = "scan_alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Creating a channel that already exists only updates its name, so this runs on every
        // alarm without changing the user's settings for it.
        nm.createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH).setName("Scan alarm").build());
        // NEW_TASK lets the launch start from outside an activity, and the extra tells
        // MainActivity that the alarm opened it.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_FROM_ALARM, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 7003, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id means a second alarm replaces the earlier notification instead of stacking.
        // High priority covers devices without channels, and auto-cancel removes the notification
        // once it is tapped.
        nm.notify(7003, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_scan_alarm)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_BODY))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
