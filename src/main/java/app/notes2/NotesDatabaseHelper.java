/*
 * Keeps notes and folders in one SQLite table, one row each, told apart by is_dummy and linked by
 * storing the parent's creationDate in folderid; creationDate is the key every update and delete
 * matches on. getInstance gives one shared helper whose writable handle is opened in the
 * constructor and reopened by contextReady before most calls. Reads go through readNote, which
 * builds a Note2 or a Folder and fills the shared fields, while toContentValues maps them back. A
 * row is trashed by setting datedeleted above 0 and is removed for good only by deleteNotes.
 */
package app.notes2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbelix.legacy.stickynotes.ActivityLauncher;

import java.util.ArrayList;
import java.util.List;

public class NotesDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade on existing installs; onCreate already includes the columns that
     * version 5 added.
     */
    private static final int DB_VER = 5;
    private static final String DB_NAME = "myDB";

    private SQLiteDatabase db;
    private static NotesDatabaseHelper instance;
    private final Context appContext;

    /**
     * Private so that getInstance controls creation; getWritableDatabase here may run onCreate or
     * onUpgrade on first use.
     */
    private NotesDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
        appContext = context.getApplicationContext();
        db = this.getWritableDatabase();
    }

    /**
     * Lazily creates one helper bound to the application context, so holding it does not keep an
     * activity alive.
     */
    public static NotesDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new NotesDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db_) {
        ActivityLauncher.logMessage("oncreate db");
        // IF NOT EXISTS lets this run on a database that already has the table. The id column is
        // the autoincrement row id, while creationdate is what the rest of the helper uses as the
        // note key.
        db_.execSQL("create table IF NOT EXISTS prefs (id integer primary key autoincrement," +
                "_id integer," +
                "is_dummy integer," +
                "lastmodified integer," +
                "textfont integer," +
                "notealpha integer," +
                "folderid integer," +
                "orderby integer," +
                "creationdate integer," +
                "itemscount integer," +
                "ljnvdlijn text," +
                "is_synced integer," +
                "widgetid integer," +
                "notetext text," +
                "textsize integer," +
                "textcolor integer," +
                "textalign integer," +
                "bg integer," +
                "holder integer," +
                "noteangle integer," +
                "penpath blob," +
                "imagedata blob," +
                "penthikness integer," +
                "pencolor integer," +
                "lastusedtool integer," +
                "datedeleted integer," +
                "datereminder integer);");
    }

    @SuppressLint("Range")
    @Override
    public void onUpgrade(SQLiteDatabase db_, int oldVersion, int newVersion) {
        // Versions below 5 lack the trash and reminder columns; not null default 0 gives every
        // existing row 0, meaning not trashed and no reminder, before the scan below moves old
        // trashed rows over.
        if (oldVersion < 5) {
            db_.execSQL("ALTER TABLE " + DbFields.tableNotes + " ADD datedeleted integer not null default 0;");
            db_.execSQL("ALTER TABLE " + DbFields.tableNotes + " ADD datereminder integer not null default 0;");
            Cursor query_res = db_.query(DbFields.tableNotes, null, null, null, null, null, null);
            if (query_res.moveToFirst()) {

                // One ContentValues is reused and cleared after each update so a value never leaks
                // into the next row.
                ContentValues cv = new ContentValues();
                int index_folder_id;
                do {
                    // folder id -2 marked trashed notes; their last change becomes the deletion date
                    index_folder_id = query_res.getColumnIndex(DbFields.notesFolderId);
                    // A row is skipped when the folder id column is missing.
                    if (index_folder_id != -1)
                    {
                        if (query_res.getLong(index_folder_id) == -2) {
                            cv.put(DbFields.notesDateDeleted, query_res.getLong(query_res.getColumnIndex(DbFields.notesLastModified)));
                            db_.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + " = " + query_res.getLong(query_res.getColumnIndex(DbFields.notesCreationDate)), null);
                            cv.clear();
                        }
                    }
                } while (query_res.moveToNext());


            }
            query_res.close();
        }

    }


    /**
     * Soft delete: rows stay but get datedeleted set, drop out of the queries that require
     * datedeleted=0, and are marked unsynced. One timestamp is shared, and order is spaced 1000
     * apart per index, so with timestamp T three notes get T, T+1000 and T+2000. The in-memory
     * notes get the new dates but keep their old order.
     */
    public void trashNotes(List<Note> selectedNotes) {
        contextReady();

        ContentValues cv = new ContentValues();
        long timestamp = System.currentTimeMillis();
        cv.put(DbFields.notesLastModified, timestamp);
        cv.put(DbFields.notesDateDeleted, timestamp);
        cv.put(DbFields.notesIsSynced, 0);
        Note note;
        for (int i = 0; i < selectedNotes.size(); i++) {
            note = selectedNotes.get(i);
            note.lastModified = timestamp;
            note.dateDeleted = timestamp;

            cv.put(DbFields.notesOrder, timestamp + i * 1000L);
            db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + note.creationDate, null);
        }
    }


    /**
     * Replaces the whole table with the cursor's rows; existing rows are deleted before any
     * insert, in one transaction, so a restore that fails keeps them.
     */
    public void restoreFromCursor(Cursor query_res) {
        contextReady();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + DbFields.tableNotes);
            if (query_res.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(query_res, cv);
                    // Restored rows are marked unsynced, and widget ids are reset to 0 so no
                    // restored note claims a widget.
                    cv.put(DbFields.notesIsSynced, 0);

                    //clear
                    cv.put(DbFields.notesWidgetId, 0);
                    // Dropping id lets autoincrement assign fresh row ids; the other keys would
                    // make the insert fail because the table has no such columns.
                    cv.remove(DbFields.notesId);
                    cv.remove(DbFields.notesThemeBg);
                    cv.remove(DbFields.notesThemeHolder);
                    cv.remove(DbFields.notesTextLines);
                    cv.remove(DbFields.notesCheckedBg);
                    cv.remove(DbFields.notesCheckedHolder);
                    cv.remove(DbFields.notesLayoutPref);

                    // Same conversion that onUpgrade applies, done here for source rows lacking
                    // datedeleted; equals on Long.valueOf(-2) also treats a missing folderid as
                    // not trashed, which gives 0.
                    if (cv.get(DbFields.notesDateDeleted) == null) {

                        if (Long.valueOf(-2).equals(cv.getAsLong(DbFields.notesFolderId))) {
                            cv.put(DbFields.notesDateDeleted, cv.getAsLong(DbFields.notesLastModified).longValue());
                        } else {
                            cv.put(DbFields.notesDateDeleted, 0);
                        }


                    }
                    // Likewise a missing reminder time becomes 0, meaning no reminder.
                    if (cv.get(DbFields.notesReminderTime) == null)
                        cv.put(DbFields.notesReminderTime, 0);
                    db.insert(DbFields.tableNotes, null, cv);
                } while (query_res.moveToNext());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Besides new order values, each note is moved to top level (folderId -1) and its datedeleted
     * cleared to 0, so trashed notes come back. The first note gets the lowest order and so shows
     * last in getNotesInFolder's descending sort.
     */
    public void reorderNotes(List<Note> selectedNotes) {


        contextReady();

        long timestamp = currentTime();

        ContentValues cv = new ContentValues();
        cv.put(DbFields.notesLastModified, timestamp);
        cv.put(DbFields.notesFolderId, -1);
        cv.put(DbFields.notesIsSynced, 0);
        cv.put(DbFields.notesDateDeleted, 0);
        Note note;
        for (int i = 0; i < selectedNotes.size(); i++) {
            note = selectedNotes.get(i);
            note.lastModified = timestamp;
            note.dateDeleted = 0;
            note.setFolder(null);

            cv.put(DbFields.notesOrder, timestamp + i * 1000L);
            db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + note.creationDate, null);
        }
    }


    /**
     * Writes every mapped field except folderid, so saving never moves a note between folders;
     * that is left to moveNotesToFolder and reorderNotes. When no row has this creationDate, the
     * update returns 0 and the note is inserted instead, folderid included, with lastModified
     * refreshed again by addNote.
     */
    public void saveNote(Note note) {
        contextReady();

        note.lastModified = currentTime();
        ContentValues cv = toContentValues(note);
        cv.remove(DbFields.notesFolderId);

        if (db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + note.creationDate, null) == 0)
            addNote(note);
    }


    /**
     * Counts trashed rows, folders included.
     */
    public long countDeleted() {
        contextReady();

        return DatabaseUtils.longForQuery(db, "select count(*) from " + DbFields.tableNotes + " where " + DbFields.notesDateDeleted + ">0", null);
    }


    /**
     * Unlike getReminderNotes, this also counts trashed notes that have a reminder.
     */
    public long countReminders() {
        contextReady();

        return DatabaseUtils.longForQuery(db, "select count(*) from " + DbFields.tableNotes + " where " + DbFields.notesReminderTime + ">0", null);
    }


    /**
     * is_dummy 0 means a text note; any other value is read as a folder.
     */
    private Note readNote(Cursor cursor) {
        @SuppressLint("Range") int dummyInt = cursor.getInt(cursor.getColumnIndex(DbFields.notesIsDummy));
        if (dummyInt == 0) {
            return readTextNote(cursor);
        } else {
            return readFolder(cursor);
        }


    }


    /**
     * Shared by both readers. folder is set to null and only folderId is filled, so a caller
     * needing the parent chain must link it itself, as getNoteByWidgetId does. A NULL password
     * column comes back as null.
     */
    @SuppressLint("Range")
    private void readCommonFields(Note noteInstance, Cursor cursor) {
        noteInstance.order = cursor.getLong(cursor.getColumnIndex(DbFields.notesOrder));

        noteInstance.creationDate = cursor.getLong(cursor.getColumnIndex(DbFields.notesCreationDate));

        noteInstance.widgetId = cursor.getInt(cursor.getColumnIndex(DbFields.notesWidgetId));

        noteInstance.password = cursor.getString(cursor.getColumnIndex(DbFields.notesPassword));

        noteInstance.lastModified = cursor.getLong(cursor.getColumnIndex(DbFields.notesLastModified));

        noteInstance.folder = null;
        noteInstance.folderId = cursor.getLong(cursor.getColumnIndex(DbFields.notesFolderId));

        noteInstance.dateDeleted = cursor.getLong(cursor.getColumnIndex(DbFields.notesDateDeleted));
    }


    @SuppressLint("Range")
    private Folder readFolder(Cursor cursor) {


        String note_text = cursor.getString(cursor.getColumnIndex(DbFields.notesText));

        int note_bg = cursor.getInt(cursor.getColumnIndex(DbFields.notesBg));


        Folder folderInstance = new Folder(note_text, note_bg);
        readCommonFields(folderInstance, cursor);
        // Runs one count query per folder read, counting only untrashed direct children.
        folderInstance.noteCount = countNotesInFolder(folderInstance.creationDate);


        return folderInstance;


    }

    @SuppressLint("Range")
    private Note2 readTextNote(Cursor cursor) {


        String note_text = cursor.getString(cursor.getColumnIndex(DbFields.notesText));
        byte[] note_preview = cursor.getBlob(cursor.getColumnIndex(DbFields.notesPreview));
        byte[] note_image = cursor.getBlob(cursor.getColumnIndex(DbFields.notesImage));
        int note_bg_index = cursor.getInt(cursor.getColumnIndex(DbFields.notesBgIndex));
        int note_holder_index = cursor.getInt(cursor.getColumnIndex(DbFields.notesHolderIndex));
        int note_angle = cursor.getInt(cursor.getColumnIndex(DbFields.notesAngle));
        int note_widget_id = cursor.getInt(cursor.getColumnIndex(DbFields.notesWidgetId));
        int note_text_size = cursor.getInt(cursor.getColumnIndex(DbFields.notesTextSize));
        int note_text_color = cursor.getInt(cursor.getColumnIndex(DbFields.notesTextColor));
        int note_pen_color = cursor.getInt(cursor.getColumnIndex(DbFields.notesPenColor));
        int note_pen_size = cursor.getInt(cursor.getColumnIndex(DbFields.notesPenSize));
        int note_text_align = cursor.getInt(cursor.getColumnIndex(DbFields.notesTextAlign));
        int note_tool = cursor.getInt(cursor.getColumnIndex(DbFields.notesTool));
        int note_text_font = cursor.getInt(cursor.getColumnIndex(DbFields.notesTextFont));
        int note_alpha = cursor.getInt(cursor.getColumnIndex(DbFields.notesAlpha));
        long note_time_reminder = cursor.getLong(cursor.getColumnIndex(DbFields.notesReminderTime));


        // The argument order must follow Note2's constructor; readCommonFields then overwrites the
        // shared fields, widget id among them, from the same row.
        Note2 noteInstance = new Note2(note_text, note_preview, note_image, note_bg_index, note_holder_index, note_angle,
                note_widget_id, note_text_size, note_text_color, note_pen_color, note_pen_size,
                note_text_align, note_tool, note_text_font, note_alpha, note_time_reminder);

        readCommonFields(noteInstance, cursor);

        return noteInstance;

    }


    /**
     * Maps a note to a full row for insert or update. is_synced is always set to 0, so any write
     * through here marks the row for syncing. Any Note that is not a Note2 is treated as a folder
     * by the cast below, so only Note2 and Folder instances are expected.
     */
    private ContentValues toContentValues(Note note) {
        ContentValues cv = new ContentValues();


        cv.put(DbFields.notesCreationDate, note.creationDate);
        cv.put(DbFields.notesLastModified, note.lastModified);
        cv.put(DbFields.notesDateDeleted, note.dateDeleted);
        cv.put(DbFields.notesFolderId, note.folderId);
        cv.put(DbFields.notesWidgetId, note.widgetId);

        // An empty password is stored as NULL, matching hasPassword, which treats both as no
        // password.
        if (note.password == null || note.password.isEmpty())
            cv.putNull(DbFields.notesPassword);
        else
            cv.put(DbFields.notesPassword, note.password);
        cv.put(DbFields.notesOrder, note.order);
        cv.put(DbFields.notesIsSynced, 0);


        if (!(note instanceof Note2)) {

            Folder folderInstance = (Folder) note;
            // Folders keep their title in the notetext column and their color in bg; the text-note
            // columns are left out.
            cv.put(DbFields.notesIsDummy, 1);

            cv.put(DbFields.notesText, folderInstance.title);
            cv.put(DbFields.notesBg, folderInstance.bgColor);


        } else {
            Note2 noteInstance = (Note2) note;

            cv.put(DbFields.notesText, noteInstance.text);

            cv.put(DbFields.notesTextSize, noteInstance.textSize);
            cv.put(DbFields.notesTextColor, noteInstance.textColor);
            cv.put(DbFields.notesTextAlign, noteInstance.textAlign);
            cv.put(DbFields.notesTextFont, noteInstance.textFont);
            cv.put(DbFields.notesAngle, noteInstance.angle);
            cv.put(DbFields.notesTool, noteInstance.tool);
            cv.put(DbFields.notesPenColor, noteInstance.penColor);
            cv.put(DbFields.notesPreview, noteInstance.previewBytes);
            cv.put(DbFields.notesPenSize, noteInstance.penSize);
            cv.put(DbFields.notesImage, noteInstance.imageBytes);
            cv.put(DbFields.notesHolderIndex, noteInstance.holderIndex);
            cv.put(DbFields.notesBgIndex, noteInstance.bgIndex);
            cv.put(DbFields.notesAlpha, noteInstance.alpha);
            cv.put(DbFields.notesIsDummy, 0);
            cv.put(DbFields.notesReminderTime, noteInstance.reminderTime);
        }
        return cv;
    }

    /**
     * Counts only untrashed direct children; notes inside nested folders are not included.
     */
    public int countNotesInFolder(long folder_id) {
        contextReady();

        return (int) DatabaseUtils.longForQuery(db, "select count(*) from " + DbFields.tableNotes + " where " + DbFields.notesFolderId + "=" + folder_id + " and " + DbFields.notesDateDeleted + "=0", null);
    }

    /**
     * Returns the first matching row with its parent folders linked, or null when no note has that
     * widget id.
     */
    public Note getNoteByWidgetId(int widgetId) {
        contextReady();

        Note note_instance = queryNote(DbFields.notesWidgetId + "=" + widgetId);
        // Links the parent folders, so hasPasswordInFolders sees a locked one.
        for (Note n = note_instance; n != null && n.folderId > 0; n = n.folder)
            n.folder = (Folder) queryNote(DbFields.notesCreationDate + "=" + n.folderId);
        return note_instance;
    }


    /**
     * Counts every row: notes, folders and trashed ones.
     */
    public long countAll() {

        contextReady();

        return DatabaseUtils.queryNumEntries(db, DbFields.tableNotes);
    }

    /**
     * A null folder selects top-level rows (folderid -1). Folders and notes come back together,
     * trashed ones excluded, highest order first: after moveNotesToFolder with timestamp T, the
     * note at index 1 (order T+1000) is listed before the one at index 0 (order T).
     */
    public List<Note> getNotesInFolder(Folder folder) {

        List<Note> allNotes = new ArrayList<>();

        long folderId = folder == null ? -1 : folder.creationDate;

        Cursor query_res = db.query(DbFields.tableNotes, null, DbFields.notesFolderId + "=" + folderId + " and " + DbFields.notesDateDeleted + "=0", null, null, null, DbFields.notesOrder + " desc");


        for (int i = 0; i < query_res.getCount(); i++) {
            query_res.moveToPosition(i);


            Note note_instance = readNote(query_res);
            allNotes.add(note_instance);
        }
        query_res.close();


        return allNotes;
    }


    /**
     * Inserts without checking for an existing creationDate; saveNote calls this only after its
     * update matched nothing.
     */
    public void addNote(Note noteInstance) {
        contextReady();
        noteInstance.lastModified = currentTime();
        db.insert(DbFields.tableNotes, null, toContentValues(noteInstance));
    }


    /**
     * by is a raw where clause; only the first matching row is read, and null is returned when
     * none match.
     */
    private Note queryNote(String by) {

        Cursor query_res = db.query(DbFields.tableNotes, null, by, null, null, null, null);
        Note note_instance = null;
        if (query_res.moveToFirst()) {
            note_instance = readNote(query_res);
        }


        query_res.close();

        return note_instance;
    }


    /**
     * Every note goes to the folder set on the first note's folder field, or to top level when
     * that is null, so callers set it before calling. Order is spaced 1000 apart per index as in
     * trashNotes, and datedeleted is left as is.
     */
    public void moveNotesToFolder(List<Note> selectedNotes) {

        if (selectedNotes.size() == 0)
            return;

        contextReady();

        ContentValues cv = new ContentValues();
        long timestamp = currentTime();
        cv.put(DbFields.notesLastModified, timestamp);
        cv.put(DbFields.notesIsSynced, 0);

        Note folderInstance = selectedNotes.get(0).folder;
        for (int i = 0; i < selectedNotes.size(); i++) {
            Note note = selectedNotes.get(i);
            note.lastModified = timestamp;
            cv.put(DbFields.notesOrder, timestamp + i * 1000L);
            cv.put(DbFields.notesFolderId, folderInstance == null ? -1 : folderInstance.creationDate);
            db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + note.creationDate, null);
        }
    }

    /**
     * Writes the order already set on the note; only the row's lastmodified is refreshed, not the
     * field on the object.
     */
    public void updateOrder(Note selectedNote) {
        contextReady();
        ContentValues cv = new ContentValues();
        cv.put(DbFields.notesOrder, selectedNote.order);
        cv.put(DbFields.notesLastModified, currentTime());
        cv.put(DbFields.notesIsSynced, 0);

        db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + selectedNote.creationDate, null);
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    public boolean isDatabaseReady() {
        contextReady();
        return db.isOpen();
    }


    /**
     * Here a null password becomes NULL but an empty string is stored as is; hasPassword treats
     * both as no password.
     */
    public void updatePassword(Note selectedNote) {
        contextReady();
        selectedNote.lastModified = currentTime();
        ContentValues cv = new ContentValues();
        if (selectedNote.password == null)
            cv.putNull(DbFields.notesPassword);
        else
            cv.put(DbFields.notesPassword, selectedNote.password);
        cv.put(DbFields.notesLastModified, selectedNote.lastModified);
        cv.put(DbFields.notesIsSynced, 0);

        db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + selectedNote.creationDate, null);
    }

    /**
     * Changes only the widget column, leaving lastmodified and the sync flag untouched.
     */
    public void updateWidgetId(Note selectedNote) {
        contextReady();
        ContentValues cv = new ContentValues();
        cv.put(DbFields.notesWidgetId, selectedNote.widgetId);
        db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + selectedNote.creationDate, null);
    }

    /**
     * Reopens the writable handle if it was closed, for example after close(); most public methods
     * call this first.
     */
    private void contextReady() {
        if (!db.isOpen())
            db = this.getWritableDatabase();
    }

    public void ungroupNotes() {
        contextReady();
        // notes pointing to a folder that no longer exists go back to the top level
        String select = "select " + DbFields.notesCreationDate +
                " from " + DbFields.tableNotes +
                " where " + DbFields.notesDateDeleted + "=0" + " and " + DbFields.notesIsDummy + "=0" + " and " + DbFields.notesFolderId + ">0" + " and " + DbFields.notesFolderId + " not in ("
                + "select " + DbFields.notesCreationDate +
                " from " + DbFields.tableNotes + " where " + DbFields.notesIsDummy + "=1" + ")";


        Cursor query_res = db.rawQuery(select, null);

        if (query_res.moveToFirst()) {

            ContentValues cv = new ContentValues();
            // Only folderid changes; lastmodified and the sync flag are left as they were.
            cv.put(DbFields.notesFolderId, -1);

            do {

                long note_creation_date = query_res.getLong(query_res.getColumnIndex(DbFields.notesCreationDate));
                db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + note_creation_date, null);


            } while (query_res.moveToNext());


        }
        query_res.close();
    }

    /**
     * Removes the rows for good, unlike trashNotes; an empty list returns before touching the
     * database.
     */
    public void deleteNotes(List<Note> selectedNotes) {
        if (selectedNotes.size() == 0)
            return;

        contextReady();

        for (Note note : selectedNotes) {
            db.delete(DbFields.tableNotes, DbFields.notesCreationDate + "=" + note.creationDate, null);
        }
    }


    /**
     * Writes only the reminder time; lastmodified and the sync flag are not touched.
     */
    public void updateReminder(Note2 selectedNote) {
        contextReady();
        ContentValues cv = new ContentValues();
        cv.put(DbFields.notesReminderTime, selectedNote.reminderTime);
        db.update(DbFields.tableNotes, cv, DbFields.notesCreationDate + "=" + selectedNote.creationDate, null);
    }

    /**
     * Returns trashed rows, folders included, oldest deletion first.
     */
    public List<Note> getDeletedNotes() {
        contextReady();

        List<Note> allNotes = new ArrayList<>();


        Cursor query_res = db.query(DbFields.tableNotes, null, DbFields.notesDateDeleted + " > 0" ,null, null, null, DbFields.notesDateDeleted + " ASC");

        if (query_res.moveToFirst()) {
            do {
                Note note_instance = readNote(query_res);
                allNotes.add(note_instance);

            } while (query_res.moveToNext());
        }

        query_res.close();
        return allNotes;
    }


    /**
     * Returns untrashed rows with a reminder time above 0, latest reminder first.
     */
    public List<Note> getReminderNotes() {
        contextReady();

        List<Note> allNotes = new ArrayList<>();

        Cursor query_res = db.query(DbFields.tableNotes, null, DbFields.notesDateDeleted + " = 0 and " + DbFields.notesReminderTime + " > 0" ,null, null, null, DbFields.notesReminderTime + " DESC");

        if (query_res.moveToFirst()) {
            do {
                Note note_instance = readNote(query_res);
                allNotes.add(note_instance);

            } while (query_res.moveToNext());
        }

        query_res.close();
        return allNotes;
    }

    /**
     * Constant names do not always match column names, e.g. notesPreview is "penpath", so use the
     * constants. notesBg and notesBgIndex both name the "bg" column. The theme, checked, textlines
     * and layout names are not in the schema and are only stripped from restored rows.
     */
    private static class DbFields {

        public static final String tableNotes = "prefs";

        public static final String notesId = "id";

        public static final String notesPassword = "ljnvdlijn";

        /**
         * 1 marks a folder row, 0 a text note.
         */
        public static final String notesIsDummy = "is_dummy";
        public static final String notesIsSynced = "is_synced";
        public static final String notesOrder = "orderby";
        public static final String notesLastModified = "lastmodified";
        public static final String notesDateDeleted = "datedeleted";

        public static final String notesAlpha = "notealpha";
        public static final String notesTextFont = "textfont";
        public static final String notesFolderId = "folderid";
        /**
         * Used as the row key by every update and delete here, and as a folder's id in folderid.
         */
        public static final String notesCreationDate = "creationdate";
        public static final String notesReminderTime = "datereminder";
        public static final String notesBg = "bg";
        public static final String notesBgIndex = "bg";
        public static final String notesHolderIndex = "holder";
        public static final String notesAngle = "noteangle";
        public static final String notesPreview = "penpath";
        public static final String notesImage = "imagedata";
        public static final String notesPenSize = "penthikness";
        public static final String notesPenColor = "pencolor";
        public static final String notesWidgetId = "widgetid";
        public static final String notesTextSize = "textsize";
        public static final String notesTextColor = "textcolor";
        public static final String notesTextAlign = "textalign";
        public static final String notesText = "notetext";
        public static final String notesTextLines = "textlines";
        public static final String notesLayoutPref = "layoutsufix";
        public static final String notesCheckedBg = "checkedbg";
        public static final String notesCheckedHolder = "checkedholder";
        public static final String notesThemeBg = "themebg";
        public static final String notesThemeHolder = "themeholder";

        static final String notesTool = "lastusedtool";
    }
}
