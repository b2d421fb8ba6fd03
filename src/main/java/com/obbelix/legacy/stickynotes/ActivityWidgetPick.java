/*
 * Runs as the setup screen for a note widget. It needs an app-widget id in the launching intent,
 * starts with a canceled result, and shows the saved notes that are neither folders nor
 * password-protected in a sideways-scrolling grid. A pick arrives as an "itemclickpick" local
 * broadcast carrying a list position; the receiver stores the widget id on that note, redraws the
 * widget and returns RESULT_OK. The New button instead opens ConfigActivity2 with a blank note
 * under request code 3, and onActivityResult binds the returned note. The receiver is registered
 * in onCreate and removed in onDestroy.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import app.notes.PickerAdapter;

import app.notes2.Folder;
import app.notes2.Note;
import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;

import com.obbelix.legacy.recyclerview.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.WindowCompat;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityWidgetPick extends Activity {

    private MyRecyclerView recyclerView;
    private PickerAdapter adapter;
    private TextView titleText;
    private Button newButton;
    private ImageButton backButton;
    private RelativeLayout rootLayout;

    /**
     * Id of the widget being configured, set once in onCreate after it is checked to be valid.
     */
    private int widgetId;
    /**
     * Carries the widget id back to the widget host with both the canceled and the OK result of
     * the pick path.
     */
    private Intent resultIntent;
    private SharedPreferences prefs;
    private List<Note> notes; // adapter input
    private int columnCount; // compute item size

    /**
     * Handles a grid pick; a missing "pos" extra defaults to -1 and ends in a canceled result.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("itemclickpick")) {
                int pos = intent.getIntExtra("pos", -1);

                // adapter stays null when setupList found no records and went straight to creating
                // a note, so a pick cannot be resolved.
                if (adapter == null) {
                    ActivityWidgetPick.this.setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Positions outside the adapter's list cancel instead of binding anything.
                if (pos >= 0 && pos < adapter.items.size()) {
                    // The cast expects the item at pos to be a Note2.
                    Note2 n = (Note2) adapter.items.get(pos);
                    // The widget id is set on the object before updateWidgetId, so the stored note
                    // points at this widget.
                    n.widgetId = widgetId;
                    NotesDatabaseHelper h = NotesDatabaseHelper.getInstance(ActivityWidgetPick.this);
                    h.updateWidgetId(n);

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                    // Builds the widget's views from the chosen note and pushes them to this
                    // widget id.
                    RemoteViews views = MyWidgetProvider.createRemoteViews(context, n);
                    widgetManager.updateAppWidget(widgetId, views);

                    // Announces the changed note inside the app through a local broadcast, with
                    // the whole note as a parcelable extra.
                    Intent i = new Intent("item_updated_from_widget");
                    i.putExtra("item", n);
                    LocalBroadcastManager.getInstance(ActivityWidgetPick.this).sendBroadcast(i);

                    // finish activity
                    ActivityWidgetPick.this.setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    ActivityWidgetPick.this.setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the content lay out behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        resultIntent = new Intent();
        Intent intent = getIntent();
        // Without extras there is no widget id; finishing here leaves the activity's default
        // canceled result.
        if (intent == null || intent.getExtras() == null) {
            finish();
            return;
        }
        final int id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // An intent without a real widget id is rejected the same way, before the receiver is
        // registered.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("itemclickpick"));

        // initial return result
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Until a note is bound, leaving by back or the back button reports RESULT_CANCELED for
        // this widget id.
        setResult(RESULT_CANCELED, resultIntent);

        widgetId = id;
        prefs = getSharedPreferences("activity_pref", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_widget_pick);

        bindViews();

        // The stored index picks a color resource by name: 14 by default gives "pick_14", 3 gives
        // "pick_3".
        int bg = prefs.getInt("bg_color", 14);

        int bgColor = getResources().getIdentifier("pick_" + bg, "color", getPackageName());
        rootLayout.setBackgroundResource(bgColor);

        titleText.setText(R.string.widget_pick_note);

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewNote();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notes = new ArrayList<>();
        // Stored choice 0, 1 or 2, mapped to a column count in setupList.
        int columns = prefs.getInt("column_count", 0);
        setupList(columns);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the request code used by addNewNote.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Note2 n = data.getParcelableExtra("note");
                n.widgetId = widgetId;

                // send local broadcast
                Intent b = new Intent("item_inserted_from_widget");
                b.putExtra("item", n);
                LocalBroadcastManager.getInstance(this).sendBroadcast(b);

                // update widget
                final int widgetId = this.widgetId;
                final AppWidgetManager manager = AppWidgetManager.getInstance(this);
                RemoteViews views = MyWidgetProvider.createRemoteViews(this, n);

                manager.updateAppWidget(widgetId, views);

                // The Handler posts to the current thread's looper; one second later the widget's
                // collection view R.id.lvLayout is told its data changed.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.lvLayout);
                    }
                }, 1000);

                // return intent result
                Intent ret = new Intent();
                ret.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, ret);
                finish();
            } else {
                // Any other result code keeps the canceled result set in onCreate.
                finish();
            }
        }
    }

    private int computeAvailableHeight() {
        // Example: density 2.0 gives a 120 px margin; a 1920 px tall screen leaves 1800 px.
        int margin = (int) (getResources().getDisplayMetrics().density * 60); // 60dp left out of the screen height
        return getResources().getDisplayMetrics().heightPixels - margin;
    }

    public int computeItemSize() {
        int availableHeight = computeAvailableHeight();
        // In the horizontal grid columnCount is the number of rows, so each item gets an equal
        // share of the height: 1800 px over 3 rows gives 600 px.
        return availableHeight / columnCount;
    }

    private void addNewNote() {
        // Opens ConfigActivity2 on a blank note with no folder (folderId -1), already tied to this
        // widget and flagged as new; the outcome comes back in onActivityResult.
        Intent i = new Intent(this, ConfigActivity2.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Note2 n = new Note2(null, this);
        n.widgetId = widgetId;
        i.putExtra("note", n);
        i.putExtra("is_new", true);
        startActivityForResult(i, 3);
    }

    private void filterNotes(List<Note> records) {
        // Keeps only items that are not Folder and whose hasPassword() is false. Any item with
        // hasPassword() true is skipped, whether it is a folder or not.
        for (Note n : records) {
            if (n instanceof Folder && !n.hasPassword() || n.hasPassword()) {
                continue;
            }
            notes.add(n);
        }
    }

    private void bindViews() {
        // Must run after setContentView, since the ids are looked up in the inflated layout.
        recyclerView = findViewById(R.id.recviewpick);
        titleText = findViewById(R.id.tvBorderTitle);
        newButton = findViewById(R.id.btnNew);
        backButton = findViewById(R.id.ibBack);
        rootLayout = findViewById(R.id.rlMain);
    }

    private void setupList(int columns) {
        NotesDatabaseHelper db = NotesDatabaseHelper.getInstance(getApplication());
        List<Note> records = db.getNotesInFolder(null); // all notes
        // With nothing saved there is nothing to pick, so the editor opens at once and adapter
        // stays null.
        if (records.size() == 0) {
            addNewNote();
            return;
        }

        // Maps the stored choice to a resource integer: 0 normal, 1 min, 2 max.
        switch (columns) {
            case 0: {
                columnCount = getResources().getInteger(R.integer.column_count_normal);
                break;
            }
            case 1: {
                columnCount = getResources().getInteger(R.integer.column_count_min);
                break;
            }
            case 2: {
                columnCount = getResources().getInteger(R.integer.column_count_max);
                break;
            }
        }

        filterNotes(records); // leave folders out
        int itemSize = computeItemSize();
        adapter = new PickerAdapter(this, notes, itemSize);
        // Item size is computed up front, so the list's own size does not depend on its content.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // setup layout manager
        GridLayoutManager manager = new GridLayoutManager(this, columnCount, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);

        // Adds bounce-style overscroll on the horizontal axis to match the grid's scroll
        // direction.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
    }
}
