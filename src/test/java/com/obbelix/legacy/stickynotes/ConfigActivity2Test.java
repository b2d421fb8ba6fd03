/*
 * Exercises the note editor with native graphics, so drawings are rasterised and their pixels can
 * be read. Each test opens ConfigActivity2 from an intent carrying a Note2 extra, acts on its
 * views and dialogs, and then pauses it, which is when the note is written. The stored row is read
 * back through Fixtures and compared. Local broadcasts the editor sends are gathered in heard, so
 * tests can check what the main screen and widgets are told.
 */
package com.obbelix.legacy.stickynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.notes2.Note2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigActivity2Test {

    /**
     * Holds every local broadcast for the four actions registered in setUp, in the order they
     * arrive.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        // reset() also hands back the application that every editor intent is built against.
        app = Fixtures.reset();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        // One receiver listens to all four actions, and heard(action) filters them afterwards.
        for (String action : new String[] {"note_updated", "reminder_set", "note_moved_to_trash", "item_updated_from_widget"})
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
    }

    private ActivityController<ConfigActivity2> open(Note2 note, boolean isNew) {
        Intent intent = new Intent(app, ConfigActivity2.class).putExtra("note", note);
        // Only new notes carry is_new. The tests show it decides whether closing discards or
        // trashes the note, and what note_updated reports.
        if (isNew)
            intent.putExtra("is_new", true);
        ActivityController<ConfigActivity2> c = Robolectric.buildActivity(ConfigActivity2.class, intent).setup();
        Fixtures.idle();
        return c;
    }

    private ActivityController<ConfigActivity2> openNew() {
        return open(new Note2(null, app), true);
    }

    /** Stores a note and opens it as the main screen does, read back from the database. */
    private ActivityController<ConfigActivity2> openStored(String text) {
        // The note is stored and then read back, so the editor gets the values the row holds.
        Fixtures.note(text, null);
        return open(stored(), false);
    }

    private static Note2 stored() {
        // Tests keep a single root note, so the first root item is the note under edit.
        return (Note2) Fixtures.db().getNotesInFolder(null).get(0);
    }

    private static void tap(View v) {
        v.performClick();
        Fixtures.idle();
    }

    private static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.etText)).setText(text);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : heard)
            if (i.getAction().equals(action))
                found.add(i);
        return found;
    }

    private static void tapItem(RecyclerView list, int position) {
        // Scrolling first makes sure the holder at that position is bound, since holders exist
        // only for rows that are laid out.
        list.scrollToPosition(position);
        Fixtures.idle();
        tap(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        // All events share one timestamp, and the line is split into four equal moves: a stroke
        // from (20, 40) to (200, 40) passes x = 65, 110, 155 and 200.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        Fixtures.idle();
    }

    private static Object drawingShownIn(RecyclerView grid) {
        // Reads the drawing the grid shows for its first note; it is null once the note has no
        // drawing.
        return ((ImageView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDrawing)).getDrawable();
    }

    /**
     * One tap each on alignment, size, colour and font steps every setting once from its default:
     * centred text, size 26, the colour COLORS[1] and the first font file. Pausing stores them,
     * the colour as 2 while COLORS[1] is shown.
     */
    @Test
    public void typesTextAndCyclesItsAlignmentSizeColourAndFont() {
        ActivityController<ConfigActivity2> c = openNew();
        ConfigActivity2 a = c.get();
        type(a, "Hello");
        tap(a, R.id.btnFont);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlFont).getVisibility());
        tap(a, R.id.btnFontAlign);
        tap(a, R.id.btnFontSize);
        tap(a, R.id.btnFontColor);
        tap(a, R.id.rlFontFace);

        EditText text = a.findViewById(R.id.etText);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, text.getGravity());
        assertEquals(26f, text.getTextSize(), 0.01f);
        assertEquals(ConfigActivity2.COLORS[1], text.getCurrentTextColor());
        assertEquals(Typeface.createFromAsset(a.getAssets(), "fonts/font1.ttf"), text.getTypeface());

        c.pause();
        Note2 n = stored();
        assertEquals("Hello", n.text);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, n.textAlign);
        assertEquals(26, n.textSize);
        assertEquals(2, n.textColor);
        assertEquals(1, n.textFont);
    }

    @Test
    public void drawsErasesUndoesRedoesAndClearsAndTheGridShowsTheDrawing() {
        // The launcher is built first so its grid can be checked for the drawing after the editor
        // saves.
        Fixtures.note("", null);
        RecyclerView grid = Robolectric.buildActivity(ActivityLauncher.class).setup().get().findViewById(R.id.recycler_view);
        Fixtures.idle();
        ActivityController<ConfigActivity2> c = open(stored(), false);
        ConfigActivity2 a = c.get();
        tap(a, R.id.btnPen); // the pen tool
        tap(a, R.id.btnPen); // its panel
        tap(a, R.id.btnPenColor);
        tap(a, R.id.btnPenThickness);
        View board = a.findViewById(R.id.dvNote);
        // Two horizontal strokes are drawn, two undos remove both, and the long press redoes only
        // the first. The eraser stroke at x = 100 crosses that line at y = 40. So (50, 40) keeps
        // the pen colour, (50, 120) is empty because the second line stays undone, and (100, 40)
        // is erased.
        stroke(board, 20, 40, 200, 40);
        stroke(board, 20, 120, 200, 120);
        tap(a, R.id.btnPenUndo);
        tap(a, R.id.btnPenUndo);
        a.findViewById(R.id.btnPenUndo).performLongClick(); // redo brings the first line back
        tap(a, R.id.btnPenEraser);
        stroke(board, 100, 10, 100, 80);

        c.pause();
        Fixtures.idle();
        byte[] png = stored().imageBytes;
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(ConfigActivity2.COLORS[1], b.getPixel(50, 40));
        assertEquals(0, Color.alpha(b.getPixel(50, 120)));
        assertEquals(0, Color.alpha(b.getPixel(100, 40)));
        assertNotNull(drawingShownIn(grid));

        c.resume();
        a.findViewById(R.id.btnPen).performLongClick(); // in eraser mode the pen button offers to clear
        // Confirming clears the drawing, so the stored image bytes become null and the grid shows
        // none.
        tap(dialog().findViewById(R.id.btnDelOk));
        c.pause();
        Fixtures.idle();
        assertNull(stored().imageBytes);
        assertNull(drawingShownIn(grid));
    }

    /**
     * Position 9 of the background list opens the themes dialog, and the office choice grows the
     * list to 16. One tap on transparency gives 0%, and one on the angle button gives 6 degrees.
     */
    @Test
    public void picksBackgroundAndHolderAddsAndRemovesThemesAndSetsTransparencyAndTilt() {
        ActivityController<ConfigActivity2> c = openStored("Styled");
        ConfigActivity2 a = c.get();
        RecyclerView bgs = a.findViewById(R.id.rvBgs);
        tapItem(bgs, 1);
        tapItem((RecyclerView) a.findViewById(R.id.rvHolders), 1);
        tap(a, R.id.btnWrench);
        tap(a, R.id.tvTransparency);
        tap(a, R.id.btnAngle);
        assertEquals("0%", ((TextView) a.findViewById(R.id.tvTransparency)).getText().toString());
        assertEquals(0, a.findViewById(R.id.rlBoard).getBackground().getAlpha());
        assertEquals(255, a.getDrawable(R.drawable.bg_01).getAlpha()); // the shared drawable keeps its alpha
        assertEquals(6f, a.findViewById(R.id.rlBoardFrame).getRotation(), 0f);

        tapItem(bgs, 9);
        tap(dialog().findViewById(R.id.llOffice));
        assertEquals(16, bgs.getAdapter().getItemCount());
        tap(a, R.id.btnPen);
        tap(a, R.id.btnPen);
        tap(a, R.id.btnPenEraser); // changes no content, and keeps the changes before it
        c.pause();
        Note2 n = stored();
        assertEquals(1, n.bgIndex);
        assertEquals(1, n.holderIndex);
        assertEquals(0, n.alpha);
        assertEquals(6, n.angle);

        // The themes preference brings the icons into the next editor, which can remove them.
        ConfigActivity2 next = open(n, false).get();
        bgs = next.findViewById(R.id.rvBgs);
        assertEquals(16, bgs.getAdapter().getItemCount());
        // Tapping position 15 opens the same dialog, where the office choice now removes the icons
        // and brings the list back to 10.
        tapItem(bgs, 15);
        tap(dialog().findViewById(R.id.llOffice));
        assertEquals(10, bgs.getAdapter().getItemCount());
        tapItem(bgs, 9);
        assertEquals(next.getString(R.string.add), ((TextView) dialog().findViewById(R.id.tvCircle0)).getText().toString());
    }

    /**
     * The first press of the lock button asks for a password and locks the note. On a note that
     * already has one, the same press removes it without a dialog, as the toast shows.
     */
    @Test
    public void locksTheNoteWithAPasswordAndRemovesIt() {
        ActivityController<ConfigActivity2> c = openStored("Secret");
        ConfigActivity2 a = c.get();
        tap(a, R.id.btnWrench);
        tap(a, R.id.btnLock);
        ((EditText) dialog().findViewById(R.id.etPass)).setText("1234");
        tap(dialog().findViewById(R.id.btnOk));
        assertEquals(a.getString(R.string.note_locked), ShadowToast.getTextOfLatestToast());
        c.pause();
        assertEquals("1234", stored().password);

        // Opening again from the stored row gives the editor the password just saved.
        c = open(stored(), false);
        tap(c.get(), R.id.btnWrench);
        tap(c.get(), R.id.btnLock);
        assertEquals(a.getString(R.string.pass_removed), ShadowToast.getTextOfLatestToast());
        c.pause();
        assertNull(stored().password);
    }

    /**
     * The reminder is read back through the default time zone's Calendar, the same zone the
     * pickers use, so the fields match wherever the test runs. Each change also sends reminder_set
     * with the note, the second time with 0, the value stored once the reminder is removed.
     */
    @Test
    public void setsAndRemovesAReminder() {
        ConfigActivity2 a = openStored("Call").get();
        tap(a, R.id.btnWrench);
        tap(a, R.id.btnBell);
        ((DatePicker) dialog().findViewById(R.id.dp)).updateDate(2030, Calendar.MARCH, 2);
        ((TimePicker) dialog().findViewById(R.id.tp)).setHour(9);
        ((TimePicker) dialog().findViewById(R.id.tp)).setMinute(30);
        tap(dialog().findViewById(R.id.btnSet));

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(stored().reminderTime);
        assertEquals(2030, when.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, when.get(Calendar.MONTH));
        assertEquals(2, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        Note2 sent = heard("reminder_set").get(0).getParcelableExtra("note");
        assertEquals(stored().reminderTime, sent.reminderTime);

        tap(a, R.id.btnWrench);
        tap(a, R.id.btnBell);
        tap(dialog().findViewById(R.id.btnRemove));
        assertEquals(0, stored().reminderTime);
        sent = heard("reminder_set").get(1).getParcelableExtra("note");
        assertEquals(0, sent.reminderTime);
    }

    /**
     * A new note that is closed with confirmation is dropped, so only the two notes stored first
     * are counted.
     */
    @Test
    public void closingDiscardsANewNoteAndTrashesAnExistingOne() {
        Fixtures.note("Older", null);
        Fixtures.note("Old", null);
        Robolectric.buildActivity(ActivityLauncher.class).setup();
        ActivityController<ConfigActivity2> c = openNew();
        type(c.get(), "Draft");
        tap(c.get(), R.id.ibClose);
        tap(dialog().findViewById(R.id.btnOk));
        assertTrue(c.get().isFinishing());
        c.pause();
        Fixtures.idle();
        assertEquals(2, Fixtures.db().countAll()); // the discarded note is not saved

        // An existing note asks first; ticking the box trashes the next one without asking.
        c = open(stored(), false);
        // The creation date is what the note_moved_to_trash broadcast carries as m2t_id.
        long id = stored().creationDate;
        type(c.get(), "Old, edited");
        tap(c.get(), R.id.ibClose);
        ((CheckBox) dialog().findViewById(R.id.cbAsk)).setChecked(true);
        tap(dialog().findViewById(R.id.btnOk));
        assertTrue(c.get().isFinishing());
        c.pause();
        Fixtures.idle();
        assertEquals(id, heard("note_moved_to_trash").get(0).getLongExtra("m2t_id", 0));
        assertEquals(1, Fixtures.db().getDeletedNotes().size()); // leaving does not save it back

        Dialog asked = dialog();
        c = open(stored(), false);
        tap(c.get(), R.id.ibClose);
        // No new dialog appears, since the latest one is still the dialog whose box was ticked,
        // and the editor finishes at once.
        assertSame(asked, dialog());
        assertTrue(c.get().isFinishing());
        Fixtures.idle();
        assertEquals(2, Fixtures.db().getDeletedNotes().size());
        assertEquals(0, Fixtures.db().getNotesInFolder(null).size());
    }

    /**
     * Tapping the pen and then leaving makes tool 1 the default a fresh Note2 reads. The second
     * pause updates the same row, so there is still one row, and note_updated then reports is_new
     * as false.
     */
    @Test
    public void leavingSavesTheNoteAndItsChoicesBecomeTheNextDefaults() {
        ActivityController<ConfigActivity2> c = openNew();
        type(c.get(), "First");
        tap(c.get(), R.id.btnPen);
        c.pause();
        Fixtures.idle();
        assertEquals("First", stored().text);
        assertTrue(heard("note_updated").get(0).getBooleanExtra("is_new", false));
        assertEquals(1, new Note2(null, app).tool);

        c.resume();
        type(c.get(), "Second");
        c.pause();
        Fixtures.idle();
        assertEquals(1, Fixtures.db().countAll());
        assertEquals("Second", stored().text);
        assertFalse(heard("note_updated").get(1).getBooleanExtra("is_new", true));
    }

    @Test
    public void aNewWidgetNoteIsSavedAndHandedBackToTheWidgetPicker() {
        // A widget is created for the provider, and the pick activity starts the editor for a
        // result with request code 3.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidgetProvider.class, R.layout.wl);
        Intent pickIntent = new Intent(app, ActivityWidgetPick.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        ActivityWidgetPick pick = Robolectric.buildActivity(ActivityWidgetPick.class, pickIntent).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);

        ActivityController<ConfigActivity2> c = Robolectric.buildActivity(ConfigActivity2.class, started.intent).setup();
        type(c.get(), "On the home screen");
        tap(c.get(), R.id.ibOk);
        c.pause();
        Fixtures.idle();
        assertEquals(1, heard("item_updated_from_widget").size());
        assertEquals("On the home screen", stored().text);
        assertEquals(widget, stored().widgetId);

        // The editor's result code and intent are handed back to the pick activity, which then
        // returns OK itself and finishes.
        shadowOf(pick).receiveResult(started.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
    }

    /**
     * Eight days on the test clock put the stored note past the trial, so the editor opens
     * read-only: no tool buttons and input type NULL. With the product registered and marked
     * bought, the purchase button closes the store dialog and brings back the buttons and
     * multi-line typing.
     */
    @Test
    @Config(instrumentedPackages = "app.notes2") // so that TrialHelper reads the test clock
    public void afterTheTrialTheEditorIsReadOnlyUntilThePurchase() {
        openStored("Paid");
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        ConfigActivity2 a = open(stored(), false).get();
        EditText text = a.findViewById(R.id.etText);
        assertEquals(View.GONE, a.findViewById(R.id.llButtons).getVisibility());
        assertEquals(InputType.TYPE_NULL, text.getInputType());
        assertFalse(text.isSingleLine());

        String product = "com.obbelix.legacy.stickynotes.iap";
        BillingClient.addProduct(product, "1 EUR");
        BillingClient.markBought(product);
        tap(a, R.id.btnExpired);
        Dialog store = dialog();
        tap(store.findViewById(R.id.btnPurchase));
        assertFalse(store.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llButtons).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rlExpired).getVisibility());
        assertTrue((text.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
    }
}
