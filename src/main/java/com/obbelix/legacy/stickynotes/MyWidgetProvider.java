/*
 * Renders note widgets on the home screen. On an options change, computeWidgetSize feeds
 * buildWidgetViews, which saves cell counts under "wc"/"wr" plus the widget id in "widget_pref"
 * before buildRemoteViews reads them. On an update, refreshWidgets and createRemoteViews reuse the
 * last saved counts, which default to 2. buildRemoteViews chooses layouts by name from the note's
 * alpha, tilt and holder, pads tilted layouts through applyPadding, saves the size as "ww"/"wh",
 * and wires the text list to MyRemoteViewsService and clicks to ConfigActivity2.
 */
package com.obbelix.legacy.stickynotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.RemoteViews;

import app.notes2.Note;
import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Turns the size into cell counts from 1 to 4, saves them, then builds the views. Saving first
     * matters because buildRemoteViews reads the counts from the same prefs, and apply updates the
     * in-memory prefs at once.
     */
    private RemoteViews buildWidgetViews(Context context, Size size, int widgetId) {

        int heightCells = computeCellCount(size.getHeight());
        int widthCells = computeCellCount(size.getWidth());

        // Counts above 4 become 4; computeCellCount never returns less than 1, so a value below 2
        // can only be 1 and stays 1.
        heightCells = heightCells <= 4 ? heightCells : 4;
        heightCells = heightCells >= 2 ? heightCells : 1;

        widthCells = widthCells <= 4 ? widthCells : 4;
        widthCells = widthCells >= 2 ? widthCells : 1;

        Note2 note = null;

        // Any failure in the lookup or in the Note2 cast leaves note null, which buildRemoteViews
        // turns into the deleted layout.
        try {
            note = (Note2) NotesDatabaseHelper.getInstance(context).getNoteByWidgetId(widgetId);
        } catch (Exception e){

        }

        SharedPreferences widgetPref = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetPref.edit();
        editor.putInt("wc" + widgetId, widthCells);
        editor.putInt("wr" + widgetId, heightCells);
        editor.apply();

        return buildRemoteViews(context, note);

    }

    /**
     * Portrait pairs the minimum width with the maximum height, and landscape the maximum width
     * with the minimum height; null options give 0 by 0, which later code treats as an unknown
     * size.
     */
    private static Size computeWidgetSize(Context context, int appWidgetId, Bundle newOptions) {
        int width=0, height=0;
        if (newOptions != null) {
            if (context.getResources().getConfiguration().orientation  == Configuration.ORIENTATION_PORTRAIT) {
                width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
        }
        return new Size(width, height);
    }

    private static RemoteViews buildRemoteViews(Context context, Note2 note) {

        // A missing note, a note with no widget id, a deleted note, or a note with a password on
        // itself or its folders all get wl_deleted, so no text or drawing is shown.
        if (note == null || note.widgetId == 0 || note.dateDeleted > 0 || note.hasPassword() || note.hasPasswordInFolders()){

            // return error layout
            return new RemoteViews(context.getPackageName(), R.layout.wl_deleted);
        }

        final String STORAGES_DATASTORE_NAME = "widget_pref";

        SharedPreferences preferences = context.getSharedPreferences(STORAGES_DATASTORE_NAME, Context.MODE_PRIVATE);
        String name = "wc" + note.widgetId;
        int wc = preferences.getInt(name, 2);
        name = "wr" + note.widgetId;
        int wr = preferences.getInt(name, 2);
        // A width or height of one cell keeps "holder_00", which selects the plain template
        // without a holder.
        String holderText = "holder_00";
        if (wc != 1 && wr != 1)
            holderText = note.getHolderName();
        // Alpha picks the background name: 0 uses "bg_none", 255 keeps the note's name, and 128,
        // for example, appends "_128".
        String bgName = note.getBgName();
        if ( note.alpha == 0)
            bgName = "bg_none";
        else if (note.alpha != 255)
            bgName = bgName + "_" + note.alpha;

        // The name is "wl" or "wl_holder" followed by "_left" or "_right" by the sign of angle;
        // for example, a holder note with angle -5 gives "wl_holder_left".
        String holderTemplate = "";
        if (!holderText.equals("holder_00"))
            holderTemplate = "wl" + "_holder";
        else
            holderTemplate =  "wl";
        // A tilted note takes the turned layout, which applyPadding makes room for.
        if (note.angle < 0)
            holderTemplate += "_left";
        else if (note.angle > 0)
            holderTemplate += "_right";

        RemoteViews views = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier(holderTemplate, "layout", context.getPackageName()));

        // getIdentifier returns 0 when no layout has that name, for example an alpha with no
        // matching variant, and bg_00 is used then.
        int cellId =   context.getResources().getIdentifier(bgName, "layout", context.getPackageName());
        if (cellId <= 0) {
            cellId = R.layout.bg_00;
        }


        RemoteViews cellViews = new RemoteViews(context.getPackageName(), cellId);
        views.removeAllViews(R.id.rlBg);
        views.addView(R.id.rlBg, cellViews);


        // The holder layout is looked up the same way and falls back to holder_01.
        if (holderTemplate.contains("holder")) {
            int holderId =   context.getResources().getIdentifier(holderText, "layout", context.getPackageName());
            if (holderId <= 0) {
                holderId = R.layout.holder_01;
            }
            RemoteViews holderViews = new RemoteViews(context.getPackageName(), holderId);
            views.removeAllViews(R.id.rlHolder);
            views.addView(R.id.rlHolder, holderViews);
        }

        // The options are read again here because callers of createRemoteViews pass no size.
        Size size = computeWidgetSize(context, note.widgetId, AppWidgetManager.getInstance(context).getAppWidgetOptions(note.widgetId));

        if (holderTemplate.contains("left") || holderTemplate.contains("right"))
            applyPadding(holderTemplate, size.getHeight(), size.getWidth(), context, note.widgetId, views);

        byte[] bytes = note.imageBytes;
        Bitmap bitmap = null;
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        // bitmap stays null when the note has no image bytes or they fail to decode.
        views.setImageViewBitmap(R.id.ivDrawing, bitmap);

        // The size is saved only when both sides are known, so 0 by 0 from missing options never
        // overwrites a stored size.
        if (size.getWidth() != 0 && size.getHeight() != 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ww" + note.widgetId, size.getWidth());
            editor.putInt("wh" + note.widgetId, size.getHeight());
            editor.apply();
        }

        Intent svcIntent = new Intent(context, MyRemoteViewsService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, note.widgetId);
        // The data URI is taken while only the widget id is in the extras. Each widget therefore
        // gets distinct data and its own factory, and later text changes don't alter the URI;
        // extras alone do not make intents differ under Intent.filterEquals.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        svcIntent.putExtra("text", note.text);
        svcIntent.putExtra("color", note.textColor);
        svcIntent.putExtra("align", note.textAlign);
        svcIntent.putExtra("size", note.textSize);
        svcIntent.putExtra("font", note.textFont);
        views.setRemoteAdapter(R.id.lvLayout, svcIntent);

            Intent intent = new Intent(context, ConfigActivity2.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, note.widgetId);

            // The widget id as request code keeps one pending intent per widget instead of one
            // shared by all.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, note.widgetId, intent, PendingIntent.FLAG_IMMUTABLE);

            // An empty note shows an overlay that opens the config screen. Otherwise the overlay
            // is hidden and list rows use the intent as a template, which launches only for rows
            // that set a fill-in intent.
            if (note.text == null || note.text.isEmpty()) {
                views.setViewVisibility(R.id.ivTouch, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.ivTouch, pendingIntent);

            } else {
                views.setViewVisibility(R.id.ivTouch, View.GONE);
                views.setPendingIntentTemplate(R.id.lvLayout, pendingIntent);

            }

        return views;

    }

    /**
     * Rebuilds from the stored cell counts, not a measured size. Ids whose note is missing or not
     * a Note2 are left as they are, yet the list data is still notified for every id.
     */
    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId: appWidgetIds) {
            Note note = NotesDatabaseHelper.getInstance(context).getNoteByWidgetId(appWidgetId);
            if (note instanceof Note2) {
                RemoteViews views = createRemoteViews(context, (Note2) note);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            }
        }

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvLayout);
    }

    /**
     * Pads the root frame so a tilted layout fits. With a known size it adds the growth of the box
     * rotated by 10 degrees; otherwise it uses a fixed padding from the cell counts.
     */
    private static void applyPadding(String holder, int height, int width, Context context, int widgetId, RemoteViews views) {

        // A zero size triggers a second read of the options, with the same orientation pairing as
        // computeWidgetSize.
        if(height == 0 || width == 0) {

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

            Bundle newOptions = widgetManager.getAppWidgetOptions(widgetId);

            if (context.getResources().getConfiguration().orientation  == Configuration.ORIENTATION_PORTRAIT) {
                width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
        }

        SharedPreferences preferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        // The cast truncates, so a density of 2.625 gives 2 and densities below 1 give 0.
        int densityInt = (int) context.getResources().getDisplayMetrics().density;

        int wc = preferences.getInt("wc" + widgetId, 2);
        int wr = preferences.getInt("wr" + widgetId, 2);

        if (height != 0 && width != 0) {

            int top = 0;

            // bounding box of the content rotated by the tilt angle
            double rad = 0;
            // 350 and 10 degrees have the same absolute sine and cosine, so left and right tilts
            // get equal padding.
            if (holder.contains("left"))
                rad = Math.toRadians(350);
            else
                rad = Math.toRadians(10);

            // For example, with height 200 and width 100, top is 196 + 17 = 213 and left is 34 +
            // 98 = 132.
            top = (int)(height *  Math.abs(Math.cos(rad))) + (int) (Math.abs(Math.sin(rad)) * width);
            int left = (int)(height *  Math.abs(Math.sin(rad))) + (int) (Math.abs(Math.cos(rad)) * width);

            // Subtracting the original size leaves only the growth; with wc and wr of 2 at density
            // 2, top becomes 13 + 4 = 17 and left becomes 32 + 4 = 36.
            top = top - height + wc * densityInt;
            left = left - width + wr * densityInt;

            views.setViewPadding(R.id.fLayout, left, top, left, top);

        } else {
            // For example, with wr 2, wc 3 and density 2, colPadding is 12 and rowPadding 18,
            // giving left 30, top 12 with a holder or 24 without, and bottom 24.
            int colPadding = 3 * wr * densityInt;
            int rowPadding = 3 * wc * densityInt;

            int left = colPadding + rowPadding;
            int top = colPadding;
            if (!holder.contains("holder"))
                top = colPadding * wr;

            views.setViewPadding(R.id.fLayout, left, top, left, colPadding * wr);

        }
    }

    /**
     * A resize rebuilds the views with the new size and saves new cell counts, then notifies the
     * list so its rows reload.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        RemoteViews views = buildWidgetViews(context, computeWidgetSize(context, appWidgetId, newOptions), appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvLayout);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidgets(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Public static wrapper, so views can be built without a provider instance; refreshWidgets
     * uses it as well.
     */
    public static RemoteViews createRemoteViews(Context context, Note2 note) {
        return buildRemoteViews(context, note);
    }

    // number of home screen cells that fit the given size in dp
    private static int computeCellCount(int size) {
        // Returns the largest n for which n * 70 - 30 is below size, but at least 1: size 180
        // gives 2, size 181 gives 3, and 110 or less gives 1.
        int cells;
        for (cells = 2; cells * 70 - 30 < size; cells++) {}
        cells--;
        return cells;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
