/*
 * Resets the app's static singletons between Robolectric tests and stores notes and folders
 * through the database helper, each a little later by the clock than the last. Tests call reset()
 * in their set-up first, then store rows with note() or folder() before launch() builds the main
 * activity, so the screen finds those rows when it starts. idle() is called after each click that
 * posts work, so the effects of that click are in place before the test looks.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.notes2.Folder;
import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;
import app.signin.SignInStore;

/** Shared test set-up: fresh singletons for each test, and stored items with distinct dates. */
final class Fixtures {

    private Fixtures() {
    }

    /** The app's singletons outlive a test under Robolectric; each test starts without them. */
    static Application reset() {
        // Nulling each class's static "instance" field makes the next getInstance call build a new
        // object bound to this test's Application instead of one left over from an earlier test.
        for (Class<?> c : new Class<?>[] {NotesDatabaseHelper.class, SignInStore.class}) {
            clear(c, "instance");
        }
        // LocalBroadcastManager keeps its singleton in mInstance, and that singleton holds every
        // registered receiver; clearing it means a broadcast in one test reaches only the screens
        // that this test created.
        clear(LocalBroadcastManager.class, "mInstance");
        BillingClient.reset();
        return RuntimeEnvironment.getApplication();
    }

    private static void clear(Class<?> c, String field) {
        // setAccessible lets this reach the field whatever its visibility; a missing or renamed
        // field fails the test at once with AssertionError instead of leaving stale state behind.
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static NotesDatabaseHelper db() {
        return NotesDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The app dates its rows by the real clock, to the millisecond, and dates key the rows. */
    static void nextMillisecond() {
        try {
            // Two back-to-back rows would otherwise share a millisecond date and so a key.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Note2 note(String text, Folder folder) {
        nextMillisecond();
        Note2 note = new Note2(folder, RuntimeEnvironment.getApplication());
        note.text = text;
        db().addNote(note);
        return note;
    }

    static Folder folder(String title, Folder parent) {
        nextMillisecond();
        Folder folder = new Folder(title, 1, parent);
        db().addNote(folder);
        return folder;
    }

    /** Starts the main screen and lets it settle. */
    static ActivityLauncher launch() {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs what it posted while doing so.
        ActivityLauncher activity = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper has queued, broadcasts and animations included. */
    static void idle() {
        // Advancing the looper clock by one second also runs messages posted with delays of up to
        // a second.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }
}
