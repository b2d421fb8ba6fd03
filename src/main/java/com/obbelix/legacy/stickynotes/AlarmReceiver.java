/*
 * Shows a reminder notification when an alarm delivers a Note2 in the "note" extra; tapping it
 * opens ConfigActivity2 with that note under the "reminder_tap" action. The note's creationDate,
 * cut to an int, serves as both the PendingIntent request code and the notification id, so each
 * note keeps at most one reminder notification.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.notes2.Note2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Formats in the default time zone with Locale.ROOT; with "hh:mm" a reminder at 15:05 local
     * time reads "03:05", since hh counts 1 to 12.
     */
    public static String formatTime(long time, String format) {
        DateFormat f = new SimpleDateFormat(format, Locale.ROOT);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return f.format(cal.getTime());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Note2 n = intent.getParcelableExtra("note");
        if (n == null) return;

        Intent i = new Intent(context, ConfigActivity2.class);
        i.setAction("reminder_tap");
        i.putExtra("note", n);
        // The cast keeps the low 32 bits: creationDate 4294967297 becomes 1. A later reminder for
        // the same note reuses the id and replaces the earlier notification.
        int requestCode = (int) n.creationDate;
        // Apps targeting Android 12 or later must state whether a PendingIntent is mutable.
        // FLAG_UPDATE_CURRENT: a tap intent left from an earlier reminder of the note takes this note.
        PendingIntent p = PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;

        // From Android 8.0 a notification needs a channel id; older versions use the constructor
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "reminders");
        } else {
            builder = new Notification.Builder(context);
        }
        // BigTextStyle shows the full note text when expanded. Auto-cancel removes the
        // notification on tap. setPriority only counts before Android 8.0, after which the channel
        // sets importance.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.logo192))
                .setSmallIcon(R.drawable.ic_notif)
                .setContentText(n.text)
                .setStyle(new Notification.BigTextStyle().bigText(n.text))
                .setContentTitle(context.getString(R.string.app_name))
                .setSubText(formatTime(n.reminderTime, "hh:mm"))
                .setContentIntent(p)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(requestCode, builder.build());
    }
}
