/*
 * Runs as the setup screen for a folder widget. It needs an app-widget id in the launching intent,
 * starts with a canceled result, and shows the saved folders without a password in a
 * sideways-scrolling grid. A pick arrives as an "itemclickpick" local broadcast carrying a list
 * position; the receiver stores the widget id on that folder, redraws the widget and returns
 * RESULT_OK. The New button creates a default folder on the spot, binds it and finishes. The
 * receiver is registered in onCreate and removed in onDestroy.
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
import app.notes2.NotesDatabaseHelper;

import com.obbelix.legacy.recyclerview.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.WindowCompat;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivityWidgetPickFolder extends Activity {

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
     * Carries the widget id back to the widget host with every result sent from this screen.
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

                // adapter stays null when setupList found no records and created a folder instead.
                if (adapter == null) {
                    ActivityWidgetPickFolder.this.setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }

                // Positions outside the adapter's list cancel instead of binding anything.
                if (pos >= 0 && pos < adapter.items.size()) {
                    // The cast expects the item at pos to be a Folder.
                    Folder n = (Folder) adapter.items.get(pos);
                    // The widget id is set before updateWidgetId, so the stored folder points at
                    // this widget.
                    n.widgetId = widgetId;
                    NotesDatabaseHelper h = NotesDatabaseHelper.getInstance(ActivityWidgetPickFolder.this);
                    h.updateWidgetId(n);

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                    // Folder widgets get their views from MyWidgetProviderFolder rather than the
                    // note provider.
                    RemoteViews views = MyWidgetProviderFolder.createRemoteViews(context, n);
                    widgetManager.updateAppWidget(widgetId, views);

                    // Announces the changed folder inside the app through a local broadcast, with
                    // the folder as a parcelable extra.
                    Intent i = new Intent("item_updated_from_widget");
                    i.putExtra("item", n);
                    LocalBroadcastManager.getInstance(ActivityWidgetPickFolder.this).sendBroadcast(i);

                    // finish activity
                    ActivityWidgetPickFolder.this.setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    ActivityWidgetPickFolder.this.setResult(RESULT_CANCELED, resultIntent);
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
        // Until a folder is bound, leaving by back or the back button reports RESULT_CANCELED for
        // this widget id.
        setResult(RESULT_CANCELED, resultIntent);

        widgetId = id;
        prefs = getSharedPreferences("activity_pref", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_widget_pick);

        bindViews();

        // The stored index picks a color resource by name: 14 by default gives "pick_14".
        int bg = prefs.getInt("bg_color", 14);

        int bgColor = getResources().getIdentifier("pick_" + bg, "color", getPackageName());
        rootLayout.setBackgroundResource(bgColor);

        titleText.setText(R.string.widget_pick_folder);

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewFolder();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notes = new ArrayList<>();
        int columns = prefs.getInt("column_count", 0);
        setupList(columns);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private int computeAvailableHeight() {
        // Example: density 3.0 gives a 180 px margin; a 2400 px tall screen leaves 2220 px.
        int margin = (int) (getResources().getDisplayMetrics().density * 60); // 60dp left out of the screen height
        return getResources().getDisplayMetrics().heightPixels - margin;
    }

    public int computeItemSize() {
        int availableHeight = computeAvailableHeight();
        // columnCount is the row count of the horizontal grid, so 2220 px over 4 rows gives 555 px
        // per item.
        return availableHeight / columnCount;
    }

    /**
     * Unlike the note screen, no editor opens: the folder gets the default name and the color
     * saved under "def_folder_color", and is stored and bound before finishing.
     */
    private void addNewFolder() {
        Folder f = new Folder(getString(R.string.folder_name), prefs.getInt("def_folder_color", 0));
        f.widgetId = widgetId;
        // The folder is saved first, then announced and drawn, and only then is RESULT_OK
        // returned.
        NotesDatabaseHelper.getInstance(this).addNote(f);

        // send local broadcast
        Intent b = new Intent("item_inserted_from_widget");
        b.putExtra("item", f);
        LocalBroadcastManager.getInstance(this).sendBroadcast(b);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = MyWidgetProviderFolder.createRemoteViews(this, f);
        widgetManager.updateAppWidget(widgetId, views);

        // return intent result
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void filterFolders(List<Note> records) {
        // Appends to the notes list that the adapter is built on.
        for (Note n : records) {
            // Keeps only Folder items whose hasPassword() is false.
            if (n instanceof Folder && !n.hasPassword()) {
                notes.add(n);
            }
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
        // The check is on all records, so when only notes exist the grid opens with no folders in
        // it rather than creating one.
        if (records.size() == 0) {
            addNewFolder();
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

        filterFolders(records); // filter folders
        int itemSize = computeItemSize();
        adapter = new PickerAdapter(this, notes, itemSize);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // setup layout manager
        GridLayoutManager manager = new GridLayoutManager(this, columnCount, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
    }
}
