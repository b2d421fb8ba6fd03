/*
 * Drives the main notes screen end to end: rows are stored through Fixtures, the launcher is
 * built, and the grid, dialogs, toasts and started intents are read back and compared with the
 * database. The helpers share the launcher controller, its activity and its grid, so launch() must
 * run before any of them, and Fixtures.idle() follows every click so queued work settles before
 * the next check. Edits go through a real ConfigActivity2 built from the launcher's outgoing
 * intent, which is closed again before the launcher resumes. Drags are replayed directly on the
 * adapter's DragCallback.
 */
package com.obbelix.legacy.stickynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.notes.DragCallback;
import app.notes.NoteAdapter;
import app.notes2.Folder;
import app.notes2.Note;
import app.notes2.Note2;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    /**
     * Set by launch(), and set again when a test launches a second time. The editor controller is
     * set by openEditor() and used by closeEditor().
     */
    private ActivityController<ActivityLauncher> launcher;
    private ActivityController<ConfigActivity2> editor;
    private ActivityLauncher activity;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // Runs before every test, so rows and settings stored by one test never show up in the
        // counts and lists of the next.
        Fixtures.reset();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so the grid is laid out
        // before holder() looks up view holders.
        launcher = Robolectric.buildActivity(ActivityLauncher.class).setup();
        activity = launcher.get();
        grid = activity.findViewById(R.id.recycler_view);
        Fixtures.idle();
    }

    private static Note2 note(String text, Folder folder) {
        return Fixtures.note(text, folder);
    }

    private static Folder folder(String title) {
        return Fixtures.folder(title, null);
    }

    /**
     * Only positions with a bound holder can be read this way. findViewHolderForAdapterPosition
     * returns null for rows not laid out, and the lists in these tests are small enough to be laid
     * out whole.
     */
    private View holder(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String titleAt(int position) {
        return ((TextView) holder(position).findViewById(R.id.tvText)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads every title in adapter order, so the lists compared by the tests are exactly what
        // the grid shows.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) titles.add(titleAt(i));
        return titles;
    }

    private static List<String> stored(Folder folder) {
        List<String> titles = new ArrayList<>();
        // Notes and folders both come back as Note. A note contributes its text and a folder its
        // title, in the order getNotesInFolder returns them; null reads the root.
        for (Note n : Fixtures.db().getNotesInFolder(folder))
            titles.add(n instanceof Note2 ? ((Note2) n).text : ((Folder) n).title);
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextView indicator() {
        // The sort indicator is taken as the second child of the sort button's layout. It shows
        // the letter of the active sort and is hidden for manual order.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.rlSort)).getChildAt(1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Fixtures.idle();
    }

    private void tap(int position) {
        holder(position).performClick();
        Fixtures.idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Fixtures.idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Plays a drag the way ItemTouchHelper does: onto a folder, to another place, or nowhere (-1). */
    private void drag(int from, int to) {
        DragCallback callback = ((NoteAdapter) grid.getAdapter()).dragCallback;
        RecyclerView.ViewHolder dragged = grid.findViewHolderForAdapterPosition(from);
        // Marks the holder as dragged, just as ItemTouchHelper does when a drag begins.
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        if (to >= 0) {
            RecyclerView.ViewHolder target = grid.findViewHolderForAdapterPosition(to);
            // View type 1 is treated as a folder: dropping onto it goes through chooseDropTarget,
            // while any other target goes through onMove, which reorders. With no target only the
            // start and end are played, which the tests use to start a selection.
            if (target.getItemViewType() == 1) callback.chooseDropTarget(dragged, Collections.singletonList(target), 0, 0);
            else callback.onMove(grid, dragged, target);
        }
        // The drag ends with the idle state and then clearView, the order ItemTouchHelper uses, so
        // the callback acts on the finished drag.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.clearView(grid, dragged);
        Fixtures.idle();
    }

    /** Opens the editor from the intent the main screen sent; the note crosses to it as a parcel. */
    private ConfigActivity2 openEditor() {
        // The launcher is paused first, as when the editor comes to the front.
        launcher.pause();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Writing the started intent to a Parcel and reading it back makes the note extra cross as
        // a parcel, so the editor works on its own unmarshalled copy rather than the launcher's
        // object.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        editor = Robolectric.buildActivity(ConfigActivity2.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        return editor.get();
    }

    private void closeEditor() {
        // The editor goes through pause, stop and destroy before the launcher resumes, and the
        // checks after editTo() read the launcher only then.
        editor.pause().stop().destroy();
        launcher.resume();
        Fixtures.idle();
    }

    private void editTo(String text) {
        ((EditText) openEditor().findViewById(R.id.etText)).setText(text);
        closeEditor();
    }

    /**
     * Of the five rows stored, the note inside the folder and the trashed note stay off the root,
     * leaving three titles. The trash and bell counters each read 1: one trashed note, and one
     * note with a reminder a minute ahead.
     */
    @Test
    public void opensWithTheStoredNotesAndFolders() {
        Folder work = folder("Work");
        note("Buy milk", null);
        note("Inside work", work);
        Fixtures.db().trashNotes(Collections.singletonList(note("Old", null)));
        Note2 call = note("Call mom", null);
        call.reminderTime = System.currentTimeMillis() + 60_000;
        Fixtures.db().saveNote(call);

        launch();

        // Manual order: the newest first; the note inside the folder and the trashed one stay out.
        assertEquals(List.of("Call mom", "Buy milk", "Work"), titles());
        assertEquals("1", text(R.id.tvBtnTrash));
        assertEquals("1", text(R.id.tvBtnBell));
        assertEquals("7 days trial left", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping position 0 opens the Work folder, so the new note is saved into that folder and
     * listed ahead of the older note inside it.
     */
    @Test
    public void newNoteIsSavedIntoTheOpenFolderAndStandsFirst() {
        Folder work = folder("Work");
        note("Inside work", work);
        launch();
        tap(0);

        click(R.id.rlBtnNewNote);
        editTo("Call mom");

        assertEquals(List.of("Call mom", "Inside work"), titles());
        assertEquals(List.of("Call mom", "Inside work"), stored(work));
    }

    /**
     * In manual order the list is newest first, so position 2 is the oldest note; after editing it
     * keeps its place both on screen and in the database.
     */
    @Test
    public void tappedNoteOpensInTheEditorAndItsChangeComesBack() {
        note("Buy milk", null);
        note("Pay rent", null);
        note("Call mom", null);
        launch();

        tap(2);
        editTo("Buy oat milk");
        assertEquals(List.of("Call mom", "Pay rent", "Buy oat milk"), titles());
        assertEquals(List.of("Call mom", "Pay rent", "Buy oat milk"), stored(null));

        tap(0); // Into the trash from the editor
        openEditor().findViewById(R.id.ibClose).performClick();
        // OK in the confirmation moves the note to the trash, so it leaves both lists and the
        // trash counter reads 1.
        clickIn(dialog(), R.id.btnOk);
        closeEditor();
        assertEquals(List.of("Pay rent", "Buy oat milk"), titles());
        assertEquals(List.of("Pay rent", "Buy oat milk"), stored(null));
        assertEquals("1", text(R.id.tvBtnTrash));
    }

    /**
     * ibColor3 is stored as bgColor 3 on the new folder, which is the root's only item. Back and
     * Home both close the open folder, since it sits at the root. Deleting the folder sends it to
     * the trash, where countDeleted() finds it.
     */
    @Test
    public void folderIsCreatedOpenedEditedAndDeleted() {
        launch();
        click(R.id.rlBtnNewFolder);
        type(dialog(), R.id.etName, "Work");
        clickIn(dialog(), R.id.ibColor3);
        clickIn(dialog(), R.id.btnOk);
        // The new folder opens at once
        assertEquals("Work", text(R.id.tvBorderTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlBorder).getVisibility());
        assertEquals(3, ((Folder) Fixtures.db().getNotesInFolder(null).get(0)).bgColor);

        click(R.id.ibFolderBack);
        assertEquals(List.of("Work"), titles());
        assertEquals(View.GONE, activity.findViewById(R.id.rlBorder).getVisibility());
        tap(0);
        click(R.id.ibFolderHome);
        assertEquals(View.GONE, activity.findViewById(R.id.rlBorder).getVisibility());

        tap(0);
        click(R.id.ibFolderEdit);
        type(dialog(), R.id.etName, "Home");
        clickIn(dialog(), R.id.ibColor5);
        clickIn(dialog(), R.id.btnOk);
        assertEquals("Home", text(R.id.tvBorderTitle));
        Folder stored = (Folder) Fixtures.db().getNotesInFolder(null).get(0);
        assertEquals("Home", stored.title);
        assertEquals(5, stored.bgColor);

        click(R.id.ibFolderEdit);
        clickIn(dialog(), R.id.btnDelete);
        assertEquals(List.of(), titles());
        assertEquals(1, Fixtures.db().countDeleted());
        assertEquals("1", text(R.id.tvBtnTrash));
    }

    /**
     * The folder is created first and the note after it, so in manual order the note is at
     * position 0 and the folder at position 1.
     */
    @Test
    public void lockedFolderAndNoteAskForTheirPassword() {
        folder("Work");
        Note2 secret = note("Secret", null);
        secret.password = "0000";
        Fixtures.db().updatePassword(secret);
        launch();

        tap(1);
        // Locking the open folder takes the password typed twice; the folder at root position 1
        // then stores it.
        click(R.id.ibFolderLock);
        type(dialog(), R.id.etPass, "1234");
        type(dialog(), R.id.etConfirm, "1234");
        clickIn(dialog(), R.id.btnOk);
        assertEquals("1234", Fixtures.db().getNotesInFolder(null).get(1).password);

        click(R.id.ibFolderBack);
        assertEquals(View.VISIBLE, holder(1).findViewById(R.id.ivLock).getVisibility());
        tap(1);
        Dialog ask = dialog();
        assertEquals("Folder is locked", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
        type(ask, R.id.etPass, "9999");
        clickIn(ask, R.id.btnOk);
        // A wrong password shows an error in the same dialog and keeps the folder closed, so the
        // second try reuses that dialog.
        assertEquals("Wrong password", ((TextView) ask.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.rlBorder).getVisibility());
        type(ask, R.id.etPass, "1234");
        clickIn(ask, R.id.btnOk);
        assertEquals("Work", text(R.id.tvBorderTitle));

        // On a folder that already has a password, the same lock button removes it without asking.
        click(R.id.ibFolderLock);
        assertNull(Fixtures.db().getNotesInFolder(null).get(1).password);

        click(R.id.ibFolderBack);
        tap(0);
        assertEquals("Note is locked", ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString());
        // A locked note asks for its password in a dialog and starts no editor until the password
        // is given.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * In manual sort a long press is left to dragging, so a drag that ends without a target starts
     * the selection with the dragged item. After switching to date-created sort, a long press
     * starts it instead. Select all toggles between every item and none, and each holder's check
     * mark follows.
     */
    @Test
    public void dragWithoutMoveOrLongPressStartsSelectionAndTheBarSelectsAllOrNone() {
        note("Buy milk", null);
        note("Call mom", null);
        folder("Work");
        launch();

        holder(0).performLongClick(); // Manual sort: a long press starts no selection
        Fixtures.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rlSelection).getVisibility());
        drag(0, -1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSelection).getVisibility());
        assertEquals("Selected | 1", text(R.id.tvSelectionTitle));
        tap(2);
        assertEquals("Selected | 2", text(R.id.tvSelectionTitle));
        assertEquals(View.VISIBLE, holder(2).findViewById(R.id.ivSelected).getVisibility());
        tap(2);
        assertEquals(View.GONE, holder(2).findViewById(R.id.ivSelected).getVisibility());
        click(R.id.llSelectAll);
        assertEquals("Selected | 3", text(R.id.tvSelectionTitle));
        click(R.id.llSelectAll);
        assertEquals("Selected | 0", text(R.id.tvSelectionTitle));
        assertEquals(View.GONE, holder(0).findViewById(R.id.ivSelected).getVisibility());

        click(R.id.ibSelectionBack);
        click(R.id.rlSort);
        clickIn(dialog(), R.id.rlDateCreated);
        holder(1).performLongClick();
        Fixtures.idle();
        assertEquals("Selected | 1", text(R.id.tvSelectionTitle));
        assertEquals(View.VISIBLE, holder(1).findViewById(R.id.ivSelected).getVisibility());
    }

    /**
     * Each drag without a target selects the item at position 0. With no folder stored yet, the
     * move button opens the new-folder dialog, which creates Work with the selection inside and
     * opens that folder.
     */
    @Test
    public void itemsMoveIntoFoldersByPickerNewFolderAndDrag() {
        note("Buy milk", null);
        note("Pay rent", null);
        note("Call mom", null);
        launch();

        drag(0, -1); // No folder to pick yet: the move button offers a new one with the selection
        click(R.id.ibMoveToFolder);
        type(dialog(), R.id.etName, "Work");
        clickIn(dialog(), R.id.btnOk);
        Folder work = (Folder) Fixtures.db().getNotesInFolder(null).get(0);
        assertEquals(List.of("Call mom"), stored(work));
        assertEquals(List.of("Call mom"), titles());

        click(R.id.ibFolderBack); // Work, Pay rent, Buy milk
        drag(2, -1);
        click(R.id.ibMoveToFolder);
        Dialog picker = dialog();
        RecyclerView folders = picker.findViewById(R.id.rvFolders);
        // Tapping a folder in the list only picks it; Move does the moving, so Buy milk joins Call
        // mom in Work.
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        Fixtures.idle();
        clickIn(picker, R.id.btnMove);
        assertEquals(List.of("Buy milk", "Call mom"), stored(work));
        assertEquals(List.of("Work", "Pay rent"), titles());

        // Bread is stored directly in the database. Pressing Home lists the root again, which
        // shows it first.
        note("Bread", null);
        click(R.id.ibFolderHome); // Bread, Work, Pay rent
        // Position 1 is the folder Work, so the drag drops Bread into it instead of reordering.
        drag(0, 1);
        assertEquals(List.of("Work", "Pay rent"), titles());
        assertEquals(List.of("Bread", "Buy milk", "Call mom"), stored(work));

        drag(0, 1); // Manual sort: the new order is stored
        assertEquals(List.of("Pay rent", "Work"), titles());
        assertEquals(List.of("Pay rent", "Work"), stored(null));
    }

    /**
     * The drag selects Bread and the taps add Call mom and Pay rent, so three items go to the
     * trash and Buy milk remains. In the trash view the move button turns into a restore arrow;
     * delete there asks first and removes for good. With nothing selected, delete offers to empty
     * the whole trash, after which only two rows exist and the counter reads 0.
     */
    @Test
    public void selectionGoesToTheTrashAndBackOrIsDeletedForGood() {
        note("Buy milk", null);
        note("Pay rent", null);
        note("Call mom", null);
        note("Bread", null);
        launch();
        drag(0, -1);
        tap(1);
        tap(2);
        click(R.id.ibSelectionDelete);
        assertEquals(List.of("Buy milk"), titles());
        assertEquals("3", text(R.id.tvBtnTrash));

        click(R.id.rlBtnTrash);
        assertEquals(List.of("Pay rent", "Call mom", "Bread"), titles());
        assertEquals(R.drawable.ico_folder_arrow_up,
                shadowOf(((ImageView) activity.findViewById(R.id.ibMoveToFolder)).getDrawable()).getCreatedFromResId());
        tap(1);
        click(R.id.ibMoveToFolder); // Back to the root
        assertEquals(List.of("Pay rent", "Bread"), titles());
        assertEquals("2", text(R.id.tvBtnTrash));
        tap(0);
        click(R.id.ibSelectionDelete);
        clickIn(dialog(), R.id.btnOk);
        assertEquals(List.of("Bread"), titles());
        click(R.id.ibSelectionDelete); // Nothing selected: all of them
        assertEquals("Delete all items in the trash for good?",
                ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString());
        clickIn(dialog(), R.id.btnOk);

        assertEquals(List.of("Call mom", "Buy milk"), titles());
        assertEquals(List.of("Call mom", "Buy milk"), stored(null));
        assertEquals(2, Fixtures.db().countAll());
        assertEquals("0", text(R.id.tvBtnTrash));
    }

    /**
     * One reminder is a minute past, one a day ahead, and one note has none. The reminder_set
     * broadcast for the future note schedules its alarm, and exact alarms are allowed beforehand
     * so that scheduling can go ahead.
     */
    @Test
    public void remindersViewClearsPastDueOrAllReminders() {
        long now = System.currentTimeMillis();
        Note2 past = note("Pay rent", null);
        past.reminderTime = now - 60_000;
        Fixtures.db().saveNote(past);
        Note2 future = note("Call mom", null);
        future.reminderTime = now + 86_400_000;
        Fixtures.db().saveNote(future);
        note("Buy milk", null);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        launch();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("reminder_set").putExtra("note", future));
        Fixtures.idle(); // As the editor does on setting it
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());

        click(R.id.rlBtnBell);
        // The bell view lists both notes with a reminder, the past one included. Past due clears
        // only the one already due; All then clears the rest, cancels the scheduled alarm and
        // returns to the root with all three notes.
        assertEquals(List.of("Call mom", "Pay rent"), titles());
        assertEquals("2 items found", text(R.id.tvSelectionSubTitle));
        click(R.id.ibSelectionDelete);
        clickIn(dialog(), R.id.btnPastDue);
        assertEquals(List.of("Call mom"), titles());
        assertEquals(1, Fixtures.db().countReminders());
        assertEquals("1", text(R.id.tvBtnBell));

        click(R.id.ibSelectionDelete);
        clickIn(dialog(), R.id.btnAll);
        assertEquals(0, Fixtures.db().countReminders());
        assertEquals("0", text(R.id.tvBtnBell));
        assertEquals(List.of(), alarms.getScheduledAlarms());
        assertEquals(List.of("Buy milk", "Call mom", "Pay rent"), titles()); // Back in the root
    }

    /**
     * Safe has a password, so its note never matches, while the Work note matches although it
     * lives inside a folder. A single letter lists nothing, and a word matches note texts and
     * folder titles alike. Emptying the field clears the results and shows the empty-grid image.
     */
    @Test
    public void searchShowsUnlockedMatchesAlsoInFoldersAndClears() {
        Folder work = folder("Work");
        note("Milk for work", work);
        Folder safe = folder("Safe");
        safe.password = "1234";
        Fixtures.db().updatePassword(safe);
        note("Milk in the safe", safe);
        note("Bread", null);
        note("Buy milk", null);
        launch();

        click(R.id.rlBtnSearch);
        EditText field = activity.findViewById(R.id.etSearch);
        field.setText("m");
        Fixtures.idle();
        assertEquals(List.of(), titles());
        field.setText("milk");
        Fixtures.idle();
        assertEquals(List.of("Milk for work", "Buy milk"), titles());
        field.setText("work");
        Fixtures.idle();
        assertEquals(List.of("Work", "Milk for work"), titles());
        field.setText("");
        Fixtures.idle();
        assertEquals(List.of(), titles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivEmptyGrid).getVisibility());
    }

    /**
     * Work's order is set high so that manual sort puts it first. The nextMillisecond() calls keep
     * the modification times of Work and Buy milk apart, so modified sort has a single answer: Buy
     * milk, Work, then the untouched Call mom. Date created lists the newest first, and a second
     * tap reverses it.
     */
    @Test
    public void sortGridSizeAndBackgroundAreAppliedAndKept() {
        Folder work = folder("Work");
        Note2 milk = note("Buy milk", null);
        note("Call mom", null);
        work.order = Long.MAX_VALUE / 2; // Dragged to the front by hand
        Fixtures.nextMillisecond();
        Fixtures.db().updateOrder(work);
        Fixtures.nextMillisecond();
        Fixtures.db().saveNote(milk);
        launch();
        assertEquals(List.of("Work", "Call mom", "Buy milk"), titles());

        click(R.id.rlSort);
        Dialog sort = dialog();
        clickIn(sort, R.id.rlDateCreated);
        assertEquals(List.of("Call mom", "Buy milk", "Work"), titles());
        assertEquals("C", indicator().getText());
        clickIn(sort, R.id.rlDateCreated);
        assertEquals(List.of("Work", "Buy milk", "Call mom"), titles());
        clickIn(sort, R.id.rlDateModified);
        assertEquals(List.of("Buy milk", "Work", "Call mom"), titles());
        assertEquals("M", indicator().getText());
        clickIn(sort, R.id.rlBG);
        assertEquals("B", indicator().getText());
        clickIn(sort, R.id.rlHolder);
        assertEquals("H", indicator().getText());
        clickIn(sort, R.id.rlManual);
        assertEquals(List.of("Work", "Call mom", "Buy milk"), titles());
        assertEquals(View.INVISIBLE, indicator().getVisibility());
        clickIn(sort, R.id.rlDateModified);

        // One tap on the grid button gives the small grid of four columns; picker item 3 becomes
        // the main background colour.
        click(R.id.rlGrid);
        click(R.id.rlBtnBG);
        ((GridView) dialog().findViewById(R.id.gvColorPicker)).performItemClick(null, 3, 3);
        Fixtures.idle();
        assertEquals(activity.getColor(R.color.c_pick_3),
                ((ColorDrawable) activity.findViewById(R.id.rlMain).getBackground()).getColor());

        launch(); // Opened again: all three are kept
        // The last sort picked was date modified, chosen just before the grid and background
        // changes, so that order and its letter come back.
        assertEquals(List.of("Buy milk", "Work", "Call mom"), titles());
        assertEquals("M", indicator().getText());
        assertEquals("Small", text(R.id.tvBtnGrid));
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(activity.getColor(R.color.c_pick_3),
                ((ColorDrawable) activity.findViewById(R.id.rlMain).getBackground()).getColor());
    }

    /**
     * Sharing as text writes one line per note, and a selected folder contributes its notes, here
     * Work's Pay rent. Sharing as drawings starts a chooser whose inner intent carries one PNG per
     * selected item through the app's file provider.
     */
    @Test
    public void selectionIsSharedAsTitlesOrAsPngImages() throws Exception {
        Folder work = folder("Work");
        note("Pay rent", work);
        note("Buy milk", null);
        note("Call mom", null);
        launch();
        drag(0, -1);
        tap(2);
        click(R.id.ibShare);
        clickIn(dialog(), R.id.ibText);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("# Call mom\n# Pay rent\n", text.getStringExtra(Intent.EXTRA_TEXT));

        drag(0, -1);
        tap(1);
        click(R.id.ibShare);
        clickIn(dialog(), R.id.ibDrawing);
        Intent images = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        assertEquals("image/png", images.getType());
        List<Uri> uris = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("com.obbelix.legacy.stickynotes.fileprovider", uri.getAuthority());
            // Bytes 1 to 3 of every PNG file spell PNG in its signature, so this checks each
            // shared file is a real image.
            File png = new File(activity.getCacheDir(), uri.getPath()); // The provider's cache path "notes/"
            assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));
        }
    }

    /** Answers the document picker the button opens with a document of the given content. */
    private ByteArrayOutputStream pickDocument(int button, byte[] content) {
        // The same URI answers both reads and writes, so backup output lands in written and
        // restore input comes from content.
        Uri document = Uri.parse("content://documents/backup");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(content));
        // The button starts the document picker for a result, and replying with the URI plays the
        // user's choice.
        click(button);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        Fixtures.idle();
        return written;
    }

    /**
     * The first pick only writes, so its input is empty. Restoring those bytes after Call mom was
     * added asks before replacing and leaves only Buy milk.
     */
    @Test
    public void databaseIsBackedUpAndRestoredAfterAsking() {
        note("Buy milk", null);
        launch();
        byte[] backup = pickDocument(R.id.rlBtnBackup, new byte[0]).toByteArray();
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());

        note("Call mom", null);
        pickDocument(R.id.rlBtnRestore, backup);
        clickIn(dialog(), R.id.btnOk); // Replace the existing notes

        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Buy milk"), titles());
        assertEquals(List.of("Buy milk"), stored(null));

        // A restore that fails partway keeps the notes that were there.
        MatrixCursor damaged = new MatrixCursor(new String[] {"is_dummy", "folderid", "lastmodified", "creationdate", "notetext"});
        damaged.addRow(new Object[] {0, -1, 5, 2000, "Half"});
        damaged.addRow(new Object[] {0, -2, null, 2001, "Trashed, with no date"});
        // The second row has no last-modified value, so restoreFromCursor throws after the first
        // row has been read. The check after it requires that the first row's partial work is not
        // kept.
        assertThrows(NullPointerException.class, () -> Fixtures.db().restoreFromCursor(damaged));
        assertEquals(List.of("Buy milk"), stored(null));
    }

    /** A database as version 4 of the app left it: no deletion or reminder dates, the trash in folder -2. */
    private static byte[] version4(File file, boolean rows) throws Exception {
        // The parent directory is created so openOrCreateDatabase can make the file, both at the
        // app's database path and in the cache.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table prefs (id integer primary key autoincrement, _id integer, is_dummy integer,"
                + " lastmodified integer, textfont integer, notealpha integer, folderid integer, orderby integer,"
                + " creationdate integer, itemscount integer, ljnvdlijn text, is_synced integer, widgetid integer,"
                + " notetext text, textsize integer, textcolor integer, textalign integer, bg integer, holder integer,"
                + " noteangle integer, penpath blob, imagedata blob, penthikness integer, pencolor integer,"
                + " lastusedtool integer, themebg integer)");
        // The rows are a folder and a note in folder -1, a note in folder -2 and one with no
        // folder. The launcher test shows the first two at the root, the -2 row in the trash and
        // the null-folder row in neither list.
        if (rows) db.execSQL("insert into prefs (is_dummy, lastmodified, folderid, orderby, creationdate, notetext,"
                + " textcolor, notealpha, themebg) values (1, 5, -1, 3, 1000, 'Work', 0, 0, 0),"
                + " (0, 6, -1, 2, 1001, 'Buy milk', 1, 255, 3), (0, 7, -2, 1, 1002, 'Old', 1, 255, 3),"
                + " (0, 8, null, 0, 1003, 'No folder', 1, 255, 3)");
        // setVersion stores the SQLite user version, which the restore test relies on. A file at 4
        // with no rows is reported empty, while a blank file at 5 is not accepted as a backup.
        db.setVersion(4);
        db.close();
        // The bytes are read after close, so the file on disk is complete.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The file is written to the app's database path before launch, so the launcher opens it in
     * place.
     */
    @Test
    public void opensAVersion4DatabaseWithItsTrash() throws Exception {
        version4(RuntimeEnvironment.getApplication().getDatabasePath("myDB"), true);
        launch();

        assertEquals(List.of("Work", "Buy milk"), titles());
        assertEquals("1", text(R.id.tvBtnTrash));
        click(R.id.rlBtnTrash);
        assertEquals(List.of("Old"), titles());
    }

    /**
     * The row count is checked after both refused files to show that neither changed the database.
     * The last restore needs no confirmation because nothing is stored yet.
     */
    @Test
    public void restoresAVersion4BackupWithoutAskingAndRefusesOtherFiles() throws Exception {
        launch();
        File cache = activity.getCacheDir();
        pickDocument(R.id.rlBtnRestore, version4(new File(cache, "empty"), false));
        assertEquals("The backup is empty", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(cache, "other"), null);
        other.setVersion(5);
        other.close();
        pickDocument(R.id.rlBtnRestore, Files.readAllBytes(new File(cache, "other").toPath()));
        assertEquals("This file is not a backup", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Fixtures.db().countAll());

        pickDocument(R.id.rlBtnRestore, version4(new File(cache, "v4"), true)); // Nothing to replace: no question
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Work", "Buy milk"), titles());
        assertEquals("1", text(R.id.tvBtnTrash));
    }
}
