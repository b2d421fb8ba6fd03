/*
 * Drives reminders end to end: the editor's bell dialog sets a date, the shadow AlarmManager holds
 * the alarm, fire() sends the alarm's PendingIntent as the system would, and the posted
 * notification's content intent is used to open the editor again. setUp resets the singletons and
 * fetches the alarm and notification services into fields that every test and helper shares. Notes
 * are stored before the main screen launches so that its grid shows them.
 */
package com.obbelix.legacy.stickynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.notes2.Note2;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = Fixtures.reset();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user has allowed exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * The intent carries what the editor reads, such as the "note" extra or a notification's saved
     * intent.
     */
    private static ConfigActivity2 editor(Intent intent) {
        return Robolectric.buildActivity(ConfigActivity2.class, intent).setup().get();
    }

    private static TextView text(Activity editor) {
        return editor.findViewById(R.id.etText);
    }

    /** Sets the reminder in the editor's dialog for the given days ahead at the current time. */
    private static void setReminder(ConfigActivity2 editor, int days) {
        editor.findViewById(R.id.btnBell).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Calendar.add rolls over month ends, so with days = 1 on 31 January the picker gets 1
        // February. Calendar.MONTH and DatePicker.updateDate both count months from zero, so no
        // conversion is needed.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.dp)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.btnSet).performClick();
        Fixtures.idle();
    }

    /** The system's part: the next alarm goes off and the newest notification comes back. */
    private Notification fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike
        // peekNextScheduledAlarm, so a second fire() reaches the next alarm. send() delivers the
        // PendingIntent the app registered.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Fixtures.idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Taken as the newest notification; if nothing was posted, get(-1) throws and the test
        // fails here.
        return posted.get(posted.size() - 1);
    }

    private static ConfigActivity2 tap(Notification notification) {
        // getSavedIntent gives the intent wrapped in the PendingIntent, so the editor starts
        // exactly as a tap on the notification would start it.
        return editor(shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void reminderNotifiesAndTheTapOpensTheNote() throws Exception {
        Fixtures.note("Call mum", null);
        ActivityLauncher launcher = Fixtures.launch();
        RecyclerView grid = launcher.findViewById(R.id.recycler_view);
        // The click only records the editor's start on the launcher's shadow, so the editor is
        // built below from getNextStartedActivity.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Fixtures.idle();

        setReminder(editor(shadowOf(launcher).getNextStartedActivity()), 1);

        // The stored reminder time must match the alarm's trigger time to the millisecond; peek
        // leaves that alarm in place for fire().
        long at = ((Note2) Fixtures.db().getReminderNotes().get(0)).reminderTime;
        assertTrue(at > System.currentTimeMillis());
        assertEquals(at, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // Asserting on the launcher shadow shows that the request for POST_NOTIFICATIONS was made
        // from the main screen.
        assertTrue(Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        Notification notification = fire();
        // Both the channel and the notification's channel id are checked, since from Android 8 a
        // notification posted to a channel that does not exist is not shown.
        assertNotNull(notifications.getNotificationChannel("reminders"));
        assertEquals("reminders", notification.getChannelId());
        assertEquals("Call mum", notification.extras.getString(Notification.EXTRA_TEXT));

        assertEquals("Call mum", text(tap(notification)).getText().toString());
        // The opened editor takes the notification away.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void changedReminderCarriesTheNewTextAndRemovedOneCancelsTheAlarm() throws Exception {
        Fixtures.note("Call mum", null);
        Fixtures.launch(); // the main screen receives reminder_set
        // Here the editor is opened directly with the stored note as its extra rather than through
        // the grid.
        setReminder(editor(new Intent().putExtra("note", Fixtures.db().getNotesInFolder(null).get(0))), 1);
        fire();

        // Later the note is opened again, changed, and reminds a second time.
        ConfigActivity2 later = editor(new Intent().putExtra("note", Fixtures.db().getNotesInFolder(null).get(0)));
        text(later).setText("Call dad");
        // Two days ahead; the first alarm was removed by fire(), so the next fire() sends this
        // one.
        setReminder(later, 2);
        Notification second = fire();
        assertEquals("Call dad", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Call dad", text(tap(second)).getText().toString());

        // A reminder is set and then removed, and afterwards no alarm at all is left, so removing
        // cancels the three-day alarm.
        setReminder(later, 3);
        later.findViewById(R.id.btnBell).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRemove).performClick();
        Fixtures.idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void restoringABackupSchedulesItsFutureReminders() throws Exception {
        Note2 soon = Fixtures.note("Call mum", null);
        // 3,600,000 ms is one hour; one reminder is an hour ahead and the other an hour behind.
        soon.reminderTime = System.currentTimeMillis() + 3_600_000;
        Fixtures.db().updateReminder(soon);
        Note2 past = Fixtures.note("Pay rent", null);
        past.reminderTime = System.currentTimeMillis() - 3_600_000;
        Fixtures.db().updateReminder(past);
        File backup = new File(app.getCacheDir(), "backup");
        // The database file "myDB" is copied only after both reminders are written, so the backup
        // holds them both.
        Files.copy(app.getDatabasePath("myDB").toPath(), backup.toPath());
        ActivityLauncher launcher = Fixtures.launch();

        launcher.findViewById(R.id.rlBtnRestore).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // receiveResult plays the file picker returning the backup's file URI.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Fixtures.idle();

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Only the future reminder gets an alarm; the one an hour past is skipped.
        assertEquals(1, scheduled.size());
        assertEquals(soon.reminderTime, scheduled.get(0).triggerAtTime);
    }
}
