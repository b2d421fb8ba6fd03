package com.obbelix.legacy.stickynotes;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.notes2.Folder;
import app.notes2.Note;
import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;
import app.signin.SignInStore;

/** Shared test set-up: fresh singletons for each test, and stored items with distinct dates. */
final class Fixtures {

    /** Dates of the items stored here: a second apart, in the past, so items the app makes later are newer. */
    private static long clock;

    private Fixtures() {
    }

    /** The app's singletons outlive a test under Robolectric; each test starts without them. */
    static Application reset() {
        for (Class<?> c : new Class<?>[] {NotesDatabaseHelper.class, SignInStore.class}) {
            clear(c, "instance");
        }
        clear(LocalBroadcastManager.class, "mInstance");
        BillingClient.reset();
        clock = System.currentTimeMillis() - 1_000_000;
        return RuntimeEnvironment.getApplication();
    }

    private static void clear(Class<?> c, String field) {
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

    /** Dates key the rows, so items made in the same millisecond would collide. */
    private static <T extends Note> T store(T item) {
        clock += 1000;
        item.order = item.creationDate = clock;
        db().addNote(item);
        return item;
    }

    static Note2 note(String text, Folder folder) {
        Note2 note = new Note2(folder, RuntimeEnvironment.getApplication());
        note.text2 = text;
        return store(note);
    }

    static Folder folder(String title, Folder parent) {
        return store(new Folder(title, 1, parent));
    }

    /** Runs what the main looper has queued, broadcasts and animations included. */
    static void idle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }
}
