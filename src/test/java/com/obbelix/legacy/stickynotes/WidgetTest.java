/*
 * Drives the home-screen widget flows end to end under Robolectric: each test resets the app
 * through Fixtures, has the shadow AppWidgetManager create a widget, then plays the host's part by
 * starting a configure picker, changing size options or sending an update broadcast. What a widget
 * shows is read back two ways: shown() gives the view built from the provider's last RemoteViews,
 * and widgetText() gives a note's text from MyRemoteViewsService's factory. Fixtures.idle() runs
 * after each action and before any assertion. The tests cover picking notes and folders, resizing,
 * and how passwords on notes and folders swap a widget's content for the widget_gone text.
 */
package com.obbelix.legacy.stickynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.notes2.Folder;
import app.notes2.Note2;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Replaced in setUp from Fixtures.reset() before each test; it is also used to read strings
     * and to send broadcasts.
     */
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        app = Fixtures.reset();
        widgets = AppWidgetManager.getInstance(app);
    }

    /**
     * Returns the ID that the shadow manager gives a new widget of this provider, drawn from the
     * given layout.
     */
    private int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(widgets).createWidget(provider, layout);
    }

    /** The host starts the configure screen for a new widget. */
    private static Activity configure(Class<? extends Activity> picker, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the picker through create, start and resume so its list is built, and
        // idle() then lets work posted during startup run before the test looks.
        Activity activity = Robolectric.buildActivity(picker, intent).setup().get();
        Fixtures.idle();
        return activity;
    }

    private static RecyclerView.ViewHolder item(Activity activity, int listId, int position) {
        // findViewHolderForAdapterPosition gives null for an item that has not been laid out, so
        // tests ask only for rows already on screen.
        return ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position);
    }

    private View shown(int widgetId) {
        // The view the shadow manager holds for this widget after the provider's last update, so
        // call it again after each step.
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private boolean showsGone(int widgetId) {
        // True only when the widget's root view is itself a TextView that reads widget_gone, which
        // the lock tests expect in place of the normal layout.
        View view = shown(widgetId);
        return view instanceof TextView
                && ((TextView) view).getText().toString().equals(app.getString(R.string.widget_gone));
    }

    private static int drawableOf(View view) {
        // Works only for an ImageView whose drawable was made from a resource ID; the shadow
        // returns that ID so tests can compare it with R.drawable constants.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The note's text as the host gets it: from MyRemoteViewsService's factory. */
    private String widgetText(int widgetId) {
        RemoteViewsFactory factory = Robolectric.setupService(MyRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Loads the data the way a host would before asking for rows.
        factory.onDataSetChanged();
        // Row 0 is applied into a throwaway FrameLayout parent so its text can be read from a real
        // TextView.
        return ((TextView) factory.getViewAt(0).apply(app, new FrameLayout(app))).getText().toString();
    }

    /** The host's update broadcast, as after a reboot. */
    private void update(Class<? extends AppWidgetProvider> provider, int widgetId) {
        // setClass makes the broadcast explicit so that only this provider gets it; the array
        // names the one widget to redraw.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        Fixtures.idle();
    }

    @Test
    public void pickedNoteIsDrawnOnTheWidget() {
        Note2 milk = Fixtures.note("Buy milk", null);
        Note2 secret = Fixtures.note("Secret", null);
        // The password is written with updatePassword before the picker builds its list.
        secret.password = "pw";
        Fixtures.db().updatePassword(secret);
        Fixtures.folder("Work", null);
        int id = addWidget(MyWidgetProvider.class, R.layout.wl);

        Activity picker = configure(ActivityWidgetPick.class, id);
        // Only the unlocked note is offered; folders and locked notes are left out.
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.recviewpick)).getAdapter().getItemCount());
        // The only row offered is Buy milk, so clicking row 0 picks it.
        item(picker, R.id.recviewpick, 0).itemView.performClick();
        Fixtures.idle();

        // The host drops a new widget unless its configure activity returns RESULT_OK along with
        // the same widget ID.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(id, shadowOf(picker).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The binding is checked by creationDate, which stands for the note's identity here.
        assertEquals(milk.creationDate, Fixtures.db().getNoteByWidgetId(id).creationDate);
        ViewGroup background = shown(id).findViewById(R.id.rlBg);
        // A newly bound note draws background bg_00 as the first child of rlBg.
        assertEquals(R.drawable.bg_00, drawableOf(background.getChildAt(0)));
        assertEquals("Buy milk", widgetText(id));
    }

    @Test
    public void emptyPickerGoesStraightToANewNoteAndBindsIt() {
        int id = addWidget(MyWidgetProvider.class, R.layout.wl);
        Activity picker = configure(ActivityWidgetPick.class, id);

        // With no notes to offer, the picker opens the editor for a result by itself; the test
        // takes that intent and starts the editor with it.
        Intent edit = shadowOf(picker).getNextStartedActivityForResult().intent;
        ConfigActivity2 editor = Robolectric.buildActivity(ConfigActivity2.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.etText)).setText("Fresh");
        editor.findViewById(R.id.ibOk).performClick();
        // Robolectric does not hand the editor's result back on its own, so the test passes it to
        // the picker, which then binds the new note.
        shadowOf(picker).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Fixtures.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // lvLayout is present only when the note layout was pushed rather than the widget_gone
        // text.
        assertNotNull(shown(id).findViewById(R.id.lvLayout));
        assertEquals("Fresh", widgetText(id));
    }

    @Test
    public void widgetRedrawsOnResizeAndHidesANoteInALockedFolder() {
        Folder work = Fixtures.folder("Work", null);
        Note2 note = Fixtures.note("Inside", work);
        int id = addWidget(MyWidgetProvider.class, R.layout.wl);
        // Binds the note to the widget directly, with holder 1 and a tilt of -6, without going
        // through the picker.
        note.widgetId = id;
        note.holderIndex = 1;
        note.angle = -6;
        Fixtures.db().saveNote(note);

        // Three cells each way have room for the holder; one cell wide has not.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        // The test expects the widget to be redrawn for the new size once idle has run.
        widgets.updateAppWidgetOptions(id, size);
        Fixtures.idle();
        ViewGroup holder = shown(id).findViewById(R.id.rlHolder);
        assertEquals(R.drawable.holder_01, drawableOf(holder.getChildAt(0)));
        // Tilted to the left, and padded so that the turned note fits.
        assertEquals(350f, ((ViewGroup) shown(id)).getChildAt(0).getRotation(), 0f);
        assertTrue(shown(id).getPaddingLeft() > 0);
        // The same bundle is reused, so max height stays 250 and only the width drops, to one
        // cell.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
        widgets.updateAppWidgetOptions(id, size);
        Fixtures.idle();
        assertNull(shown(id).findViewById(R.id.rlHolder));

        // This locks the folder rather than the note, then replays an update broadcast; the note's
        // widget must still hide.
        work.password = "pw";
        Fixtures.db().updatePassword(work);
        update(MyWidgetProvider.class, id);
        assertTrue(showsGone(id));
    }

    @Test
    public void pickedFolderShowsItsCountAndOpensTheApp() {
        Folder work = Fixtures.folder("Work", null);
        Fixtures.note("Inside", work);
        Fixtures.note("Loose", null);
        Folder secret = Fixtures.folder("Private", null);
        secret.password = "pw";
        Fixtures.db().updatePassword(secret);
        int id = addWidget(MyWidgetProviderFolder.class, R.layout.wl_folder);

        Activity picker = configure(ActivityWidgetPickFolder.class, id);
        // Only Work is offered, because Private is locked.
        assertEquals(1, ((RecyclerView) picker.findViewById(R.id.recviewpick)).getAdapter().getItemCount());
        item(picker, R.id.recviewpick, 0).itemView.performClick();
        Fixtures.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        View widget = shown(id);
        assertEquals("Work", ((TextView) widget.findViewById(R.id.tvName)).getText().toString());
        // The count is 1: Inside is in Work, and Loose sits in no folder.
        assertEquals("1", ((TextView) widget.findViewById(R.id.tvCount)).getText().toString());
        assertEquals(R.drawable.folder1, drawableOf(widget.findViewById(R.id.ivFolder)));

        // The click starts the launcher through the app; the test catches that intent and starts
        // the activity itself to check that it opens on Work.
        widget.findViewById(R.id.ivFolder).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, open).setup().get();
        Fixtures.idle();
        RecyclerView grid = launcher.findViewById(R.id.recycler_view);
        // Opened on Work, the launcher lists only its one note.
        assertEquals(1, grid.getAdapter().getItemCount());
        TextView title = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvText);
        assertEquals("Inside", title.getText().toString());
    }

    @Test
    public void lockingAFolderInTheAppHidesItsWidgetsUntilUnlocked() {
        Folder work = Fixtures.folder("Work", null);
        // The note sits two levels down, in Sub inside Work, while the folder widget is bound to
        // Work itself.
        Folder sub = Fixtures.folder("Sub", work);
        Note2 note = Fixtures.note("Inside", sub);
        int noteId = addWidget(MyWidgetProvider.class, R.layout.wl);
        int folderId = addWidget(MyWidgetProviderFolder.class, R.layout.wl_folder);
        note.widgetId = noteId;
        Fixtures.db().updateWidgetId(note);
        work.widgetId = folderId;
        Fixtures.db().updateWidgetId(work);
        ActivityLauncher launcher = Fixtures.launch();
        // Row 0 is Work; clicking it opens the folder, and the lock button then acts on it.
        item(launcher, R.id.recycler_view, 0).itemView.performClick();
        Fixtures.idle();

        launcher.findViewById(R.id.ibFolderLock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etPass)).setText("pw");
        ((TextView) dialog.findViewById(R.id.etConfirm)).setText("pw");
        dialog.findViewById(R.id.btnOk).performClick();
        Fixtures.idle();
        // Locking Work hides its own widget and also the widget of a note in its subfolder.
        assertTrue(showsGone(noteId));
        assertTrue(showsGone(folderId));

        // The second click unlocks with no dialog shown, and both widgets come back.
        launcher.findViewById(R.id.ibFolderLock).performClick();
        Fixtures.idle();
        assertFalse(showsGone(noteId));
        assertEquals("Work", ((TextView) shown(folderId).findViewById(R.id.tvName)).getText().toString());
    }
}
