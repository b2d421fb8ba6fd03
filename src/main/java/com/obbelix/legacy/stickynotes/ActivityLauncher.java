/*
 * Runs the main notes screen: a horizontal grid whose single NoteAdapter shows one folder, or a
 * pseudo folder for search, trash or reminders. It is driven by menu clicks, toolbar clicks and
 * local broadcasts from the adapter, widgets and note editor. folderStack and currentMode move
 * together: pushFolder and updateToolbarForMode push, goBack pops and resets the mode to 0,
 * loadRootFolder starts over, and openFolder rebinds the adapter to the top entry. currentItems,
 * the adapter's selection and the saved sort, grid size and colour preferences are shared by most
 * methods. onCreate binds views before loading preferences and reads any widget id before opening
 * the root.
 */
package com.obbelix.legacy.stickynotes;

import android.Manifest;
import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.legacy.recyclerview.MyRecyclerView;

import app.notes2.Folder;
import app.notes2.Note;
import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;
import app.notes2.TimedFolder;
import app.notes2.TrialHelper;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import app.notes.DragCallback;
import app.notes.NoteAdapter;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main screen. Shows the notes and folders of one folder (current folder) at a time in a recycler view
 * and also offers views of the notes with reminders, of the notes in the trash and of search results.
 * The items of the shown screen are always held by the notesAdapter, whose view mode is set according
 * to the current mode.
 * 
 * This screen offers many functions like create/delete notes/folders, search, create backup, 
 * restore database, configure sorting and grid size, set background color and restore from trash. 
 * When notes or folders are selected, these actions can be applied to all selected notes/folders.
 * Folders can be secured by passwords.
 */
public class ActivityLauncher extends Activity 
{
	/**
	 * Request code passed to requestPermissions when scheduleReminder finds the exact-alarm or
	 * notification permission missing.
	 */
	private static final int SCHEDULE_EXACT_ALARM = 1;
	private SharedPreferences prefs;
	/**
	 * Once showRootFolder has run, index 0 always holds the root pseudo folder with creationDate
	 * -1. Search, trash and reminder modes push a pseudo folder (-4, -2, -3) on top, and goBack
	 * never pops the last entry.
	 */
	private final List<Folder> folderStack = new ArrayList<>(); // Root at bottom, current folder at top
	/**
	 * The items of the folder or mode on screen. openFolder replaces it when it reloads, and so do
	 * loadRootFolder and updateToolbarForMode for trash and reminders. clearReminders and
	 * sortByReminder also edit it in place before the adapter is told to redraw.
	 */
	public List<Note> currentItems;
	/**
	 * notesAdapter is created on the first openFolder call and reused afterwards.
	 * folderPickerAdapter is non-null only while the move dialog is up, and while it is set every
	 * "itemclick" broadcast goes to the picker instead of the grid.
	 */
	private NoteAdapter notesAdapter, folderPickerAdapter;
	private ImageView shadowLeft, shadowRight, emptyView;
	private TextView gridSizeLabel, trashCountLabel, reminderCountLabel, borderTitle;
	private TextView selectionTitle, selectionSubtitle;
	private EditText searchField;
	private MyRecyclerView recyclerView;
	private RelativeLayout gearButton, searchButton, newFolderButton, newNoteButton, aboutButton, selectionBar;
	private RelativeLayout trashButton, bellButton, cartButton, bgButton, backupButton, restoreButton, 
			sortButton, gridButton, borderLayout, gridContainer, searchBar;
	private LinearLayout selectAllLayout;
	private CardView menuCard, settingsCard1, settingsCard2, settingsCard3;
	private ImageButton menuToggleButton, searchIconButton, searchBackButton, folderBackButton, 
			folderHomeButton, folderLockButton, folderEditButton, selectionBackButton, 
			shareButton, moveToFolderButton, selectionDeleteButton;
	private View folderColorView;
	private Dialog infoDialog, activeDialog;
	/**
	 * itemOpening blocks a second editor launch until onResume resets it. backPressedOnce stays
	 * true for 300 ms after a back press has closed the menu panel.
	 */
	private boolean itemOpening = false, backPressedOnce;
	/**
	 * Any value other than 0 makes onBackPressed call goBack, which pops the mode's pseudo folder
	 * and sets this back to 0.
	 */
	int currentMode; // 0 = folder items; 1 = search items; 2 = trash items; 3 = reminder items
	public float density; // Info for dp to px conversion
	private int columnCount; // Span count of the grid, taken from the grid size setting
	/**
	 * 0 means no widget folder is pending; openWidgetFolder clears it once the folder has been
	 * found.
	 */
	private int widgetId; // Used to open the correct folder when started from a widget
	
	/**
	 * Last state passed to updateLeftShadow and updateRightShadow, so the scroll listener changes
	 * visibility only when a state flips.
	 */
	boolean leftShadowVisible = false;
	boolean rightShadowVisible = false;
	/**
	 * Horizontal scroll range cached by updateShadowsDelayed; onScrolled compares it with the
	 * current offset and extent.
	 */
	int scrollRange;

	/**
	 * The default 14 matches the fallback used when "bg_color" is read; showColorPicker reloads
	 * the saved value each time it opens.
	 */
	private int bgColorIndex = 14; // Index of the background color, set by the user via the color picker
	/**
	 * Background indices that count as dark. applyBackgroundColor gives these white controls and
	 * clears the light status bar flag; every other index gets black controls.
	 */
	private ArrayList<Integer> darkColorIndices = new ArrayList<Integer>()   {
	    {
	        add(2);
	        add(3);
	        add(6);
	        add(11);
	        add(13);
	        add(15);
	    }
	};

	/**
	 * One receiver serves every action registered in registerReceivers and passes each intent on
	 * to handleBroadcast.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{  
	    @Override  
	    public void onReceive(Context context, Intent intent)
	    {  
	        handleBroadcast(intent);
	    }  
	};
	
	/**
	 * Shared by all buttons of the menu and settings panels; onMenuClick tells them apart by view
	 * identity.
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			onMenuClick(view);
		}
	};

	/**
	 * Shared by the buttons of the folder, search and selection bars; onToolbarClick tells them
	 * apart by view identity.
	 */
	private final View.OnClickListener toolbarClickListener = view -> onToolbarClick(view);
	
	/**
	 * On creation of the activity, the main call at this point is showRootFolder() which shows items of the current folder in the adapter.
	 * @see NoteAdapter
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Lets the layout draw behind the system bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		// Registered here and unregistered only in onDestroy, so broadcasts are also received
		// while the activity is in the background.
		registerReceivers();
		setContentView(R.layout.activity_main_new);
		// Binding variables to the respective views
		bindViews();
		// Loads settings and more
		loadPreferences();
		// Apply background color
		applyBackgroundColor(prefs.getInt("bg_color", 14));
		// Runs a one time database fix
		runOneTimeFix();
		// The widget id must be known before showRootFolder runs, because pushFolder calls
		// openWidgetFolder when it is non-zero. A launch without extras leaves it at 0 and just
		// shows the root folder.
		final Intent myIntent = getIntent();
		if(myIntent!=null)
		{
			if(myIntent.getExtras()!=null)
			{
				widgetId = myIntent.getExtras().getInt("appWidgetId", 0);
			}
			else widgetId=0;
		}
		else widgetId=0;
		// Pushes a root pseudo folder with id -1 onto the empty stack; through openFolder, this
		// first call also creates notesAdapter.
		showRootFolder();
		// Setup click listeners
		setupListeners();
		// Layout animations of the top container
		setupLayoutAnimations();
		// Slide in the menu
		menuCard.animate().translationX(230 * density).setDuration(700).setInterpolator(new DecelerateInterpolator()).start();
		// Create notification channel if flag not saved
		if(!prefs.getBoolean("notif_channel_created", false))
			createNotificationChannel();
	}

	/**
	 * Called when the running activity is started again, for example from a widget. A non-zero
	 * widget id opens that widget's folder at once, and an intent without extras clears any
	 * pending id.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if(intent != null)
		{
			if(intent.getExtras() != null)
			{
				widgetId = intent.getIntExtra("appWidgetId", 0);
				if(widgetId != 0) openWidgetFolder();
			}
			else widgetId = 0;
		}
		else widgetId = 0;
	}

	/** Registers the receiver for all local broadcasts handled by this screen */
	private void registerReceivers()
	{
		// Every action goes to the same receiver; an action missing from this list never reaches
		// handleBroadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_refresh_item"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_move_item_to_trash"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_restore_item_from_trash"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_reorder_item"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_toggle_lock"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_move_to_new_folder"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_insert_item_from_cloud"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("itemclick"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("itemlongclick"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("selectionmode"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("startselectionmode"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("reorderoccured"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("itemmovedtofolder"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("delete_account"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_purchase_made"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action_purchase_refunded"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("item_inserted_from_widget"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("item_updated_from_widget"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("reminder_set"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("note_moved_to_trash"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("note_updated"));
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("full_feature_toggle"));
	}
	
	/**
	 * Pixel height left for the grid: the display height, minus the 60 dp folder bar when a nested
	 * folder is open, minus 25 dp when there is a single column. Example: at density 2 on a 1600
	 * px display, with a nested folder and 3 columns, the result is 1600 - 120 = 1480.
	 */
	public int getAvailableHeight()
	{
		int barHeight=0;
		if(hasNestedFolder()) barHeight+=getBottomBarHeight();
		int topSpace=0;
		// The compound assignment to an int truncates the float, so 25 dp at density 2.625 becomes
		// 65 px.
		if(columnCount==1) topSpace+=(25*density);
		return getResources().getDisplayMetrics().heightPixels - barHeight - topSpace;
	}

	/**
	 * Called after the grid size or the orientation has changed.
	 */
	private void updateLayout()
	{
		updateGridLayout();
	}
	
	/**
	 * Handles the results of the share chooser and of the backup and restore file pickers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 3: the result is passed on to whoever started this activity, and the activity
		// closes whatever the result code.
		if(requestCode==3)
		{
			if(resultCode==RESULT_OK)
			{
				setResult(RESULT_OK, data);
				finish();
			}
			else finish();
		}
		else if(requestCode==4)
		{
			// Request 4: on success, only the selection mode is left.
			if(resultCode==RESULT_OK)
			{
				data.getBooleanExtra("new", false);
				data.getLongExtra("fid", -2);
				exitSelectionMode();
			}
		}
		else if(requestCode==5)
		{
			// Delete shared files from cache
			final File notesFolder = new File(getCacheDir(), "notes");
			// Request 5 is the share chooser started by shareImages. It returns here with any
			// result code, so the exported png files are removed even when sharing was cancelled.
			if(notesFolder.exists())
			{
				for(File file : notesFolder.listFiles())
				{
					try
					{
						file.delete();
					}
					catch (SecurityException e)
					{
						e.printStackTrace();
					}
				}
			}
		} 
		else if(requestCode==8)
		{
			// Request 8 comes from launchBackupCreate. The database file myDB is streamed in 1 KB
			// chunks into the document the user created, and both streams are closed by
			// try-with-resources.
			if (resultCode == RESULT_OK)
			{
				// Copy the database file to the chosen document
				final File outputFile = getDatabasePath("myDB");
				try (
					final FileInputStream input = new FileInputStream(outputFile);
					final OutputStream output = getContentResolver().openOutputStream(data.getData());
				)
				{
					final byte[] buf = new byte[1024];
					int bytesRead;
					while ((bytesRead = input.read(buf)) > 0) output.write(buf, 0, bytesRead);
					showToast(getString(R.string.db_saved));
				}
				catch(final Exception e)
				{
					e.printStackTrace();
					showToast(getString(R.string.db_not_saved));
				}
			}
		}
		else if(requestCode==7)
		{
			// Request 7 comes from launchRestorePicker.
			if (resultCode == RESULT_OK)
			{
				// Start restoring the database
				importDatabase(data.getData());
			}
		}
	}

	/**
	 * When restoring a database and there is actual data in the current app instance open a dialog to ask
	 * whether the backup should replace the current app data.
	 */
	private void showReplaceDbDialog(final Cursor pCursor, final SQLiteDatabase pDatabase) {
		// The backup cursor and database stay open while this dialog is shown, and each way out
		// closes them: OK after restoring, Cancel, or Back through the cancel listener. dismiss()
		// does not fire the cancel listener, so nothing is closed twice.
		final Dialog dialog = new Dialog(this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_replace_db);
		Button btnOk = dialog.findViewById(R.id.btnOk);
		final Button btnCancel = dialog.findViewById(R.id.btnCancel);
		final RelativeLayout rlProgress = dialog.findViewById(R.id.rlProgress);
		final NotesDatabaseHelper db = NotesDatabaseHelper.getInstance(this);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				rlProgress.setVisibility(View.VISIBLE);
				// The restore runs before the cursor is closed, because restoreFromCursor reads
				// from it.
				db.restoreFromCursor(pCursor);
				reloadDatabase();
				pCursor.close();
				pDatabase.close();
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				pCursor.close();
				pDatabase.close();
				dialog.dismiss();
			}
		});
		
		// Back closes the backup as the cancel button does
		dialog.setOnCancelListener(d -> { pCursor.close(); pDatabase.close(); });
		// Outside touches do nothing, so Back is the only cancel path the listener has to cover.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Handles the result from importing a database backup file and opens the backup database.
	 * @param pUri Uri of the file the user selected for the backup
	 */
	private void importDatabase(final Uri pUri) {
		// Copies the picked document to cache/db/myDB and opens that copy with SQLite. The copy is
		// accepted only when its user version is 4 or higher and its "prefs" table has at least
		// one row.
		final File localDatabase = new File(this.getCacheDir(), "db");
		localDatabase.mkdirs(); // Creates the dir + parent dirs if not already existing
		File file = new File(localDatabase, "/myDB");
		InputStream in = null; OutputStream out = null; SQLiteDatabase optionsDatabase = null; Cursor cur = null;
		try {
			in = getContentResolver().openInputStream(pUri);
			out = new FileOutputStream(localDatabase + "/myDB");
			// Copy the bits from the downloaded file to the current file
			final byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
			// Read in the database from the local directory
			optionsDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
			// Check database version and compatibility
			if (optionsDatabase.getVersion() >= 4)
			{
				// Load data from database
				cur = optionsDatabase.query("prefs", null, null, null, null, null, null);
				// An empty prefs table leaves nothing to restore: the user is told, and both
				// handles are closed.
				if (cur.moveToFirst()) // Database is not empty
				{
					// If current database is empty restore without asking. 
					final NotesDatabaseHelper db = NotesDatabaseHelper.getInstance(this);
					// With data already in the app, ownership of cur and optionsDatabase passes to
					// showReplaceDbDialog, which closes them. The finally block below closes only
					// the streams.
					if (db.countAll() > 0) showReplaceDbDialog(cur, optionsDatabase); // Open replace dialog
					else {
						// Restore everything
						db.restoreFromCursor(cur);
						reloadDatabase();
						cur.close();
						optionsDatabase.close();
					}
				} else {
					showToast(getString(R.string.database_empty));
					cur.close();
					optionsDatabase.close();
				}
			} else { // Incompatible database version
				// Versions below 4 are rejected before the prefs table is queried, so cur is still
				// null here.
				showToast("Incompatible database version");
				optionsDatabase.close();
			}
		} catch (final Exception e) {
			// Any exception while copying, opening or querying is reported as a wrong file, and
			// whichever handles were opened so far are closed.
			logMessage(e.getMessage());
			e.printStackTrace();
			showToast(getString(R.string.wrong_file));
			if (cur != null) cur.close();
			if (optionsDatabase != null) optionsDatabase.close();
		} finally {
			if (in != null) try { in.close(); } catch (final IOException e) { e.printStackTrace(); }
			if (out != null) try { out.flush(); out.close(); } catch (final IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Reloads the database and all current lists in the app. It's like a restart of this activity.
	 */
	private void reloadDatabase() {
		// Notifications are cancelled for the items still shown from the old data.
		// rescheduleAlarms then sets alarms for every future reminder in the restored database.
		cancelFutureAlarms(); // Cancels notifications of pending reminders
		rescheduleAlarms(); // Reschedules future reminders
		// Open the root folder
		folderHomeButton.performClick();
		refreshAll();
		updateReminderCount();
		updateTrashCount();
		// Close the menu panel
		menuCard.post(new Runnable()
		{
			public void run()
			{
				hideMenuPanel(false);
			}
		});
		showToast(getString(R.string.db_replaced));
	}

	/**
	 * Opens a file chooser screen to select a database backup.
	 */
	private void launchRestorePicker()
	{
		try
		{
			final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			startActivityForResult(intent, 7);
		}
		catch (ActivityNotFoundException e)
		{
			showToast(getString(R.string.err_no_app_found));
		}
	}

	/** Opens a file save screen for the backup of the database */
	private void launchBackupCreate()
	{
		// The result arrives in onActivityResult with request code 8, which writes the database
		// into the created document.
		final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, "sticky_notes_backup"); // Suggested first filename
		startActivityForResult(intent, 8);
	}

	/**
	 * Selection mode ends right after the share intent has been started, whichever way the items
	 * were shared.
	 */
	private void shareSelected(boolean pShareText)
	{
		if(pShareText) shareText();
		else shareImages();
		exitSelectionMode();
	}

	/**
	 * Builds one plain text from the non-empty texts of the selected notes, plus the notes inside
	 * selected folders and their subfolders. Example: two texts "a" and "b" become "# a\n# b\n",
	 * while a single text is sent without marker or newline.
	 */
	private void shareText()
	{
		final List<String> noteTitles = new ArrayList<>();
		final List<Folder> folders = new ArrayList<>();
		// Filter selected items into lists
		for(final Note item : notesAdapter.selectedItems)
		{
			if(item instanceof Note2)
			{
				final Note2 n = (Note2)item;
				// Share only when title is not empty
				if(n.text!=null && !n.text.isEmpty()) noteTitles.add(n.text);
			}
			else folders.add((Folder) item);
		}
		// Add all notes in selected groups
		if(folders.size()>0) collectNoteTitles(folders, noteTitles);
		// Show message to select at least 1 note title
		if(noteTitles.size()==0)
		{
			showToast(getString(R.string.no_items_selected));
			return;
		}
		// Prepare text to share
		String noteTitlesString = "";
		if(noteTitles.size()>1)
		{
			final String noteMarker = "# ";
			do
			{
				noteTitlesString+= noteMarker + noteTitles.remove(0)+"\n"; // Take only the first entry of the list everytime that way the list will be empty in the end
			}
			while(noteTitles.size()>0);
		}
		else noteTitlesString= noteTitles.get(0);
		// Share the compiled titles as a simple string
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, noteTitlesString);
		intent.setType("text/plain");
		// Started without a chooser or request code, so nothing returns to onActivityResult.
		startActivity(intent);
	}

	/**
	 * Only notes whose views are currently laid out in the grid can be captured; folders and
	 * off-screen notes are skipped. Each capture is written to cache/notes/note<creationDate>.png.
	 */
	private void shareImages()
	{
		// Render every selected note view into a png file in the cache
		final List<String> filesToShare = new ArrayList<>();
		for (Note item : notesAdapter.selectedItems)
		{
			if(item instanceof Folder) continue;
			View scrapView = findItemView(item);
			if(scrapView!=null)
			{
				ImageView ivSelected = scrapView.findViewById(R.id.ivSelected);
				// The selection check mark is hidden so that it does not appear in the captured
				// image.
				ivSelected.setVisibility(View.GONE);
				scrapView.setDrawingCacheEnabled(true);
				Bitmap bitmap = scrapView.getDrawingCache();
				if(bitmap!=null)
				{
					try
					{
						final File cacheDir = new File(getCacheDir(), "notes");
						cacheDir.mkdirs(); // Creates both missing parent directories and the directory itself
						String notePath = "/note" + item.creationDate + ".png";
						filesToShare.add(cacheDir + notePath);
						FileOutputStream stream = new FileOutputStream(cacheDir + notePath);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.close();
						bitmap.recycle();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				scrapView.destroyDrawingCache();
			}
		}
		// Write out to send via intent
		ArrayList<Uri> shareUris = new ArrayList<>(); // Content uris of the images that should be shared
		for(String file : filesToShare)
		{
			// The authority string has to match the FileProvider declared for the app, otherwise
			// getUriForFile throws.
			if(file!=null) shareUris.add(FileProvider.getUriForFile(this, "com.obbelix.legacy.stickynotes.fileprovider", new File(file)));
		}
		// Intent to share an image
		if(shareUris.size()>0)
		{
			final Intent shareIntent = new Intent();
			// Grants the receiving app read access to the content URIs.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("image/png");
			if(shareUris.size()==1) // Share a single image
			{
				Uri imageUri = shareUris.get(0);
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
			else // More than one images
			{
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
			}
			// Request code 5 makes onActivityResult delete the png files once the chooser returns.
			// If no view could be captured, no chooser opens.
			startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.dialog_share_chooser)), 5);
		}
	}

	/**
	 * Works depth-first: for each folder, its note texts are added and then its subfolders are
	 * walked by a recursive call. Every level reads its children from the database through
	 * getChildren.
	 */
	private void collectNoteTitles(List<Folder> pFolders, List<String> pNoteTitles)
	{
		if(pFolders.size()==0) return; // Stop when no folders left
		for(Folder f : pFolders)
		{
			List<Folder> visibleFolders = new ArrayList<>();
			// For every selected group, get every note in that group
			for(Note item : getChildren(f))
			{
				if(item instanceof Note2)
				{
					final Note2 n = (Note2)item;
					// Share only when title is not empty
					if(n.text!=null && !n.text.isEmpty()) pNoteTitles.add(n.text);
				}
				else // Remember visible folders
					visibleFolders.add((Folder) item);
			}
			collectNoteTitles(visibleFolders, pNoteTitles);
		}
	}
	
	/**
	 * True as soon as one selected item is a note. showShareDialog uses a false result to skip the
	 * choice and share text only.
	 */
	private boolean hasNotesSelected()
	{
		for(Note item : notesAdapter.selectedItems)
		{
			if(item instanceof Note2) return true;
		}
		return false;
	}

	/**
	 * Checks whether the menu panel is opened, i.e. neither in its collapsed nor in its wider position.
	 * 
	 * @return True if the menu panel is opened, false otherwise
	 */
	private boolean isMenuPanelOpen() {
		final float menuTranslation = menuCard.getTranslationX();
		// Any other value counts as open, including 0 when the panel is fully open and the values
		// passed through during an animation.
		return (!(menuTranslation == (230 * density) || menuTranslation == (350 * density)));
	}

	/**
	 * Finds the view of the given item in the grid.
	 * 
	 * @param it The item which view is needed
	 * @return The view of the given item
	 */
	private View findItemView(Note it)
	{
		// Uses creationDate as the item id. The view holder is null when that position is not
		// currently laid out, and the returned view is then null too.
		int position = notesAdapter.indexOfId(it.creationDate);
		RecyclerView.ViewHolder v = recyclerView.findViewHolderForAdapterPosition(position);
		return (v == null ? null : v.itemView);
	}

	@Override
	public void onBackPressed() {
		// The checks run in a fixed order: leave a mode, then leave selection, then close the menu
		// panel, then pop a folder. Only at the root does the default back handling close the
		// activity.
		if (isFinishing()) {
			return;
		}
		if (currentMode != 0) { // Leave search, trash or reminder mode
			goBack();
		} else if (isSelectionMode() == true) {
			exitSelectionMode();
		} else if (isMenuPanelOpen()) { // Close the menu panel if shown first
			// A second press within 300 ms, while the panel is still sliding and so still counts
			// as open, falls through to the default back handling.
			if(backPressedOnce) super.onBackPressed();
			else {
				backPressedOnce = true;
				new Handler().postDelayed(() -> resetBackFlag(), 300);
				hideMenuPanel(false);
			}
		} else if (folderStack.size() > 1) {
			// The stack holds only the root when its size is 1, so this pops a real subfolder.
			goBack();
		} else {
			super.onBackPressed();
		}
	}

	private void resetBackFlag() 
	{
		backPressedOnce = false;
	}

	/**
	 * Returns null for out-of-range positions, such as the -1 default of a click broadcast without
	 * "pos".
	 */
	private Note getItemAt(int pPosition)
	{
		if(pPosition >=0 && pPosition < notesAdapter.getItems().size())
			return notesAdapter.getItems().get(pPosition);
		else return null;
	}

	/**
	 * Click listener of the buttons of the menu panel and the settings panel.
	 * 
	 * @param v The button the user clicked on
	 */
	private void onMenuClick(final View v)
	{
		// Each branch is matched by view identity; a view not listed here does nothing.
		if (v == gearButton) toggleSettingsPanel(); // Show or hide settings panel
		else if (v == menuToggleButton) toggleMenu();
		else if (v == searchButton) setMode(1); // Enable search mode
		else if (v == gridButton) cycleGridSize();
		else if (v == backupButton) launchBackupCreate();
		else if (v == restoreButton) launchRestorePicker();
		else if (v == newNoteButton) onNewNoteClick();
		else if (v == newFolderButton) { // Open folder creation dialog
			// A null folder means a new one is created, and a null list means no items are moved
			// into it.
			showFolderEditDialog(null, null); hideMenuPanel(false);
		}
		else if (v == cartButton) showStoreDialog();
		else if (v == aboutButton) showInfoDialog();
		else if (v == bgButton) showColorPicker();
		else if (v == trashButton) setMode(2);
		else if (v == sortButton) showSortDialog();
		else if (v == bellButton) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
			// Switches to reminder mode after all of the app's notifications have been cancelled
			// above.
			setMode(3);
		}
	}

	/** Switches to the next grid size: medium -> small -> large -> medium */
	private void cycleGridSize()
	{
		// Reads the saved size, applies the column count of the next size and saves that next
		// size. Example: saved 0 (medium) loads the max column count, stores 2 and shows the small
		// label. The next click, on 2, loads the min count and stores 1 (large), and 1 then goes
		// back to 0.
		switch(prefs.getInt("column_count", 0))
		{
		case 0:
			if(isLandscape()) columnCount = getResources().getInteger(R.integer.column_count_max_land);
			else columnCount = getResources().getInteger(R.integer.column_count_max);
			prefs.edit().putInt("column_count", 2).apply();
			gridSizeLabel.setText(R.string.note_size_small);
			break;
		case 1:
			if(isLandscape()) columnCount = getResources().getInteger(R.integer.column_count_normal_land);
			else columnCount = getResources().getInteger(R.integer.column_count_normal);
			prefs.edit().putInt("column_count", 0).apply();
			gridSizeLabel.setText(R.string.note_size_medium);
			break;
		case 2:
			if(isLandscape()) columnCount = getResources().getInteger(R.integer.column_count_min_land);
			else columnCount = getResources().getInteger(R.integer.column_count_min);
			prefs.edit().putInt("column_count", 1).apply();
			gridSizeLabel.setText(R.string.note_size_large);
			break;
		}
		// The new span count needs a new layout manager and item size. Shadows are re-evaluated
		// because the scroll range changes.
		updateLayout();
		updateShadowsDelayed(0);
	}

	private void createNotificationChannel() {
		// Channels exist only from Android O on. The "notif_channel_created" flag is saved only
		// here, so on older versions this check runs again at every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the notification channel
			final NotificationChannel channel = new NotificationChannel("reminders", "Reminders",
					NotificationManager.IMPORTANCE_HIGH);
			// Register the channel with the system
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			// Store in prefs that the channel was created
			prefs.edit().putBoolean("notif_channel_created", true).apply();
		}
	}

	/**
	* Opens the given folder unless it is already shown.
	*/
	public void openFolderFromList(final Folder v)
	{
		// Collapses the menu even when the folder is already shown and nothing else happens.
		hideMenuPanel(false);
		// Folder is already shown
		if (folderStack.size() > 0) if (folderStack.get(folderStack.size() - 1).creationDate == v.creationDate) return;
		// In search mode leave the search first
		if(currentMode == 1)
		{
			// In search mode the search pseudo folder is popped first. The push is delayed by 300
			// ms, the length of the fade that goBack starts.
			goBack();
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					pushFolder(v);
				}
			}, 300);
		}
		else
		{
			pushFolder(v);
		}
	}

	/**
	 * Slides the menu panel to the given position.
	 * 
	 * @param pWide Whether the panel slides to its wider position (search, trash, reminder and selection mode)
	 */
	public void hideMenuPanel(boolean pWide)
	{
		hideSettingsPanel(); // Hide opened settings when collapsing the menu
		// 230 dp is the collapsed position and 350 dp the wider one used by the modes and by
		// selection; isMenuPanelOpen treats both as closed.
		int distance = pWide ? 350 : 230;
		float menuTranslation = (distance * density);
		//Check if already hidden
		if(menuCard.getTranslationX()== menuTranslation) return;
		menuCard.animate().translationX(menuTranslation).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
		// Resets the toggle arrow that toggleMenu rotated to 180 when it opened the panel.
		menuToggleButton.animate().rotation(0).setDuration(300).start();
	}

	/**
	 * Loads the preferences, the screen density and the grid size.
	 */
	private void loadPreferences() 
	{
		//Get settings
	    prefs = getSharedPreferences("activity_pref", Context.MODE_PRIVATE);
        // density must be set before any dp value is turned into pixels. updateGridSize writes to
        // gridSizeLabel, so bindViews has to run before this method.
        density = getResources().getDisplayMetrics().density;
	    updateGridSize();
	}

	/** Open root folder */
	private void showRootFolder()
	{
		// Sets the trash and reminder counters, then opens a new root pseudo folder with id -1.
		// openFolderFromList returns early if a folder with that id is already on top.
		updateTrashCount();
		updateReminderCount();
		openFolderFromList(new TimedFolder("Root", -1L));
	}

	@Override
	protected void onResume()
	{
		// The trial toast check runs on every resume for as long as TrialHelper does not report
		// the app as unlocked.
		if(!TrialHelper.isUnlocked(prefs)) checkTrialReminder();
		// Coming back from the editor allows opening notes and creating new ones again.
		itemOpening = false;
		super.onResume();
	}

	/**
	 * Changes the color for the tint of default buttons across the app to the given color.
	 * 
	 * @param pTint The color for the UI elements
	 */
	private void applyTintColor(int pTint)
	{
		folderBackButton.setColorFilter(pTint);
		folderHomeButton.setColorFilter(pTint);
		folderLockButton.setColorFilter(pTint);
		folderEditButton.setColorFilter(pTint);
		borderTitle.setTextColor(pTint);
		findViewById(R.id.vUnderline).setBackgroundColor(pTint);
		findViewById(R.id.vUnderlineSearch).setBackgroundColor(pTint);
		findViewById(R.id.vUnderlineSelection).setBackgroundColor(pTint);
		searchIconButton.setColorFilter(pTint);
		searchBackButton.setColorFilter(pTint);
		searchField.setTextColor(pTint);
		// The search hint uses a translucent form of the tint, chosen by whether the tint is
		// white.
		searchField.setHintTextColor(Color.parseColor(pTint == Color.WHITE ? "#50ffffff" : "#50000000"));
		selectionBackButton.setColorFilter(pTint);
		shareButton.setColorFilter(pTint);
		moveToFolderButton.setColorFilter(pTint);
		selectionDeleteButton.setColorFilter(pTint);
		selectionSubtitle.setTextColor(pTint);
		selectionTitle.setTextColor(pTint);
	}

	/** Updates the actual color of the background color. */
	private void applyBackgroundColor(final int pBgIndex) 
	{
		// Status bar icons are switched between dark and light through the system UI visibility
		// flags of the decor view.
		final View v = getWindow().getDecorView();
		final int tint;
		// Example: index 2 is in darkColorIndices, so the status bar loses the light flag and the
		// controls turn white. Index 14 is not in the list, so the controls turn black.
		final boolean light = !darkColorIndices.contains(pBgIndex);
	    if(light)
	    {
			v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	        tint = Color.BLACK;
	    }
	    else
	    {
			v.setSystemUiVisibility(v.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	        tint = Color.WHITE;
	    }
	    applyTintColor(tint);
		// The colour resource is looked up by the name "c_pick_<index>", so the index has to have
		// a matching resource.
		int colorID = getResources().getIdentifier("c_pick_"+pBgIndex, "color", getPackageName());
		((ImageView)findViewById(R.id.ivPallete)).setColorFilter(ContextCompat.getColor(this, colorID));
		findViewById(R.id.rlMain).setBackgroundResource(colorID);
		findViewById(R.id.llContainer).setBackgroundResource(colorID);
	}

	/**
	 * Shows a grid of 16 background colors. Stores the color the user selects and applies it as the
	 * background color.
	 */
	private void showColorPicker() 
	{
		// Prepares the dialog
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_color_picker);
		final GridView gv = dialog.findViewById(R.id.gvColorPicker);
		final ImageView ivClose = dialog.findViewById(R.id.ivClose);
		// Get bg image index from preferences
		bgColorIndex = prefs.getInt("bg_color", 14);
		// Images of all backgrounds to show within the list view
		List<Map<String, String>> dataList = new ArrayList<>();
		// The saved index is read fresh before this loop. Entry i shows the drawable
		// "color_pick_<i>"; its check column holds R.drawable.ok for the saved index and 0
		// elsewhere, which SimpleAdapter turns into an image resource or no image.
		for (int i = 0; i < 16; i++) {
			Map<String, String> data = new HashMap<>();
			int resId = getResources().getIdentifier("color_pick_" + i, "drawable", getPackageName());
			data.put("bg", Integer.toString(resId));
			if (i == bgColorIndex) { // Check icon for the currently selected background color
				data.put("check", Integer.toString(R.drawable.ok));
			} else data.put("check", Integer.toString(0));
			// Add data to the list
			dataList.add(data);
		}
		// Add colors to the list
		String[] from = new String[]{"bg", "check"};
		int[] to = new int[]{R.id.ivBg, R.id.ivCheck};
		final SimpleAdapter adapter = new SimpleAdapter(ActivityLauncher.this, dataList, R.layout.color_picker_grid_item, from, to);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moves the check mark. The old index is cleared before the new one is set, so
				// picking the same colour again keeps its mark.
				dataList.get(bgColorIndex).put("check", Integer.toString(0));
				dataList.get(position).put("check", Integer.toString(R.drawable.ok));
				bgColorIndex = position;
				adapter.notifyDataSetChanged();
				// Save the selected position and apply it
				prefs.edit().putInt("bg_color", bgColorIndex).apply();
				// The colour is applied at once, and the dialog stays open until the close button
				// or an outside touch.
				applyBackgroundColor(bgColorIndex);
			}
		});
		
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/** Resizes the grid items and sets a new layout manager after the column count or folder depth changed. */
	public void updateGridLayout()
	{
		// Example: with 1480 px of available height and 3 columns, each item is 493 px.
		float itemSize = getColumnWidth(); // The width of all columns
		// In the root pseudo folder with a nested folder open, the bottom bar height is shared out to the items
		if (notesAdapter.folder.creationDate == -1 && hasNestedFolder())
		{
			// Adds the bar height back, so items fill the full height as if no folder bar were
			// shown.
			itemSize = (getAvailableHeight() + getBottomBarHeight()) / getColumnCount();
		}
		notesAdapter.setItemSize((int)itemSize);
		// The span count is fixed per GridLayoutManager, so a new one is set on every call.
		recyclerView.setLayoutManager(new GridLayoutManager(ActivityLauncher.this, getColumnCount(), GridLayoutManager.HORIZONTAL, false));
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	/**
	 * Returns the height of the folder bar.
	 */
	public float getBottomBarHeight() {
		// The same 60 dp is subtracted in getAvailableHeight when a nested folder is open.
		return 60 * density;
	}

	/** Whether there is at least one other folder than the root folder in the stack */
	public boolean hasNestedFolder(){
		// The pseudo folders of search, trash and reminders also count, since they are pushed onto
		// the stack.
		return (folderStack.size() > 1);
	}

	/** Show or hide the shadow overlaid over the grid view */
	public void setLeftShadowVisible(final boolean pVisible) {
		shadowLeft.setVisibility(pVisible ? View.VISIBLE : View.GONE);
	}

	public void setRightShadowVisible(final boolean pVisible) {
		shadowRight.setVisibility(pVisible ? View.VISIBLE : View.GONE);
	}

	public void setReorderEnabled(final boolean pEnabled)
	{
		// Dragging items into a new order is meant for manual order (sort type 0); setSortType and
		// openFolder turn it off for the other sort types.
		notesAdapter.dragCallback.setReorderEnabled(pEnabled);
	}

	/**
	 * Notes are replaced by the instance from the broadcast, so the grid shows the edited content.
	 * Folders keep their object and are only redrawn. Items that are not in the shown list are
	 * ignored.
	 */
	private void refreshItem(Note item)
	{
		int position = notesAdapter.indexOfId(item.creationDate);
		if(position != -1)
		{
			if(item instanceof Note2) notesAdapter.replaceItem(position, item);
			else notesAdapter.notifyItemChanged(position);
		}
	}

	/**
	 * Handles the local broadcasts sent by the adapter, the widgets and the note editor.
	 * @see NoteAdapter
	 */
	private void handleBroadcast(Intent intent)
	{
		if(intent.getAction().equals("action_refresh_item"))
		{
			Long.parseLong(intent.getStringExtra("fid"));
			intent.getStringExtra("extra_item_id");
		}
		else if(intent.getAction().equals("action_reorder_item"))
		{
			intent.getLongExtra("fid", -2);
		}
		else if(intent.getAction().equals("action_toggle_lock"))
		{
			intent.getLongExtra("fid", -2);
		}
		else if(intent.getAction().equals("action_move_to_new_folder"))
		{
			intent.getStringExtra("fid");
		}
		else if(intent.getAction().equals("action_insert_item_from_cloud"))
		{
			Long.parseLong(intent.getStringExtra("fid"));
		}
		else if(intent.getAction().equals("itemlongclick"))
		{
			// With manual order, a long click does not start selection here; selection then starts
			// only through the "startselectionmode" broadcast.
			if(getSortType() != 0) // Not manual sorting
			{
				// Show selection bar and already select the long clicked item
				int position = intent.getIntExtra("pos", -1);
				// A missing position (-1) is ignored by startSelection.
				startSelection(position);
			}
		}
		else if(intent.getAction().equals("itemclick"))
		{
			int position = intent.getIntExtra("pos", -1);
			// While the move dialog is open, clicks go to its folder grid as a single choice, and
			// items of the main grid are never opened or selected.
			if(folderPickerAdapter != null)
			{
				selectInPicker(position);
				return;
			}
			else if(position >= 0 && position < notesAdapter.getItems().size())
			{
				// In selection mode a click toggles the item and updates the "selected | n" title
				// instead of opening the item.
				if(notesAdapter.selectionMode) // Add to selected items and redraw view
				{
					toggleSelection(position);
					String selectionText = getString(R.string.items_selected)+" | "+notesAdapter.selectedItems.size();
					selectionTitle.setText(selectionText);
					return; // Finish code execution here
				}
				Note note = getItemAt(position);
				// Items with a password need it entered before they open; items without one open
				// straight away.
				if(note.password == null) openItem(note);
				else // Locked
				{
					askPassword(note);
				}
			}
		}
		else if(intent.getAction().equals("startselectionmode"))
		{
			int position = intent.getIntExtra("pos", 0);
			startSelection(position);
		}
		else if(intent.getAction().equals("reorderoccured"))
		{
			// Persists the new order of the dragged item, as reported by the adapter after a drag.
			NotesDatabaseHelper.getInstance(this).updateOrder(intent.getParcelableExtra("item"));
		}
		else if(intent.getAction().equals("itemmovedtofolder")) {
			Note n = intent.getParcelableExtra("item");
			Folder f = intent.getParcelableExtra("folder");
			// A drop onto a folder moves just that one item, through the same path as a move of
			// several items.
			moveItemsToFolder(Collections.singletonList(n), f);
		}
		else if(intent.getAction().equals("item_inserted_from_widget")) {
			Note n = intent.getParcelableExtra("item");
			// A note created from a widget is shown only if it belongs to the folder on screen.
			// Otherwise it appears the next time its folder is loaded.
			if(notesAdapter.folder.creationDate == n.folderId) insertItem(n);
		}
		else if(intent.getAction().equals("item_updated_from_widget")) {
			refreshItem(intent.getParcelableExtra("item"));
		}
		else if(intent.getAction().equals("action_purchase_made"))
		{
			// The store dialog is shown through infoDialog, so a finished purchase closes it
			// before the app is unlocked.
			if(infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
			TrialHelper.unlock(prefs);
		}
		else if(intent.getAction().equals("reminder_set"))
		{
			final Note2 note = intent.getParcelableExtra("note");
			// A reminder time of 0 means the reminder was removed. Any other time schedules an
			// alarm, which scheduleAlarm drops if the time has already passed.
			if(note.reminderTime == 0) cancelReminder(note);
			else scheduleReminder(note);

			// In reminder mode the list is re-sorted, latest reminder first, and redrawn.
			if(currentMode == 3)
			{
				sortByReminder(currentItems); // Sort the reminders
				refreshAll();
			}
			updateReminderCount();
		}
		else if(intent.getAction().equals("note_moved_to_trash"))
		{
			final long noteId = intent.getLongExtra("m2t_id", 0);
			// Ids of 0 or less, including the default for a missing extra, are ignored.
			if(noteId > 0)
				trashNoteById(noteId);
		}
		else if(intent.getAction().equals("note_updated"))
		{
			Note2 note = intent.getParcelableExtra("note");
			// A new note from the editor joins the folder on screen at position 0. An edited note
			// replaces its old copy in the grid.
			if(intent.getBooleanExtra("is_new", false)) {
				note.setFolder(notesAdapter.folder);
				insertItem(note);
				updateShadowsDelayed(100);
				// The folder's widget is refreshed because the folder's content has changed.
				if(notesAdapter.folder.widgetId != 0) updateWidget(notesAdapter.folder);
			} else {
				// Update changed note in the notes list
				refreshItem(note);
				if(note.widgetId != 0) updateWidget(note);
			}
		}
		else if(intent.getAction().equals("full_feature_toggle")) {
			boolean featureEnabled = intent.getBooleanExtra("enabled", false);
			// !featureEnabled => Sorting mode is reset to manual, reminders are cleared
			if(!featureEnabled) {
				// Turning the feature off resets sorting to manual order and removes every
				// reminder stored in the database.
				setSortType(0);
				clearReminders(NotesDatabaseHelper.getInstance(this).getReminderNotes());
			}
		}
	}

	/**
	 * Acts only when the note is in the list on screen: the note is removed from the grid, trashed
	 * in the database, its widget is refreshed and the trash counter is updated. The loop stops at
	 * the first match.
	 */
	private void trashNoteById(final long pId) {
		for(final Note n : notesAdapter.getItems()) {
			if(n.creationDate == pId) {
				removeItem(n);
				NotesDatabaseHelper.getInstance(this).trashNotes(Collections.singletonList(n));
				updateWidget(n);
				updateTrashCount();
				showToast("1 " + getString(R.string.n_items_moved_to_trash));
				break;
			}
		}
	}

	/**
	 * Looks for the folder with the given widget id. Only the subtree of the first folder in the list is searched.
	 */
	private Folder findFolderByWidgetId(List<Note> pItems, final long pWidgetId)
	{
		for(final Note f : pItems)
		{
			if(f instanceof Note2) continue;
			final Folder folder = (Folder) f;
			if(folder.widgetId == pWidgetId) return folder;
			return findFolderByWidgetId(getChildren(folder), pWidgetId);
		}
		return null;
	}

	/**
	 * Updates the home screen widget of the given note or folder.
	 */
	public void updateWidget(final Note pNote)
	{
		// Items without a widget have widgetId 0 and are skipped.
		if(pNote == null) return;
		if(pNote.widgetId == 0) return;
		RemoteViews views;
		Context context = getApplicationContext();
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		if(pNote instanceof Note2)
		{
			views = MyWidgetProvider.createRemoteViews(this, (Note2) pNote);
			widgetManager.updateAppWidget(pNote.widgetId, views);
			// Notes also notify the collection view R.id.lvLayout, so its data is loaded again.
			widgetManager.notifyAppWidgetViewDataChanged(pNote.widgetId, R.id.lvLayout);
		}
		else {
			views = MyWidgetProviderFolder.createRemoteViews(this, (Folder) pNote);
			widgetManager.updateAppWidget(pNote.widgetId, views);
		}
	}

	@Override
	protected void onDestroy()
	{
		// One call removes the receiver from every action it was registered for.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private void insertItem(Note n)
	{
		// Position 0 is the first column of the horizontal grid, and scrolling there makes the new
		// item visible. The empty view is hidden when this is the first item.
		notesAdapter.addItem(0, n);
		if(notesAdapter.getItemCount() == 1) emptyView.setVisibility(View.GONE);
		recyclerView.scrollToPosition(0);
	}

	/**
	 * Items that are not shown give index -1 and are ignored.
	 */
	public void removeItem(Note n)
	{
		final int position = notesAdapter.indexOfId(n.creationDate);
		if(position == -1) return;
		notesAdapter.removeItem(position);
		if(notesAdapter.getItemCount() == 0) emptyView.setVisibility(View.VISIBLE);
		// In folder view, the folder's widget is refreshed because its content has shrunk.
		if(currentMode == 0 && notesAdapter.folder.widgetId != 0) // Only in folder view
		{
			updateWidget(notesAdapter.folder);
		}
	}

	public void redrawItem(Note item)
	{
		int position = notesAdapter.indexOfId(item.creationDate);
		if(position < 0) return;
		notesAdapter.notifyItemChanged(position);
	}

	private NotificationManager getNotificationManager()
	{
		return (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * This is the click listener for the buttons of the folder bar, the search bar and the selection bar.
	 */
	private void onToolbarClick(final View v) {
		// The folder back button and the search back button both go through goBack, which also
		// leaves search mode.
		if(v == folderBackButton || v == searchBackButton) goBack();
		else if (v == folderHomeButton) loadRootFolder();
		else if (v == folderEditButton) showFolderEditDialog(notesAdapter.folder, null); // Open the folder edit dialog
		else if (v==folderLockButton) // Either unlock the folder or set password for the folder
		{
			// Locking and unlocking need the full version or an active trial; otherwise the
			// expired dialog is shown.
			if(!TrialHelper.isUnlocked(prefs) && !TrialHelper.isTrialActive(prefs))
			{
				showTrialExpiredDialog();
				return;
			}
			final Folder currentFolder = notesAdapter.folder;
			// The same button removes an existing password at once, without asking for it, or
			// opens the dialog to set a new one.
			if(currentFolder.hasPassword())
				unlockFolder(currentFolder);
			else
				showSetPasswordDialog(); // Choose password for the folder
		}
		else if(v == searchIconButton) // Hides keyboard
		{
			searchField.clearFocus();
			hideKeyboard(searchField);
			Resources r = getResources();
			showToast(notesAdapter.getItems().size()+" "+r.getString(R.string.items_found));
		}
		else if(v == selectionBackButton)
		{
			// In trash and reminder modes the selection bar is the mode's own bar, so its back
			// button leaves the mode.
			if(currentMode == 2 || currentMode == 3) goBack();
			else exitSelectionMode();
		}
		else if(v == shareButton) showShareDialog();
		else if(v == moveToFolderButton)
		{
			// In the trash, the move button restores the selection to the root folder instead of
			// offering a folder picker.
			if(currentMode == 2) moveSelectionToRoot();
			else showFolderPickerDialog();
		}
		else if(v == selectAllLayout) onSelectAllClick();
		else if(v == selectionDeleteButton)
		{
			// The delete button clears reminders in reminder mode, deletes permanently in the
			// trash and moves items to the trash everywhere else.
			if(currentMode == 3) showClearRemindersDialog();
			else if(currentMode == 2) showPermanentDeleteDialog();
			else trashSelection();
		}
	}

	private void hideKeyboard(View pView)
	{
		((InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pView.getWindowToken(), 0);
	}

	/**
	 * Lets the user clear every reminder in the list or only those whose time has passed.
	 */
	private void showClearRemindersDialog()
	{
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_clear_reminders);
		Button btnAll = dialog.findViewById(R.id.btnAll);
		Button btnPastDue = dialog.findViewById(R.id.btnPastDue);
		Button btnCancel = dialog.findViewById(R.id.btnCancel);
		btnAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				// Every item shown in reminder mode is a note with a reminder, so the whole list
				// is passed.
				clearReminders(notesAdapter.getItems());
				dialog.dismiss();
			}
		});
		btnPastDue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				clearReminders(getOverdueReminders());
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Collects the notes whose reminder time is before now; folders are skipped. Example: at now =
	 * 1000, a note with time 900 is added and one with time 1100 is not.
	 */
	private List<Note> getOverdueReminders()
	{
		final List<Note> oldReminders = new ArrayList<>();
		final long currentTime = System.currentTimeMillis();
		for(final Note n : notesAdapter.getItems()) {
			if(!(n instanceof Folder)) {
				if(((Note2) n).reminderTime < currentTime)
					oldReminders.add(n);
			}
		}
		return oldReminders;
	}

	/**
	 * Removes all reminders from the given notes and also updates the top bar counter. If no reminders were
	 * passed it reports it to the user. If the view is in reminders mode, the notes are removed from the
	 * view.
	 * 
	 * @param pReminderList The list of reminders the user selected
	 */
	private void clearReminders(List<Note> pReminderList)
	{
		// An empty list only reports "0 found", and only in reminder mode; nothing is changed.
		if(pReminderList.size() == 0)
		{
			if(currentMode == 3)
			{
				Resources r = getResources();
				showToast("0 "+r.getString(R.string.items_found));
			}
			return;
		}
		// Counted before the lists are changed below.
		final int clearedCount = pReminderList.size();
		for(Note n : pReminderList)
		{
			// Delete every reminder
			((Note2)n).reminderTime = 0;
			// Cancel from notification bar, and the pending alarm too
			getNotificationManager().cancel((int) n.creationDate);
			// The alarm is found by the same request code that scheduleAlarm used, the int form of
			// creationDate.
			cancelAlarm(n);
			// Persists the cleared reminder time.
			NotesDatabaseHelper.getInstance(this).saveNote(n);
		}
		if(currentMode == 3)
		{
			currentItems.removeAll(pReminderList);
			notesAdapter.notifyDataSetChanged();
		}
		Resources r = getResources();
		showToast(clearedCount+" "+r.getString(R.string.n_reminders_cleared));
		updateReminderCount();
		// An empty reminder list leaves the mode through onBackPressed, which calls goBack.
		if(notesAdapter.getItems().size() == 0 && currentMode == 3)
		{
			onBackPressed();
		}
	}

	/**
	 * Replaces the widget's content with the wl_deleted layout; setFolderPassword uses this for
	 * the widgets of a folder that has just been locked.
	 */
	public void showWidgetDeleted(final int pWidgetId)
	{
		AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(pWidgetId,
				new RemoteViews(getApplicationContext().getPackageName(), R.layout.wl_deleted));
	}

	/**
	 * Permanently deletes the selected items in the Trash, or all of them when nothing is selected.
	 */
	private void deleteSelected() 
	{
		if(notesAdapter.getItems().size() == 0)
		{
			Resources r = getResources();
			showToast("0 "+r.getString(R.string.items_found));
			return;
		}
		// With nothing selected, every item in the trash is selected so that the delete covers
		// them all, as the dialog title announced.
		if(notesAdapter.selectedItems.size() == 0) selectAll();
		final List<Note> selected = notesAdapter.selectedItems;
		final int n = selected.size();
		for(Note i : selected)
		{
			removeItem(i);
		}
		// The database rows are deleted after the views have been removed, in one call for the
		// whole list.
		NotesDatabaseHelper.getInstance(this).deleteNotes(selected);

		showToast(n+" "+getString(R.string.n_items_deleted));
		updateTrashCount();
		// Cleared after the toast, which used the count taken beforehand.
		selected.clear();
		// An emptied trash leaves the mode; otherwise only the selection labels are reset.
		if(notesAdapter.getItems().size() == 0) onBackPressed();
		else clearSelection();
	}

	/**
	 * Resets the selection and the bar labels without redrawing the items.
	 */
	private void clearSelection()
	{
		notesAdapter.selectedItems.clear();
		String selectionText = getString(R.string.items_selected)+" | "+0;
		selectionTitle.setText(selectionText);
		selectionSubtitle.setText(R.string.tap_to_select_all);
	}

	/** Selects all items */
	private void selectAll()
	{
		// Replaces rather than adds, so items that are already selected are not added twice.
		notesAdapter.selectedItems.clear();
		notesAdapter.selectedItems.addAll(notesAdapter.getItems());
		notesAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the selection and redraws every item, leaving the bar labels to the caller.
	 */
	private void clearSelectionAndNotify()
	{
		notesAdapter.selectedItems.clear();
		notesAdapter.notifyDataSetChanged();
	}

	private void showToast(String pMessage) {
		Toast.makeText(this, pMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The flag is saved before ungroupNotes runs, so the fix runs at most once per install, even
	 * if it fails.
	 */
	private void runOneTimeFix()
	{
		// Check if fix was applied
		if(prefs.getBoolean("outerEditFixApplied", false)) return;

		// Set flag
		prefs.edit().putBoolean("outerEditFixApplied", true).apply();

		NotesDatabaseHelper.getInstance(this).ungroupNotes();
	}

	/** Toggles between selecting all items and none */
	private void onSelectAllClick()
	{
		// Outside selection mode, the select-all area only closes the selection bar.
		if(!notesAdapter.selectionMode)
		{
			exitSelectionMode();
			return;
		}
		if(notesAdapter.getItems().size() == 0)
		{
			showToast("0 "+getString(R.string.items_found));
			return;
		}
		// Selects everything when any item is unselected; when everything is already selected, it
		// clears the selection.
		if(notesAdapter.selectedItems.size() < notesAdapter.getItems().size())  {
			selectAll();
			selectionSubtitle.setText(R.string.tap_to_deselect_all);
		} else {
			clearSelectionAndNotify();
			selectionSubtitle.setText(R.string.tap_to_select_all);
		}
		String selectionText = getString(R.string.items_selected)+" | "+notesAdapter.selectedItems.size();
		selectionTitle.setText(selectionText);
	}

	/**
	 * Leaves the selection mode and hides the selection bar.
	 */
	private void exitSelectionMode()
	{
		// -1 means no item is preselected. updateToolbar shows the folder bar again unless the
		// root is shown.
		setSelectionMode(false, -1);
		selectionBar.setVisibility(View.GONE);
		hideMenu();
		updateToolbar(notesAdapter.folder);
	}

	private void moveSelectionToRoot()
	{
		if(notesAdapter.selectedItems.size() == 0)
		{
			showToast(getString(R.string.no_items_selected));
			return;
		}
		// Generate root folder and move to root
		Folder rootFolder = new Folder("Root", 0);
		// -1 is the root id. moveItemsToFolder turns it into a null parent and, in trash mode,
		// saves through reorderNotes.
		rootFolder.creationDate = -1;
		moveItemsToFolder(notesAdapter.selectedItems, rootFolder);
		updateTrashCount();
		// When the trash has been emptied, the root folder is loaded.
		if(notesAdapter.getItems().size() == 0) loadRootFolder();
	}

	public void updateEmptyView()
	{
		// The guards allow calls before the adapter or its list exists.
		if(notesAdapter == null) return;
		if(notesAdapter.getItems() == null) return;
		emptyView.setVisibility(notesAdapter.getItems().size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sort current item list after the user selected a sort type.
	 * 
	 * @param pNewSortType
	 *            The now selected sort type for this list
	 */
	private void setSortType(int pNewSortType)
	{
		/*
		0 = Manual order
		1 = Creation date: Newest first
		2 = Creation date: Oldest first
		3 = Modified date: Recently first
		4 = Modified date: Later modified first
		5 = Color
		6 = Holder
		 */
		if(pNewSortType == getSortType()) return;
		// Saved before sorting, so getSortType, which openFolder and sortList read, already
		// returns the new type.
		prefs.edit().putInt("sort_type", pNewSortType).apply();
		switch(pNewSortType)
		{
		case 0:
			// Sorts the adapter's list in place; refreshAll then redraws it.
			sortByOrder(notesAdapter.getItems());
			break;
		case 1:
			sortByDate(notesAdapter.getItems(), true);
			break;
		case 2:
			sortByDate(notesAdapter.getItems(), false);
			break;
		case 3:
			sortByModified(notesAdapter.getItems(), true);
			break;
		case 4:
			sortByModified(notesAdapter.getItems(), false);
			break;
		case 5:
			sortByColor(notesAdapter.getItems());
			break;
		case 6:
			sortByHolder(notesAdapter.getItems());
			break;
		}
		refreshAll();
		// Drag items only with manual order
		setReorderEnabled(pNewSortType == 0);
	}

	/**
	 * 0, manual order, is the default when nothing has been saved.
	 */
	public int getSortType()
	{
		return prefs.getInt("sort_type", 0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		// Close open dialogs after the rotation
		if(infoDialog != null && infoDialog.isShowing()) infoDialog.dismiss();
		if(activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
		// Column counts differ between portrait and landscape, so they are read again before the
		// layout is rebuilt.
		updateGridSize();
		updateLayout();
	}

	/**
	 * Adapts the grid column count according to what the user saved.
	 */
	private void updateGridSize() 
	{
		// Maps the saved size to a column count: 1 is large items (fewest columns), 2 is small
		// items (most columns) and 0 is medium. Each size has separate portrait and landscape
		// integer resources.
		switch(prefs.getInt("column_count", 0))
		{
		case 1:
			if(isLandscape()) columnCount = getResources().getInteger(R.integer.column_count_min_land);
			else columnCount = getResources().getInteger(R.integer.column_count_min);
			gridSizeLabel.setText(R.string.note_size_large);
			break;
		case 2:
			if(isLandscape()) columnCount = getResources().getInteger(R.integer.column_count_max_land);
			else columnCount = getResources().getInteger(R.integer.column_count_max);
			gridSizeLabel.setText(R.string.note_size_small);
			break;
		case 0:
			if(isLandscape()) columnCount = getResources().getInteger(R.integer.column_count_normal_land);
			else columnCount = getResources().getInteger(R.integer.column_count_normal);
			gridSizeLabel.setText(R.string.note_size_medium);
			break;
		}
	}

	private boolean isLandscape() 
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Binds the fields to the views of the layout */
	private void bindViews()
	{
		// Set up buttons and views of the gui in main activity
		menuToggleButton = findViewById(R.id.ibMenuToggle);
		aboutButton = findViewById(R.id.rlBtnAbout);
		searchButton = findViewById(R.id.rlBtnSearch);
		searchBar = findViewById(R.id.rlSearchBar);
		borderLayout = findViewById(R.id.rlBorder);
		searchField = findViewById(R.id.etSearch);
		searchIconButton = findViewById(R.id.ibSearch);
		shareButton = findViewById(R.id.ibShare);
		selectionBackButton = findViewById(R.id.ibSelectionBack);
		moveToFolderButton = findViewById(R.id.ibMoveToFolder);
		selectionDeleteButton = findViewById(R.id.ibSelectionDelete);
		gridButton = findViewById(R.id.rlGrid);
		trashButton = findViewById(R.id.rlBtnTrash);
		bellButton = findViewById(R.id.rlBtnBell);
		cartButton = findViewById(R.id.rlBtnCart);
		bgButton = findViewById(R.id.rlBtnBG);
		backupButton = findViewById(R.id.rlBtnBackup);
		restoreButton = findViewById(R.id.rlBtnRestore);
		sortButton = findViewById(R.id.rlSort);
		selectionBar = findViewById(R.id.rlSelection);
		selectionSubtitle = findViewById(R.id.tvSelectionSubTitle);
		selectionTitle = findViewById(R.id.tvSelectionTitle);
		gridSizeLabel = findViewById(R.id.tvBtnGrid);
		trashCountLabel = findViewById(R.id.tvBtnTrash);
		reminderCountLabel = findViewById(R.id.tvBtnBell);
		borderTitle = findViewById(R.id.tvBorderTitle);
		selectAllLayout = findViewById(R.id.llSelectAll);
		shadowLeft = findViewById(R.id.ivShadowLeft);
		shadowRight = findViewById(R.id.ivShadowRight);
		menuCard = findViewById(R.id.cvMenu);
		settingsCard1 = findViewById(R.id.cvSettings1);
		settingsCard2 = findViewById(R.id.cvSettings2);
		settingsCard3 = findViewById(R.id.cvSettings3);
		gearButton = findViewById(R.id.rlBtnGear);
		searchButton = findViewById(R.id.rlBtnSearch);
		newFolderButton = findViewById(R.id.rlBtnNewFolder);
		newNoteButton = findViewById(R.id.rlBtnNewNote);
		folderBackButton = findViewById(R.id.ibFolderBack);
		searchBackButton = findViewById(R.id.ibSearchBack);
		folderHomeButton = findViewById(R.id.ibFolderHome);
		folderEditButton = findViewById(R.id.ibFolderEdit);
		folderLockButton = findViewById(R.id.ibFolderLock);
		folderColorView = findViewById(R.id.vFolderColor);
		recyclerView = findViewById(R.id.recycler_view);
		emptyView = findViewById(R.id.ivEmptyGrid);
		gridContainer = findViewById(R.id.rlGridContainer);
	}

	/** Sets the click, scroll and text listeners of the views */
	private void setupListeners()
	{
		gearButton.setOnClickListener(menuClickListener);
		searchButton.setOnClickListener(menuClickListener);
		aboutButton.setOnClickListener(menuClickListener);
		trashButton.setOnClickListener(menuClickListener);
		bellButton.setOnClickListener(menuClickListener);
		sortButton.setOnClickListener(menuClickListener);
		gridButton.setOnClickListener(menuClickListener);
		bgButton.setOnClickListener(menuClickListener);
		cartButton.setOnClickListener(menuClickListener);
		menuToggleButton.setOnClickListener(menuClickListener);
		backupButton.setOnClickListener(menuClickListener);
		restoreButton.setOnClickListener(menuClickListener);
		newFolderButton.setOnClickListener(menuClickListener);
		newNoteButton.setOnClickListener(menuClickListener);
		folderBackButton.setOnClickListener(toolbarClickListener);
		folderHomeButton.setOnClickListener(toolbarClickListener);
		folderEditButton.setOnClickListener(toolbarClickListener);
		folderLockButton.setOnClickListener(toolbarClickListener);
		searchBackButton.setOnClickListener(toolbarClickListener);
		searchIconButton.setOnClickListener(toolbarClickListener);
		selectionBackButton.setOnClickListener(toolbarClickListener);
		shareButton.setOnClickListener(toolbarClickListener);
		moveToFolderButton.setOnClickListener(toolbarClickListener);
		selectionDeleteButton.setOnClickListener(toolbarClickListener);
		selectAllLayout.setOnClickListener(toolbarClickListener);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView pRecyclerView, int pNewState)
			{
				super.onScrollStateChanged(pRecyclerView, pNewState);
				// Collapse the menu when the user starts dragging the grid
				if(pNewState == RecyclerView.SCROLL_STATE_DRAGGING && !isSelectionMode() && currentMode != 3) hideMenuPanel(false);
			}

			@Override
			public void onScrolled(RecyclerView pRecyclerView, int pDx, int pDy)
			{
				super.onScrolled(pRecyclerView, pDx, pDy);
				// Only horizontal movement changes the shadows.
				if(pDx == 0) return;
				final int offset = pRecyclerView.computeHorizontalScrollOffset();
				// The left shadow shows while the grid is scrolled away from its start.
				if(offset > 0 && !leftShadowVisible) updateLeftShadow(true);
				else if(offset == 0 && leftShadowVisible) updateLeftShadow(false);
				final int extent = pRecyclerView.computeHorizontalScrollExtent();
				// The right shadow shows while more content lies past the right edge. Example:
				// with range 3000 and extent 1000, offset 1500 leaves 1500 > 1000, so it shows;
				// offset 2000 leaves exactly 1000, so it hides.
				if(scrollRange - offset > extent && !rightShadowVisible) updateRightShadow(true);
				else if(scrollRange - offset <= extent && rightShadowVisible) updateRightShadow(false);
			}
		});
		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable pEditable) {}

			@Override
			public void beforeTextChanged(CharSequence pText, int pStart, int pCount, int pAfter) {}

			@Override
			public void onTextChanged(CharSequence pText, int pStart, int pBefore, int pCount)
			{
				// The search is case-insensitive on the trimmed text, and null starts the walk at
				// the root.
				filterItems(pText.toString().trim().toLowerCase(Locale.ROOT), null);
			}
		});
		observeFocusChanges();
	}

	/**
	 * Shows the unlocked items whose title contains the query and removes the others, descending into folders.
	 * A null folder stands for the root folder.
	 */
	private void filterItems(String pQuery, Folder pFolder)
	{
		// Acts only in search mode. setMode clears the field before the mode is set, so that
		// change returns here at once.
		if(currentMode != 1) return;
		// Queries shorter than 2 characters do not search. An empty query clears the results,
		// while a 1-character query leaves them as they are.
		if(pQuery.length() < 2)
		{
			if(notesAdapter.getItems().size() > 0 && pQuery.length() == 0) clearSearchResults();
			return;
		}
		// A TimedFolder argument walks currentItems; any other folder, or null for the root, has
		// its children read from the database.
		for(Note item : pFolder instanceof TimedFolder ? currentItems : getChildren(pFolder))
		{
			// Locked folders are neither matched nor walked.
			if(item.hasPassword()) continue; // Locked items are not searched
			String title;
			if(item instanceof Note2) title = ((Note2) item).text.toLowerCase(Locale.ROOT);
			else
			{
				Folder folder = (Folder) item;
				title = folder.title.toLowerCase(Locale.ROOT);
				// Subfolders are searched before their own title is checked. Because every insert
				// goes to position 0, a matching folder ends up in front of the matching items
				// inside it.
				filterItems(pQuery, folder);
			}
			if(title.contains(pQuery))
			{
				// Items already shown are not inserted a second time; new matches go to position
				// 0.
				if(notesAdapter.indexOfId(item.creationDate) == -1) insertItem(item);
				continue;
			}
			// Items that do not match are removed; removeItem ignores those that are not shown.
			removeItem(item);
		}
	}

	private void clearSearchResults()
	{
		// The size is read before clearing, so the removal range covers every former item.
		int size = notesAdapter.getItems().size();
		notesAdapter.getItems().clear();
		notesAdapter.notifyItemRangeRemoved(0, size);
		updateEmptyView();
	}
	
	private void startSelection(int pPosition)
	{
		// Negative positions, the default of a long-click broadcast without "pos", are ignored.
		if(pPosition < 0) return;
		if(borderLayout.getVisibility() == View.VISIBLE) // Hide the folder bar
			borderLayout.setVisibility(View.GONE);
		setSelectionMode(true, pPosition);
		updateSelectionUi(-1);
		selectionBar.setVisibility(View.VISIBLE);
		// The menu slides to its wider position while the selection bar is shown.
		hideMenuPanel(true);
	}

	/**
	 * Sets up the selection bar for plain selection (-1), trash (2) or reminders (3): the icons,
	 * which buttons react and the title. The plain title starts at 1 because the long-clicked item
	 * is already selected.
	 */
	private void updateSelectionUi(int pMode)
	{
		int moveIcon;
		int deleteIcon = R.drawable.ic_trash;
		String itemsSelected;
		String subTitle = getString(R.string.tap_to_select_all);
		if(pMode == 2) // Trash
		{
			moveIcon = R.drawable.ico_folder_arrow_up;
			itemsSelected = getString(R.string.items_selected)+" | "+0;
		}
		else if(pMode == 3) // Reminders
		{
			moveIcon = R.drawable.ic_bell_slash;
			deleteIcon = R.drawable.ic_bell_slash;
			itemsSelected = getString(R.string.reminders);
			// Reads currentItems, so in reminder mode this must be called after the reminders have
			// been loaded.
			subTitle = currentItems.size()+" "+getString(R.string.items_found);
		} 
		else // Selection started by a long click
		{
			moveIcon = R.drawable.ico_move_to_folder;
			itemsSelected = getString(R.string.items_selected)+" | "+1;
		}
		// Share button only in plain selection mode
		shareButton.setVisibility((pMode == -1) ? View.VISIBLE : View.INVISIBLE);
		shareButton.setClickable(pMode == -1);
		moveToFolderButton.setImageResource(moveIcon);
		// Reminder mode hides the move button and keeps only the clearing action.
		moveToFolderButton.setVisibility(pMode != 3 ? View.VISIBLE : View.INVISIBLE);
		moveToFolderButton.setClickable(pMode != 3);
		selectionDeleteButton.setImageResource(deleteIcon);
		selectAllLayout.setClickable(pMode != 3);
		selectionTitle.setText(itemsSelected);
		selectionSubtitle.setText(subTitle);
	}

	private void setSelectionMode(boolean pSelectionMode, int pSelectedItemPosition)
	{
		// Before the first folder is opened there is no adapter, and nothing changes.
		if(notesAdapter == null) return;
		notesAdapter.setSelectionMode(pSelectionMode, pSelectedItemPosition);
	}

	/** Shows the bar of the given mode and opens the matching pseudo folder */
	private void updateToolbarForMode(final int pMode)
	{
		if(borderLayout.getVisibility() == View.VISIBLE) borderLayout.setVisibility(View.GONE);
		if(pMode == 1) //Search
		{
			searchBar.setVisibility(View.VISIBLE);
		}
		else if(pMode == 2 || pMode == 3) // Trash or reminders
		{
			selectionBar.setVisibility(View.VISIBLE);
		}
		// Cleared before trash or reminders replace the list; search keeps this empty list, which
		// filterItems fills.
		currentItems.clear();

		final Folder pseudoFolder;
		if(pMode == 2) // Load trash
		{
			pseudoFolder = new TimedFolder("Trash", -2L);
			currentItems = NotesDatabaseHelper.getInstance(this).getDeletedNotes();
		}
		else if(pMode == 3) // Load reminders
		{
			pseudoFolder = new TimedFolder("Reminders", -3L);
			currentItems = NotesDatabaseHelper.getInstance(this).getReminderNotes();
		}
		else pseudoFolder = new TimedFolder("Search", -4L);
		// The pseudo folder ids -2, -3 and -4 let goBack leave the mode by popping exactly one
		// level.
		folderStack.add(pseudoFolder);
		currentMode = pMode;
		// Sort the items like it's the root folder
		sortList(currentItems);
		// false keeps the list just loaded instead of reading the pseudo folder's children.
		openFolder(pseudoFolder, false);
	}

	/**
	 * Applies the saved sort type in place to any list, using the same comparators as setSortType;
	 * an unknown type leaves the order unchanged.
	 */
	private void sortList(List<Note> pItems)
	{
		switch(getSortType())
		{
			case 0:
				sortByOrder(pItems);
				break;
			case 1:
				sortByDate(pItems, true);
				break;
			case 2:
				sortByDate(pItems, false);
				break;
			case 3:
				sortByModified(pItems, true);
				break;
			case 4:
				sortByModified(pItems, false);
				break;
			case 5:
				sortByColor(pItems);
				break;
			case 6:
				sortByHolder(pItems);
				break;
		}
	}

	private void openItem(Note note)
	{
		if (note instanceof Note2) {
			// Stops a second editor from starting on a quick double tap; onResume clears the flag.
			if (itemOpening) return;
			itemOpening = true;
			// Search and reminder modes keep the menu in its wide position.
			if (currentMode != 1 && currentMode != 3)
				hideMenuPanel(false);
			final Intent myIntent = new Intent(this, ConfigActivity2.class);
			// The editor reports back through the "note_updated" broadcast.
			myIntent.putExtra("note", (Note2) note);
			startActivity(myIntent);
		} else // Folder
		{
			openFolderFromList((Folder) note);
		}
	}

	/** Pushes the folder on the stack and shows it.
	 * @param newFolder The folder which should be opened. */
	private void pushFolder(final Folder newFolder) {
		// Add folder to the current folder stack
		folderStack.add(newFolder);
		showCurrentFolder();
		// A pending widget folder is opened on top of the folder just pushed.
		if(widgetId!=0) openWidgetFolder();
	}

	/** Loads the folder at the top of the stack and updates the folder bar */
	private void showCurrentFolder()
	{
		final Folder folder = currentFolder();
		// true reloads the folder's children from the database.
		openFolder(folder, true);
		updateToolbar(folder);
	}

	/** Opens the folder of the widget the activity was started from */
	private void openWidgetFolder() {
		if(widgetId == 0) return;
		// Delayed by 300 ms so that the search runs after the current folder has loaded.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Looks in the items on screen first, then asks the database by widget id.
				Note folderFromWidget = findFolderByWidgetId(currentItems, widgetId);
				if(folderFromWidget == null) folderFromWidget = NotesDatabaseHelper.getInstance(ActivityLauncher.this).getNoteByWidgetId(widgetId);
				if(folderFromWidget instanceof Folder) {
					// Cleared before opening, because pushFolder calls openWidgetFolder again
					// while the id is non-zero.
					widgetId = 0;
					openFolderFromList((Folder) folderFromWidget);
				}
			}
		}, 300);
	}

	/**
	 * Returns to the folder shown before the currently shown folder and leaves search, trash or reminder mode.
	 */
	private void goBack()
	{
		// Never pops the root, so a call at the root changes nothing.
		if (folderStack.size() == 1) return;
		final int mode = currentMode;
		if(mode == 1) // Search mode
		{
			hideKeyboard(searchField);
			hideMenu();
			searchBar.setVisibility(View.GONE);
		} 
		else if(mode == 2 || mode == 3) // Trash or reminders
		{
			hideMenu();
			// Re-enables the dragging that openFolder turned off for reminder mode.
			if(currentMode == 3) notesAdapter.dragCallback.setDragEnabled(true);
			selectionBar.setVisibility(View.GONE);
		}
		else hideMenuPanel(false);
		// Remove current folder from the current folder stack (= Go back to last shown folder)
		folderStack.remove(folderStack.size() - 1);
		// Reset current view mode
		currentMode = 0;
		// Reloads the children of the folder now on top, so changes made in search, trash or
		// reminder mode show up.
		showCurrentFolder();
	}

	private void openFolder(Folder currentFolder, boolean reloadItems)
	{
		// The item size and column count are read once and used for the new or reused adapter.
		final int columnWidth = getColumnWidth();
		final int columnCount = getColumnCount();
		if(reloadItems)
		{
			currentItems = getChildren(currentFolder);
			sortList(currentItems);
		}
		if(notesAdapter == null) // First time a folder is opened
		{
			// The first call builds the adapter, its horizontal grid and the drag callback, which
			// is also handed to the overscroll bounce decorator.
			notesAdapter = new NoteAdapter(this, currentFolder, columnWidth, currentMode);
			recyclerView.setHasFixedSize(false);
			recyclerView.setAdapter(notesAdapter);
			recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount, GridLayoutManager.HORIZONTAL, false));
			DragCallback callback = new DragCallback(notesAdapter, recyclerView, columnWidth);
			OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
			new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView, callback));
			notesAdapter.dragCallback = callback;
		} 
		else // Adapter exists - just swap current dataset
		{
			if(reloadItems)
			{
				// Loading another folder ends any selection made in the previous one.
				if(notesAdapter.selectionMode) notesAdapter.setSelectionMode(false, -1); // Disable selection mode
			}
			notesAdapter.viewMode = currentMode;
			notesAdapter.folder = currentFolder;
			notesAdapter.setItemSize(columnWidth);
			notesAdapter.notifyDataSetChanged();
		}
		// Dragging to reorder stays allowed only for manual order.
		if(getSortType() != 0)
			setReorderEnabled(false);
		if(currentMode == 3) notesAdapter.dragCallback.setDragEnabled(false);
		updateEmptyView();
		// The trash is always in selection mode, starting with nothing selected.
		if(currentMode == 2) notesAdapter.setSelectionMode(true, -1);
		// Fades the grid in; the shadows are recomputed when the fade ends.
		animateGridIn();
	}

	/** Update shadows but after a little delay only (more or less an "onLayoutComplete" instant) */
	public void updateShadowsDelayed(final long pDelay)
	{
		// Runs on the recycler view's message queue after pDelay ms, once the new items have a
		// layout. It also caches the scroll range that the scroll listener uses.
		recyclerView.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				scrollRange = recyclerView.computeHorizontalScrollRange();
				updateLeftShadow(recyclerView.computeHorizontalScrollOffset() > 0);
				// The right shadow shows when the content is wider than the visible part; the left
				// one shows when the grid is not at its start.
				updateRightShadow(recyclerView.computeHorizontalScrollRange() > recyclerView.computeHorizontalScrollExtent());
			}
		}, pDelay);
	}

	/** Whenever the window focus changes, the shadows are stored or restored */
	public void observeFocusChanges()
	{
		ViewTreeObserver vto = shadowRight.getViewTreeObserver();
		vto.addOnWindowFocusChangeListener(hasFocus -> updateShadows(hasFocus));
	}

	/** Restores the shadows when the window gains focus, stores and hides them when it loses focus */
	private void updateShadows(final boolean pHasFocus)
	{
		if(pHasFocus)
		{
			setRightShadowVisible(prefs.getBoolean("shadow_right_visible", false));
			setLeftShadowVisible(prefs.getBoolean("shadow_left_visible", false));
		}
		else
		{
			// On focus loss, for example while a dialog is up, the shadows' visibility is saved to
			// preferences and they are hidden. The saved state comes back when focus returns.
			prefs.edit().putBoolean("shadow_left_visible", shadowLeft.getVisibility() == View.VISIBLE).putBoolean("shadow_right_visible", shadowRight.getVisibility() == View.VISIBLE).apply();
			setRightShadowVisible(false);
			setLeftShadowVisible(false);
		}
	}

	/** Shows or hides the left scroll indicator */
	private void updateLeftShadow(final boolean pVisible)
	{
		// Save if shadow appears left
		leftShadowVisible = pVisible;
		setLeftShadowVisible(pVisible);
	}

	/** Shows or hides the right scroll indicator */
	private void updateRightShadow(final boolean pVisible)
	{
		rightShadowVisible = pVisible;
		setRightShadowVisible(pVisible);
	}
	
	/**
	 * Moves the given notes into the given folder.
	 * @param pTargetFolder The folder into which all given items should go
	 */
	private void moveItemsToFolder(final List<Note> pNotesToMove, final Folder pTargetFolder)
	{
		if(pNotesToMove.size() == 0)
		{
			showToast(getString(R.string.no_items_selected));
			return;
		}
		// Retrieve the folder we are currently in
		final Folder sourceFolder = currentFolder();
		// Update the note count of the target folder if it is shown
		int targetPosition = notesAdapter.indexOfId(pTargetFolder.creationDate);
		// The target folder's note count is raised only when the folder is in the current list, so
		// its tile shows the new count without a reload.
		if(targetPosition > -1 && targetPosition < currentItems.size()) // Target is part of the folder
		{
			Note n = currentItems.get(targetPosition);
			if(n instanceof Folder)
			{
				((Folder)n).noteCount += pNotesToMove.size();
				redrawItem(n);
			}
		}
		// Set folder ID in note to the correct folder (target folder) and remove item from the visible list
		for(Note n : pNotesToMove)
		{
			removeItem(n); // Remove from list
			// A target id of -1 stands for the root, which is stored as having no parent.
			n.setFolder(pTargetFolder.creationDate == -1 ? null : pTargetFolder); // Assign correct parent to selected items
		}
		// Outside the trash the new parent is saved; in the trash the items are written through
		// reorderNotes.
		if(currentMode != 2)
			NotesDatabaseHelper.getInstance(this).moveNotesToFolder(pNotesToMove);
		else
			NotesDatabaseHelper.getInstance(this).reorderNotes(pNotesToMove);
		showToast(pNotesToMove.size()+" "+getString(R.string.n_items_moved_to_x)+" "+pTargetFolder.title);
		// Update widgets of both folders
		updateWidget(pTargetFolder);
		// Both the source folder's widget and the target folder's widget have changed content.
		updateWidget(sourceFolder);
		// Exit selection mode or clear the selection when in trash
		if(currentMode != 2) exitSelectionMode();
		else if(isSelectionMode())
		{
			// The trash stays in selection mode, so only the selection is cleared.
			clearSelection();
		}
		updateShadowsDelayed(0);
	}

	private boolean isSelectionMode()
	{
		if(notesAdapter == null) return false;
		return notesAdapter.selectionMode;
	}

	public static void logMessage(String text)
	{
		// Writes to standard output, which Android routes to logcat.
		System.out.println(text);
	}

	/**
	 * Lets the user share the selected notes as text or as images.
	 */
	private void showShareDialog()
	{
		if(notesAdapter.selectedItems.size() == 0)
		{
			showToast(getString(R.string.no_items_selected));
			return;
		}
		// Skip dialog if there are only groups to select
		if(!hasNotesSelected())
		{
			// With only folders selected there is no image to share, so the note texts inside them
			// are shared right away.
			shareSelected(true);
			return;
		}
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_share);
		final Button btnShareText = dialog.findViewById(R.id.ibText);
		final Button btnShareImage = dialog.findViewById(R.id.ibDrawing);
		final ImageView ivCancel = dialog.findViewById(R.id.ivCancel);
		btnShareText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				shareSelected(true);
				dialog.dismiss();
			}
		});
		btnShareImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				shareSelected(false);
				dialog.dismiss();
			}
		});
		ivCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				dialog.dismiss();
			}
		});

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Shows the info dialog.
	 */
	private void showInfoDialog()
	{
		// Remove the fragment of a previous dialog
		final FragmentInfo f = (FragmentInfo) getFragmentManager().findFragmentById(R.id.frInfo);
		// A fragment left under R.id.frInfo by an earlier dialog is removed, and the removal is
		// executed at once, before the dialog layout is set again.
		if(f!=null) {
			getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
		
		// Held in infoDialog so that a rotation or a finished purchase can dismiss it.
		infoDialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		infoDialog.setContentView(R.layout.dialog_info);

		final ImageButton ibClose = infoDialog.findViewById(R.id.btnClose);
		ibClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				infoDialog.dismiss();
			}
		});

		infoDialog.setCancelable(true);
		infoDialog.setCanceledOnTouchOutside(true);
		infoDialog.show();
	}

	private void showStoreDialog() 
	{
		// Same clean-up as in showInfoDialog, for R.id.frStore. The store also uses infoDialog, so
		// the purchase broadcast closes it.
		final Fragment f = getFragmentManager().findFragmentById(R.id.frStore);
		if(f != null) {
			getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}

		infoDialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		infoDialog.setContentView(R.layout.dialog_store);

		final ImageButton ibClose = infoDialog.findViewById(R.id.btnClose);
		ibClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				infoDialog.dismiss();
			}
		});

		infoDialog.setCancelable(true);
		infoDialog.setCanceledOnTouchOutside(true);
		infoDialog.show();
	}

	/**
	 * Cancels the notifications of all notes in the current list whose reminder lies in the future.
	 */
	private void cancelFutureAlarms()
	{
		// Covers only the items in currentItems whose reminder time is after now; the notification
		// id is the int form of creationDate.
		final long currentTimestamp = System.currentTimeMillis();
		for(Note n : currentItems)
		{
			if(n instanceof Note2)
				if(((Note2)n).reminderTime > currentTimestamp) getNotificationManager().cancel((int) n.creationDate);
		}
	}

	/** Schedules the alarms of all reminders in the database that lie in the future */
	private void rescheduleAlarms()
	{
		// Reads every reminder note from the database, not only the ones shown, and skips times
		// that have already passed.
		long currentTime = System.currentTimeMillis();
		List<Note> items = NotesDatabaseHelper.getInstance(this).getReminderNotes();
		for(Note item : items)
		{
			if(item instanceof Note2) {
				final Note2 n2 = (Note2) item;
				if (n2.reminderTime > currentTime) scheduleAlarm(n2);
			}
		}
	}
	
	// Schedule notification to be shown at the future date/time
	private void scheduleReminder(final Note2 pNote)
	{
		// Check for permission
		final List<String> permissions = new ArrayList<>();
		// From API 31 the exact-alarm permission is checked, and from API 33 the notification
		// permission as well.
		if (Build.VERSION.SDK_INT >= 31) { // Build.VERSION_CODES.S
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
			}
			if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
		if (!permissions.isEmpty()) {
			// Ask for the missing permissions
			String[] permissionsArray = new String[permissions.size()];
			for (int idx = 0; idx < permissionsArray.length; idx++) {
				permissionsArray[idx] = permissions.get(idx);
			}
			// The request is asynchronous, and the scheduling below does not wait for the answer.
			requestPermissions(permissionsArray, SCHEDULE_EXACT_ALARM);
		}
		// Schedule the alarm normally
		scheduleAlarm(pNote);
	}

	private void cancelReminder(final Note2 pNote)
	{
		// If we are in the reminder list, remove item from displayed list
		if(currentMode == 3)
		{
			// In reminder mode the note leaves the list on screen; in other modes the list is
			// unchanged.
			for(Note f : currentItems)
			{
				if(f instanceof Folder) continue;
				if(f.creationDate == pNote.creationDate)
				{
					removeItem(pNote);
					break;
				}
			}
		}
		getNotificationManager().cancel((int)(pNote.creationDate)); // Cancel the posted notification
		cancelAlarm(pNote);
	}

	/** Cancels the pending alarm of the note; a PendingIntent matches without its extras */
	private void cancelAlarm(final Note pNote)
	{
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this,
				(int) pNote.creationDate, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
	}

	private void scheduleAlarm(final Note2 pNote)
	{
		// Check if alarm is later than current time
		if(pNote.reminderTime <= System.currentTimeMillis()) return; // Dismiss set time if passed
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Without the exact-alarm right on API 31 and above, the reminder is not scheduled and the
		// user sees a toast.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
		{
			showToast("Schedule alarm permission missing");
			return;
		}
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("note", pNote);
		// FLAG_UPDATE_CURRENT: a pending intent left from an earlier reminder of the note takes this note
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, (int) pNote.creationDate, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at the wall-clock time even while the device sleeps. The request code
		// is the int form of creationDate, the same code cancelAlarm uses.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, pNote.reminderTime, alarmIntent);
	}

	/**
	 * Moves the folder to the trash and goes back to the parent folder.
	 */
	private void trashFolder(final Folder pFolder)
	{
		// Trashes the folder itself; goBack then leaves it, since it is the folder that was on
		// screen when its edit dialog opened.
		NotesDatabaseHelper.getInstance(this).trashNotes(Collections.singletonList(pFolder));
		updateTrashCount();
		showToast("1 "+getString(R.string.n_items_moved_to_trash));

		goBack();
	}

	/**
	 * Adds all unlocked folders below the given items to the return list, except the ignored ones and the
	 * current folder.
	 */
	private void collectVisibleChildren(List<Note> pReturnList, List<Long> pIgnoreList, List<Note> pFolders)
	{
		// Walks the folder tree through the database. A folder skipped because it is selected or
		// locked is not walked, so its subfolders are never offered either; this keeps a selected
		// folder out of its own subtree.
		for(Note f : pFolders)
		{
			if(f instanceof Note2) continue; // Only folders are targets
			if(pIgnoreList.contains(f.creationDate)) continue; // Folder should not be moved it itself and all other folders that are part of the selection
			if(f.hasPassword()) continue; // Folder should not be moved if it is locked
			// Moving items into the folder they are already in is not offered.
			if(currentFolder().creationDate == f.creationDate) { // Skip the current folder but keep its sub folders
				collectVisibleChildren(pReturnList, pIgnoreList, NotesDatabaseHelper.getInstance(this).getNotesInFolder((Folder)f));
				continue;
			}
			pReturnList.add(f);
			collectVisibleChildren(pReturnList, pIgnoreList, NotesDatabaseHelper.getInstance(this).getNotesInFolder((Folder)f));
		}
	}

	/** Forms the list of folders the selected items can be moved to
	 * @return A list of folders to move (currently selected ones excluded) */
	private List<Note> buildMoveList()
	{
		final List<Note> list = new ArrayList<>();
		final List<Note> selectedItems = notesAdapter.selectedItems;
		if(selectedItems.size() == 0) return list;
		// The first selected item's parent stands for the whole selection. folderStack.get(0) is
		// the root pseudo folder, and its count is set so its tile shows a number.
		if(selectedItems.get(0).folderId != -1){ // Items are not in the root folder: offer the root folder
			Folder virtualRoot = folderStack.get(0);
			virtualRoot.noteCount = NotesDatabaseHelper.getInstance(this).countNotesInFolder(-1); // Show count for the item
			list.add(virtualRoot);
		}
		// List with ids of all folders to ignore in the move list
		final List<Long> ignoreList = new ArrayList<>();
		for(Note note : selectedItems)
		{
			ignoreList.add(note.creationDate);
		}
		// The walk starts at the root's children, so every reachable unlocked folder is listed.
		collectVisibleChildren(list, ignoreList, NotesDatabaseHelper.getInstance(this).getNotesInFolder(null));
		return list;
	}

	/**
	 * Shows the folders that can be selected as move target for the selected items. If there are no
	 * folders, the folder creation dialog is shown instead.
	 */
	private void showFolderPickerDialog()
	{
		if(notesAdapter.selectedItems.size() == 0)
		{
			showToast(getString(R.string.no_items_selected));
			return;
		}
		// Stored in activeDialog so that a rotation dismisses it.
		activeDialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		activeDialog.setContentView(R.layout.dialog_folder_picker);
		final ImageView ivClose = activeDialog.findViewById(R.id.ivClose);
		final Button btnMove = activeDialog.findViewById(R.id.btnMove);
		final Button btnCreateNew = activeDialog.findViewById(R.id.btnCreateNew);

		final MyRecyclerView rvFolders = activeDialog.findViewById(R.id.rvFolders);
		final Folder folder = new Folder("Folders", 0);

		folder.setNotes(buildMoveList());
		// When the Folder built from the move list reports 0 notes, no target exists. The
		// create-folder dialog then opens with the selection, so the new folder receives the
		// items.
		if(folder.noteCount == 0) // Open create folder dialog if there are no folders to move notes into
		{
			folderPickerAdapter = null;
			activeDialog.dismiss();
			showFolderEditDialog(null, notesAdapter.selectedItems);
			return;
		}

		setupFolderPicker(rvFolders, folder);
		
		ivClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				activeDialog.dismiss();
			}
		});
		
		btnMove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				// The main selection stays unchanged when no target was chosen, and the dialog
				// closes either way.
				if(folderPickerAdapter.selectedItems.size() < 1)
				{
					showToast(getString(R.string.dialog_folder_move_nothing_selected));
				}
				else moveItemsToFolder(notesAdapter.selectedItems, (Folder) folderPickerAdapter.selectedItems.get(0));
				activeDialog.dismiss();
			}
		});
		
		btnCreateNew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				activeDialog.dismiss();
				showFolderEditDialog(null, notesAdapter.selectedItems);
			}
		});
		
		// Both listeners null folderPickerAdapter, so clicks go to the main grid again once the
		// dialog is gone.
		activeDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface arg0)
			{
				folderPickerAdapter = null;
			}
		});
		
		activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface arg0)
			{
				folderPickerAdapter = null;
			}
		});
		
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}

	private void setupFolderPicker(MyRecyclerView pRecyclerView, final Folder pFolder)
	{
		pRecyclerView.setHorizontalFadingEdgeEnabled(true);
		pRecyclerView.setFadingEdgeLength(40);
		pRecyclerView.smoothScrollEnabled = false;

		int columnWidth, columnCount;
		// Portrait shows two rows of 150 dp items, landscape one row of 130 dp items.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			columnWidth = (int)(150 * density);
			columnCount = 2;
		}
		else {
			columnWidth = (int)(130 * density);
			columnCount = 1;
		}
		// View mode 4 is passed only for this picker grid.
		folderPickerAdapter = new NoteAdapter(this, pFolder, columnWidth, 4);
		pRecyclerView.setHasFixedSize(false);
		pRecyclerView.setAdapter(folderPickerAdapter);
		pRecyclerView.setLayoutManager(new GridLayoutManager(this, columnCount, GridLayoutManager.HORIZONTAL, false));
		DragCallback callback = new DragCallback(folderPickerAdapter, pRecyclerView, columnWidth);
		OverScrollDecoratorHelper.setUpOverScroll(pRecyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
		new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(pRecyclerView, callback));
		folderPickerAdapter.dragCallback = callback;
		// Items in the picker cannot be dragged.
		callback.setDragEnabled(false);
	}

	/** Single selection of the target folder in the folder picker */
	private void selectInPicker(final int pPosition)
	{
		final NoteAdapter adapter = folderPickerAdapter;
		if(adapter == null) return;
		Note clickedItem = adapter.getItems().get(pPosition);
		int previousPosition;
		if(adapter.selectedItems.size() > 0)
		{
			Note previous = adapter.selectedItems.get(0);
			previousPosition = adapter.indexOfId(previous.creationDate);
		}
		else previousPosition = -1;
		// Clicking the folder that is already selected keeps it selected.
		if(previousPosition == pPosition) return;
		adapter.selectedItems.clear();
		adapter.selectedItems.add(clickedItem);
		// Only the two items whose state changed are redrawn.
		if(previousPosition > -1) adapter.notifyItemChanged(previousPosition);
		adapter.notifyItemChanged(pPosition);
	}

	/** Dialog to create a new folder or to edit or delete an existing one.
	 * 
	 * @param pFolder The folder that should be updated. Null if folder should be created.
	 * 
	 * @param pItemsToMove List of items that should be moved into the created folder. Null if no items should be moved here. */
	private void showFolderEditDialog(final Folder pFolder, final List<Note> pItemsToMove)
	{
		// Creating, renaming and deleting folders need the full version or an active trial.
		if(!TrialHelper.isUnlocked(prefs) && !TrialHelper.isTrialActive(prefs))
		{
			showTrialExpiredDialog();
			return;
		}
		final List<ImageButton> buttons = new ArrayList<>();
		final List<ImageButton> selection = new ArrayList<>();
		activeDialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		// Landscape uses its own layout.
		activeDialog.setContentView(isLandscape() ? R.layout.dialog_folder_edit_land : R.layout.dialog_folder_edit);
		final Button btnOk = activeDialog.findViewById(R.id.btnOk);
		final ImageButton btnDelete = activeDialog.findViewById(R.id.btnDelete);
		final ImageView ivCancelEdit = activeDialog.findViewById(R.id.ivClose);
		final TextView tvTitle = activeDialog.findViewById(R.id.tvTitle);
		final EditText etName = activeDialog.findViewById(R.id.etName);
		if(pItemsToMove != null && pItemsToMove.size() > 0) 
		{
			final TextView tvWithSomething = activeDialog.findViewById(R.id.tvWith);
			// Shows how many items will move into the new folder.
			tvWithSomething.setText(String.format(getResources().getString(R.string.dialog_folder_edit_with), String.valueOf(pItemsToMove.size())));
			tvWithSomething.setVisibility(View.VISIBLE);
		}
		
		if(pFolder == null) // Creates a new folder if null was passed. Changes texts in layout to "create folder"
		{
			btnOk.setText(R.string.btn_create);
			tvTitle.setText(R.string.title_create_folder);
		}
		else
		{
			etName.setHint(pFolder.title);
		}
		
		final RelativeLayout rlColorParent = activeDialog.findViewById(R.id.rlColors);
		final int color;
		// New folders start with the saved default colour, and existing ones with their own.
		if(pFolder == null) color = getDefaultFolderColor();
		else color = pFolder.bgColor;

		int buttonColor;
		// Each colour button's tag holds its colour index as a number. The button equal to the
		// start colour is marked and stored in selection.
		for(int i = 0; i < rlColorParent.getChildCount(); i++)
		{
			final ImageButton btn = (ImageButton)rlColorParent.getChildAt(i);
			buttons.add(btn);
			buttonColor = Integer.parseInt(btn.getTag().toString());
			if(color == buttonColor)
			{
				selection.clear();
				selection.add(btn);
				btn.setImageResource(R.drawable.ic_circle_inset);
			}
			else btn.setImageResource(R.drawable.circle_gray);
			btn.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(final View v) {
		    		selectColorButton((ImageButton)v, buttons, selection);
			    }
			});
		}
		
		final InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				final String folderName = etName.getText().toString().trim();
				// The tag of the single button in selection is the colour saved for the folder.
				final int selectedColor = Integer.parseInt(selection.get(0).getTag().toString()); // Save the selected color to the note or when a new folder is created
				if(pFolder == null) {
					// Create a new folder
					createFolder(folderName, selectedColor, pItemsToMove);
				}
				else updateFolder(pFolder, selectedColor, folderName);
				activeDialog.dismiss();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				// Delete acts only on an existing folder; for a new one it just closes the dialog.
				if (pFolder != null) trashFolder(pFolder);
				activeDialog.dismiss(); 
			}
		});

		ivCancelEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) { activeDialog.dismiss();}
		});
		
		activeDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface arg0)
			{
				if(pFolder == null) // Keyboard pops only when creating a folder. Not when changing its name
				{
					etName.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
		
		activeDialog.setCanceledOnTouchOutside(false);
		activeDialog.show();
	}

	/** Applies a changed name or color to an existing folder. */
	private void updateFolder(final Folder pFolder, final int newColor, final String newName)
	{
		// Nothing changed
		if(pFolder.bgColor == newColor && (pFolder.title.equals(newName) || newName.isEmpty())) return;
		
		// Update folder item name if changed and store it
		if(!pFolder.title.equals(newName) && !newName.isEmpty())
		{
			// An empty name keeps the old title; when the title does change, the folder bar title
			// changes with it.
			pFolder.title = newName;
			borderTitle.setText(newName);
		}

		// Update the folder bar color if the color changed
		if(pFolder.bgColor != newColor)
		{
			pFolder.bgColor = newColor;
			applyFolderColor(newColor);
		}

		// One save stores both the name and the colour.
		NotesDatabaseHelper.getInstance(this).saveNote(pFolder);
		updateWidget(pFolder);
	}

	/** Applies the given folder color to the folder bar */
	private void applyFolderColor(final int pColorIndex) {
		// Colour resources are named "fcol_<index>". getIdentifier returns 0 for a missing name,
		// and that case falls back to fcol_0.
		int colorId = getResources().getIdentifier("fcol_"+pColorIndex, "color", getPackageName());
		if(colorId == 0) colorId = R.color.fcol_0;
		folderColorView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, colorId)));
	}
	
	/**
	 * Set tick to the correct button and remove tick from the others on the color picker dialog.
	 * 
	 * @param v The currently selected button for the color
	 * @param pColorButtons All created buttons for colors
	 * @param selection The current selection, will be filled with the given button
	 */
	private void selectColorButton(final ImageButton v, final List<ImageButton> pColorButtons, final List<ImageButton> selection)
	{
		for(final ImageButton btn : pColorButtons)
		{
			// Buttons are matched by tag, so exactly the pressed colour gets the inset circle.
			if(btn.getTag().equals(v.getTag()))
			{
				btn.setImageResource(R.drawable.ic_circle_inset);
				selection.clear();
				selection.add(btn);
			}
			else btn.setImageResource(R.drawable.circle_gray);
		}
	}

	/**
	 * Opens the editor for a new note in the current folder.
	 */
	private void onNewNoteClick()
	{
		if(!TrialHelper.isUnlocked(prefs) && !TrialHelper.isTrialActive(prefs))
		{
			showTrialExpiredDialog();
			return;
		}
		if(!itemOpening)
		{
			hideMenuPanel(false);
			itemOpening = true; // Prevent creating the note twice. One click is enough...
			Intent myIntent = new Intent(this, ConfigActivity2.class);
			// The editor gets a fresh note for the folder on screen together with is_new, so its
			// "note_updated" broadcast inserts the note here.
			myIntent.putExtra("note", new Note2(notesAdapter.folder, this));
			myIntent.putExtra("is_new", true);
			startActivity(myIntent);
		}
	}

	private void unlockFolder(final Folder pFolder)
	{
		showToast(getString(R.string.folder_unlocked));
		pFolder.password = null; // Set locked state to unlocked
		NotesDatabaseHelper.getInstance(this).updatePassword(pFolder); // Permanently remove the password
		folderLockButton.setImageResource(R.drawable.ico_lock_opened); // Update the lock icon of the folder
		// Refresh the widgets of the folder and its content
		final List<Note> updateWidgetList = new ArrayList<>();
		if(pFolder.widgetId != 0) updateWidgetList.add(pFolder);

		// Widgets inside the folder, down through unlocked subfolders, get their content back.
		collectWidgetItems(updateWidgetList, pFolder);
		for(Note n : updateWidgetList)
		{
			updateWidget(n);
		}
	}

	private void setFolderPassword(String pPassword)
	{
		// Locks the folder on top of the stack, which is the one shown in the folder bar.
		final Folder f = folderStack.get(folderStack.size() - 1);
		// An empty or null password changes nothing, even when both dialog fields matched.
		if(pPassword != null && !pPassword.isEmpty())
		{
			if(f != null)
			{
				showToast(getString(R.string.folder_locked));
				f.password = pPassword;
				NotesDatabaseHelper.getInstance(this).updatePassword(f); // Permanently save the password for the folder
				// Widgets of the folder and its content show the deleted layout
				final List<Note> updateWidgetList = new ArrayList<>();				
				if(f.widgetId != 0) updateWidgetList.add(f);

				collectWidgetItems(updateWidgetList, f);

				// The widgets of the folder and of its unlocked subtree switch to the deleted
				// layout.
				for(Note n : updateWidgetList) showWidgetDeleted(n.widgetId);

				folderLockButton.setImageResource(R.drawable.ico_lock_fill);
			}
		}
	}

	private void checkTrialReminder()
	{
		long currentTime = System.currentTimeMillis();
		// The stored time is when the last trial toast was shown. -1 means none yet, so the first
		// check shows a toast and saves the time.
		long trialStartTime = prefs.getLong("jusdff78sdfhsdiuf89", -1);
		// Show the remaining trial time as information if not already shown today
		if(trialStartTime == -1)
		{
			prefs.edit().putLong("jusdff78sdfhsdiuf89", currentTime).apply(); // Set time
			showToast(TrialHelper.getTrialDaysLeft(prefs)+" days trial left");
			return;
		}
		// Counts whole hours, rounded down: 23 h 59 min counts as 23, so no toast is shown. After
		// 30 h a toast is shown and now is saved as the new time.
		long hoursDifference = TimeUnit.HOURS.convert(currentTime - trialStartTime, TimeUnit.MILLISECONDS);
		// If the 24 hours haven't passed yet since a message was last shown, finish. Otherwise set the new time when a message will be shown.
		if(hoursDifference < 24) return;
		int daysLeft = TrialHelper.getTrialDaysLeft(prefs);
		if(daysLeft > 0) showToast(daysLeft+" days trial left");
		else showToast("Trial has expired");
		prefs.edit().putLong("jusdff78sdfhsdiuf89", currentTime).apply(); // Set time
	}

	/** Collects the items of the folder that have a widget, descending into unlocked folders */
	private void collectWidgetItems(final List<Note> pUpdateWidgetList, final Folder pFolder)
	{
		// Folders with a widget are added even when locked, but a locked folder's contents are not
		// walked.
		final List<Note> folderContent = getChildren(pFolder);
		for(Note f : folderContent)
		{
			if(f.widgetId != 0) pUpdateWidgetList.add(f);
			if(f instanceof Folder)
			{
				if(f.password == null) // Adds child items only if the contained folder is not locked
					collectWidgetItems(pUpdateWidgetList, (Folder)f);
			}
		}
	}

	/**
	 * Shows a dialog informing about the expired trial version with a button to the store.
	 */
	private void showTrialExpiredDialog()
	{
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_trial_expired);
		final Button btnDetails = dialog.findViewById(R.id.btnDetails);
		final ImageView ivDismiss = dialog.findViewById(R.id.ivCancel);
		btnDetails.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				// The store dialog opens before this dialog closes.
				showStoreDialog();
				dialog.dismiss();
			}
		});
		ivDismiss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				dialog.dismiss();
			}
		});

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Views appearing in or disappearing from the top container slide vertically.
	 */
	private void setupLayoutAnimations()
	{
		// With a null target, LayoutTransition uses each appearing or disappearing child as the
		// target. Views slide by animDistance pixels, which is 80 and not scaled by density.
		Animator appearAnimator = ObjectAnimator.ofPropertyValuesHolder((Object) null, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -animDistance, 0));
		Animator disappearAnimator = ObjectAnimator.ofPropertyValuesHolder((Object) null, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -animDistance));
		disappearAnimator.setDuration(300);
		appearAnimator.setDuration(300);
		final LayoutTransition transition = new LayoutTransition();
		transition.setAnimator(LayoutTransition.APPEARING, appearAnimator);
		transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimator);
		((ViewGroup)findViewById(R.id.llContainer)).setLayoutTransition(transition);
	}
	
	/**
	 * Instance field initialisers run at construction, before onCreate, so the value is already
	 * set when setupLayoutAnimations reads it.
	 */
	private int animDistance = 80;

	private void showPermanentDeleteDialog()
	{
		if(notesAdapter.getItems().size() == 0)
		{
			Resources r = getResources();
			showToast("0 "+r.getString(R.string.items_found));
			return;
		}
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_permanent_delete);
		final Button btnOk = dialog.findViewById(R.id.btnOk);
		final Button btnCancel = dialog.findViewById(R.id.btnCancel);
		TextView tvTitle = dialog.findViewById(R.id.tvTitle);
		// With nothing selected, the title says everything will be deleted, which matches
		// deleteSelected selecting all items in that case.
		if(notesAdapter.selectedItems.size() == 0) tvTitle.setText(R.string.dialog_perm_del_all);
		
		btnOk.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(final View v)
			{
				deleteSelected();
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(final View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void trashSelection()
	{
		// Acts only while items are selectable.
		if(!notesAdapter.selectionMode) return;
		final List<Note> selected = notesAdapter.selectedItems;
		if(selected.size() == 0)
		{
			showToast(getString(R.string.no_items_selected));
			return;
		}
		// Remove the selected items from the adapter
		for(Note i : selected)
		{
			removeItem(i);
		}		
		// The views go first, then the database in one call, then the widgets of the trashed
		// items.
		NotesDatabaseHelper.getInstance(this).trashNotes(selected);

		// Update the widgets of the trashed items
		for(Note i : selected)
		{
			updateWidget(i);
		}
		
		updateTrashCount();
		
		showToast(selected.size()+" "+getString(R.string.n_items_moved_to_trash));
		
		// Cleared after the count has been shown; exitSelectionMode then restores the normal bars.
		selected.clear();
		exitSelectionMode();
		updateShadowsDelayed(0);
	}

	/**
	 * Switches to search (1), trash (2) or reminder (3) mode.
	 */
	private void setMode(final int pMode)
	{
		hideMenuPanel(true); // Slide in menu card view
		if(pMode == 1) // Search
		{			
			// Done while currentMode still holds the old value, so filterItems ignores this
			// change.
			searchField.setText("");
			final InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
			searchField.requestFocus();
			imm.showSoftInput(searchField, 0);
		}
		updateToolbarForMode(pMode);
		if(pMode != 1) updateSelectionUi(pMode); // After the mode's items are loaded, which it counts
	}

	/**
	 * Shows a dialog from which the user can choose the sort type for the list. The active sort type is
	 * highlighted.
	 */
	private void showSortDialog()
	{
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialogNoKeyboard);
		dialog.setContentView(R.layout.dialog_grid_sort);

		final ImageView ivClose = dialog.findViewById(R.id.ivClose);
		final RelativeLayout mDateCreated = dialog.findViewById(R.id.rlDateCreated);
		final RelativeLayout mDateModified = dialog.findViewById(R.id.rlDateModified);
		final RelativeLayout mColor = dialog.findViewById(R.id.rlBG);
		final RelativeLayout mHolder = dialog.findViewById(R.id.rlHolder);
		// In every row, child 0 is the highlight (alpha 1 for the active type, 0.3 for the
		// others), child 1 is the direction arrow and child 3 is the label.
		final RelativeLayout mManual = dialog.findViewById(R.id.rlManual);
		
		// Load the active sort method
		switch(getSortType())
		{
			case 0:
				mManual.getChildAt(0).setAlpha(1); break;
			case 1:
				mDateCreated.getChildAt(0).setAlpha(1);
				mDateCreated.getChildAt(1).setRotation(0);
				((TextView)mDateCreated.getChildAt(3)).setText(R.string.sort_newest_first);
				break;
			case 2:
				mDateCreated.getChildAt(0).setAlpha(1);
				mDateCreated.getChildAt(1).setRotation(180);
				((TextView)mDateCreated.getChildAt(3)).setText(R.string.sort_oldest_first);
				break;
			case 3:
				mDateModified.getChildAt(0).setAlpha(1);
				mDateModified.getChildAt(1).setRotation(0);
				((TextView)mDateModified.getChildAt(3)).setText(R.string.sort_recently_modified_first);
				break;
			case 4:
				mDateModified.getChildAt(0).setAlpha(1);
				mDateModified.getChildAt(1).setRotation(180);
				((TextView)mDateModified.getChildAt(3)).setText(R.string.sort_later_modified_first);
				break;
			case 5:
				mColor.getChildAt(0).setAlpha(1); break;
			case 6:
				mHolder.getChildAt(0).setAlpha(1); break;
		}

		mDateCreated.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// A second click on the same row flips the direction between newest first (1) and
				// oldest first (2).
				if(getSortType() == 1)
				{
					setSortType(2);
					mDateCreated.getChildAt(1).setRotation(180);
					((TextView)mDateCreated.getChildAt(3)).setText(R.string.sort_oldest_first);
				}
				else
				{
					setSortType(1);
					mDateCreated.getChildAt(1).setRotation(0);
					((TextView)mDateCreated.getChildAt(3)).setText(R.string.sort_newest_first);
				}
				mDateCreated.getChildAt(0).setAlpha(1);
				mDateModified.getChildAt(0).setAlpha(0.3f);
				mColor.getChildAt(0).setAlpha(0.3f);
				mHolder.getChildAt(0).setAlpha(0.3f);
				mManual.getChildAt(0).setAlpha(0.3f);
			}
		});

		mDateModified.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The same flip, between 3 and 4, for the modification date.
				if(getSortType() == 3)
				{
					setSortType(4);
					mDateModified.getChildAt(1).setRotation(180);
					((TextView)mDateModified.getChildAt(3)).setText(R.string.sort_later_modified_first);
				}
				else
				{
					setSortType(3);
					mDateModified.getChildAt(1).setRotation(0);
					((TextView)mDateModified.getChildAt(3)).setText(R.string.sort_recently_modified_first);
				}
				mDateCreated.getChildAt(0).setAlpha(0.3f);
				mDateModified.getChildAt(0).setAlpha(1);
				mColor.getChildAt(0).setAlpha(0.3f);
				mHolder.getChildAt(0).setAlpha(0.3f);
				mManual.getChildAt(0).setAlpha(0.3f);
			}
		});

		mColor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(getSortType() != 5) setSortType(5);
				mDateCreated.getChildAt(0).setAlpha(0.3f);
				mDateModified.getChildAt(0).setAlpha(0.3f);
				mColor.getChildAt(0).setAlpha(1);
				mHolder.getChildAt(0).setAlpha(0.3f);
				mManual.getChildAt(0).setAlpha(0.3f);
			}
		});

		mHolder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(getSortType() != 6) setSortType(6);
				mDateCreated.getChildAt(0).setAlpha(0.3f);
				mDateModified.getChildAt(0).setAlpha(0.3f);
				mColor.getChildAt(0).setAlpha(0.3f);
				mHolder.getChildAt(0).setAlpha(1);
				mManual.getChildAt(0).setAlpha(0.3f);
			}
		});

		mManual.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(getSortType() != 0) setSortType(0);
				mDateCreated.getChildAt(0).setAlpha(0.3f);
				mDateModified.getChildAt(0).setAlpha(0.3f);
				mColor.getChildAt(0).setAlpha(0.3f);
				mHolder.getChildAt(0).setAlpha(0.3f);
				mManual.getChildAt(0).setAlpha(1);
			}
		});

		ivClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				dialog.dismiss();
			}
		});
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public int getDefaultFolderColor()
	{
		return prefs.getInt("def_folder_color", 0);
	}

	private void hideSettingsPanel() {
		// 270 dp is the hidden position; if the first card is already there, nothing animates. The
		// cards leave one after another, with start delays of 0, 100 and 150 ms.
		final float offset = 270 * density;
		if(settingsCard1.getTranslationX() == offset) return;
		settingsCard3.animate().translationX(offset).setDuration(300).setInterpolator(new DecelerateInterpolator()).setStartDelay(0).start();
		settingsCard2.animate().translationX(offset).setDuration(300).setInterpolator(new DecelerateInterpolator()).setStartDelay(100).start();
		settingsCard1.animate().translationX(offset).setDuration(300).setInterpolator(new DecelerateInterpolator()).setStartDelay(150).start();
	}


	private void showSetPasswordDialog()
	{
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_set_password);
		final Button btnOk = dialog.findViewById(R.id.btnOk);
		final Button btnCancel = dialog.findViewById(R.id.btnCancel);
		final EditText etPass = dialog.findViewById(R.id.etPass);
		final EditText etConfirm = dialog.findViewById(R.id.etConfirm);
		final TextView tvInfo = dialog.findViewById(R.id.tvInfo);
		
		final InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final String pass = etPass.getText().toString();
				final String confirm = etConfirm.getText().toString();
				// Both fields must match exactly. On a mismatch the error is shown and the confirm
				// field shakes, while the dialog stays open.
				final boolean valid = pass.equals(confirm);
				if(valid)
				{
					setFolderPassword(pass);
					imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
					dialog.dismiss();
				}
				else
				{
					tvInfo.setText(R.string.dialog_set_pass_info_error);
					tvInfo.setTextColor(Color.RED);
					etConfirm.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.shake));
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		etPass.requestFocus();
		// Forces the keyboard up for the password field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private void askPassword(final Note item)
	{
		final boolean isNote = item instanceof Note2;
		// A note that is already being opened is not asked for again.
		if (isNote && itemOpening) return;
		final Dialog dialog = new Dialog(ActivityLauncher.this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_ask_for_password);
		final Button btnOk = dialog.findViewById(R.id.btnOk);
		final Button btnCancel = dialog.findViewById(R.id.btnCancel);
		final EditText etPass = dialog.findViewById(R.id.etPass);
		final TextView tvStatus = dialog.findViewById(R.id.tvStatus);
		final TextView tvTitle = dialog.findViewById(R.id.tvTitle);
		final InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);

		if(isNote) tvTitle.setText(R.string.note_locked);
		else tvTitle.setText(R.string.folder_locked);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String pass = etPass.getText().toString();
				// A plain string comparison with the stored password.
				final boolean correct = item.password.equals(pass);
				if (correct) {
					// Open the folder or note depending on what type was clicked
					openItem(item);
					imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
					dialog.dismiss();
				} else {
					tvStatus.setText(R.string.dialog_wrong_password);
					tvStatus.setTextColor(Color.RED);
					etPass.startAnimation(AnimationUtils.loadAnimation(ActivityLauncher.this, R.anim.shake));
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		etPass.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/** Slides the menu panel back to its collapsed position */
	private void hideMenu()
	{
		// Unlike hideMenuPanel, this neither hides the settings cards nor resets the toggle arrow,
		// and it always starts the animation.
		menuCard.animate().translationX(230 * density).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
	}

	private void updateReminderCount() {
		reminderCountLabel.setText(String.valueOf(NotesDatabaseHelper.getInstance(this).countReminders()));
	}

	private void updateTrashCount() 
	{
		trashCountLabel.setText(String.valueOf(NotesDatabaseHelper.getInstance(this).countDeleted()));
	}

	private void loadRootFolder()
	{
		// Drops every level, including a mode's pseudo folder, and starts a new stack with a root
		// pseudo folder; currentMode is set to 0 here.
		folderStack.clear();
		Folder pseudoFolder = new TimedFolder("Root", -1L);
		folderStack.add(pseudoFolder);
		currentItems = NotesDatabaseHelper.getInstance(this).getNotesInFolder(null);
		currentMode = 0;
		sortList(currentItems);
		// Shows the reloaded root and hides the folder bar, since the stack now holds one entry.
		showCurrentFolder();
	}

	private void toggleSelection(final int pPosition)
	{
		Note clickedItem = notesAdapter.getItems().get(pPosition);
		// The selection is kept as a list, and contains and remove rely on Note's equals.
		if(notesAdapter.selectedItems.contains(clickedItem)) notesAdapter.selectedItems.remove(clickedItem);
		else notesAdapter.selectedItems.add(clickedItem);
		notesAdapter.notifyItemChanged(pPosition);
	}

	private void refreshAll()
	{
		notesAdapter.notifyDataSetChanged();
		updateEmptyView();
		// The 100 ms delay lets the redraw finish before the scroll range is measured.
		updateShadowsDelayed(100);
	}

	/** Fades the grid in */
	private void animateGridIn() {
		recyclerView.setAlpha(0);
		recyclerView.animate().alpha(1).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				updateShadowsDelayed(0);
			}
		});
	}

	private int compareLong(long x, long y) 
	{
		// Sorts in descending order: compareLong(5, 9) returns 1, so the item with 5 comes after
		// the one with 9.
		return (x < y) ? 1 : ((x == y) ? 0 : -1);
	}

	/** Returns the size of a grid item depending on the screen height and the column count */
	public int getColumnWidth()
	{
		// Integer division: 1480 px over 3 columns gives 493 px per item.
		return getAvailableHeight() / columnCount;
	}

	private void updateToolbar(final Folder pFolder) 
	{
		// The folder bar is hidden at the root, and only there.
		if(folderStack.size() == 1)
		{
			if(borderLayout.getVisibility() == View.VISIBLE) borderLayout.setVisibility(View.GONE);
		}
		else
		{
			borderTitle.setText(pFolder.title);
			folderLockButton.setImageResource(pFolder.hasPassword() ? R.drawable.ico_lock_fill : R.drawable.ico_lock_opened); // Update the lock icon of the folder
			applyFolderColor(pFolder.bgColor);
			if(borderLayout.getVisibility() == View.GONE) borderLayout.setVisibility(View.VISIBLE);
		}
	}

	private Folder currentFolder()
	{
		// The top of the stack; folderStack is never empty once showRootFolder has run in
		// onCreate.
		return folderStack.get(folderStack.size() - 1);
	}

	private List<Note> getChildren(Folder pParentFolder)
	{
		return NotesDatabaseHelper.getInstance(this).getNotesInFolder(pParentFolder);
	}

	private void toggleMenu() 
	{
		//Toggle between open and close
		if(menuCard.getTranslationX() == 0) hideMenuPanel(false);
		else if(menuCard.getTranslationX() == 230 * density)
		{
			// Opens only from the collapsed 230 dp position; in the wide position or during an
			// animation, a click does nothing.
			menuCard.animate().translationX(0).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
			menuToggleButton.animate().rotation(180).setDuration(300).start();
		}
	}
	
	// Shows or hides settings panel based on the current state
	private void toggleSettingsPanel()
	{	
		//Toggle between open and close
		if(settingsCard1.getTranslationX() == 0) hideSettingsPanel();
		else if(settingsCard1.getTranslationX() == 270 * density)
		{
			// Opens only from the hidden 270 dp position. The cards come in staggered, with longer
			// durations for the later ones.
			settingsCard1.animate().translationX(0).setDuration(300).setInterpolator(new DecelerateInterpolator()).setStartDelay(0).start();
			settingsCard2.animate().translationX(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).setStartDelay(100).start();
			settingsCard3.animate().translationX(0).setDuration(500).setInterpolator(new DecelerateInterpolator()).setStartDelay(200).start();
		}
	}
	
	private void createFolder(String pFolderName, int pFolderColor, List<Note> pNotesToMove)
	{
		// The new folder goes inside the folder on screen.
		final Folder parentFolder = notesAdapter.folder;
		// A null or empty name gets the default folder name.
		if(pFolderName == null || pFolderName.isEmpty()) pFolderName = getString(R.string.folder_name);
		final Folder newFolder = new Folder(pFolderName, pFolderColor, parentFolder);
		NotesDatabaseHelper.getInstance(this).addNote(newFolder);
		insertItem(newFolder);
		// Move selected items to the new folder if selected before opening
		if(pNotesToMove != null && pNotesToMove.size() > 0) moveItemsToFolder(pNotesToMove, newFolder);
		// Opens the new folder straight away, with any moved items already in it.
		openFolderFromList(newFolder);
	}

	private void sortByOrder(List<Note> pItems)
	{ 	
		Collections.sort(pItems, (item1, item2) -> compareByOrder(item1, item2));
		// Manual order shows no indicator on the sort button.
		setSortIndicator(null);
	}

	private int compareByOrder(Note item1, Note item2)
	{
		// Higher order values come first.
		return compareLong(item1.order, item2.order);
	}

	private void sortByDate(List<Note> pItems, boolean pNewFirst)
	{ 	
		Collections.sort(pItems, (item1, item2) -> compareByDate(pNewFirst, item1, item2));
		setSortIndicator(getString(R.string.sort_indicator_c));
	}
	
	private int compareByDate(boolean pNewFirst, Note item1, Note item2)
	{
		int compared;
		// true gives newest first, because compareLong puts larger creation dates first; false
		// swaps the arguments to give oldest first.
		if(pNewFirst) compared = compareLong(item1.creationDate, item2.creationDate);
		else compared = compareLong(item2.creationDate, item1.creationDate);
		return compared;
	}

	/**
	 * Sorts the items by their modification date.
	 */
	private void sortByModified(List<Note> pItems, boolean pNewerFirst)
	{
		Collections.sort(pItems, (item1, item2) -> compareByModified(pNewerFirst, item1, item2));
		setSortIndicator(getString(R.string.sort_indicator_m));
	}

	private int compareByModified(boolean pNewerFirst, Note item1, Note item2)
	{
		int compared;
		if(pNewerFirst) compared = compareLong(item1.lastModified, item2.lastModified);
		else compared = compareLong(item2.lastModified, item1.lastModified);
		return compared;
	}

	/**
	 * Sorts the notes by their reminder time, latest first.
	 * @param pItems List of reminder notes
	 */
	private void sortByReminder(List<Note> pItems)
	{
		Collections.sort(pItems, (item1, item2) -> compareByReminder(item1, item2));
	}

	private int compareByReminder(Note item1, Note item2)
	{
		return compareLong(((Note2)item1).reminderTime, ((Note2)item2).reminderTime);
	}

	/** Sorts the items by color, folders first */
	private void sortByColor(List<Note> pItems)
	{
		// Folders come before notes; folders are ordered by bgColor and notes by bgIndex, both
		// ascending. Example: notes with bgIndex 3 and 7 give -4, so the note with 3 comes first.
		Collections.sort(pItems, new Comparator<Note>()
		{ 	
			@Override public int compare(Note item1, Note item2) 
			{
				// Sort items
				if (item1 instanceof Folder && item2 instanceof Note2) return -1;
				else if(item1 instanceof Note2 && item2 instanceof Folder) return 1;
				else if(item1 instanceof Folder && item2 instanceof Folder)  // Both are folders
					return (((Folder)item1).bgColor - ((Folder)item2).bgColor);
				else // Both are notes
					return (((Note2)item1).bgIndex - ((Note2)item2).bgIndex);
			}
		});
		setSortIndicator(getString(R.string.sort_indicator_b));
	}
	
	/** Sorts folders first by their manual order, notes by their holder index */
	private void sortByHolder(List<Note> pItems)
	{
		Collections.sort(pItems, (item1, item2) -> compareByHolder(item1, item2));
		setSortIndicator(getString(R.string.sort_indicator_h));
	}

	/**
	 * Folders come before notes; folders are ordered by manual order (larger first) and notes by
	 * holderIndex ascending.
	 */
	private int compareByHolder(Note item1, Note item2)
	{
		// Sort items
		if(item1 instanceof Folder && item2 instanceof Note2) return -1;
		else if(item1 instanceof Note2 && item2 instanceof Folder) return 1;
		else if(item1 instanceof Folder && item2 instanceof Folder)  // Both are folders

			return compareLong(item1.order, item2.order);
		else // Both are notes
			return ((Note2)item1).holderIndex - ((Note2)item2).holderIndex;
	}

	private void setSortIndicator(final String pIndicator) 
	{
		// Child 1 of the sort button holds the indicator text; null hides it but keeps its space.
		final TextView tvIndicator = (TextView)sortButton.getChildAt(1);
		tvIndicator.setText(pIndicator);
		tvIndicator.setVisibility(pIndicator == null ? View.INVISIBLE : View.VISIBLE);
	}
}
