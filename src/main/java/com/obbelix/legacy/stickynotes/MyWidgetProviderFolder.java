/*
 * Builds home-screen widget views for note folders. onUpdate takes each widget id, fetches the
 * note bound to it from the database singleton, skips anything that is not a Folder, and pushes
 * the views built by buildFolderViews. A folder that is null, unbound (widgetId 0), deleted, or
 * protected by a password on itself or on a containing folder gets the wl_deleted layout. Any
 * other folder shows its title, its note count and a colored icon, and a tap opens
 * ActivityLauncher with the configure action.
 */
package com.obbelix.legacy.stickynotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import app.notes2.Folder;
import app.notes2.Note;
import app.notes2.NotesDatabaseHelper;

public class MyWidgetProviderFolder extends AppWidgetProvider {

    /**
     * Builds a drawable name from the color number, adding "_empty" for empty folders (for example
     * 3 and empty gives "folder3_empty"), and resolves it at runtime; getIdentifier returns 0 when
     * no drawable has that name.
     */
    private static int getFolderIconId(Context con, int i, boolean empty) {
        String iconName = "folder" + i;
        if (empty)
            iconName += "_empty";

        return con.getResources().getIdentifier(iconName, "drawable", con.getPackageName());
    }

    private static RemoteViews buildFolderViews(Context context, Folder folder) {
        // Any one of these conditions replaces the folder view with the placeholder layout, so a
        // protected or removed folder never shows its title or count on the home screen.
        if (folder == null || folder.widgetId == 0 || folder.dateDeleted > 0 || folder.hasPassword() || folder.hasPasswordInFolders())
            return new RemoteViews(context.getPackageName(), R.layout.wl_deleted);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.wl_folder);

        rv.setTextViewText(R.id.tvName, folder.title);

        rv.setViewVisibility(R.id.tvCount, View.VISIBLE);
        rv.setViewVisibility(R.id.ivLock, View.INVISIBLE);
        rv.setTextViewText(R.id.tvCount, String.valueOf(folder.noteCount));
        // The icon follows the folder's background color number and switches to the empty variant
        // only when noteCount is exactly zero.
        rv.setImageViewResource(R.id.ivFolder, getFolderIconId(context, folder.bgColor, folder.noteCount == 0));

        //OnClick
        Intent onClick = new Intent(context, ActivityLauncher.class);
        onClick.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        onClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, folder.widgetId);
        onClick.putExtra("folder", folder);
        // Using the widget id as the request code keeps each widget's PendingIntent separate,
        // because intents that differ only in extras would otherwise match and share one
        // PendingIntent.
        PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, folder.widgetId, onClick, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.ivFolder, onClickPendingIntent);

        return rv;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {

            NotesDatabaseHelper db = NotesDatabaseHelper.getInstance(context);
            Note note = db.getNoteByWidgetId(appWidgetId);

            // instanceof is also false for null, so a widget with no stored note is left without
            // an update in this pass.
            if (!(note instanceof Folder))
                continue;

            RemoteViews rv = createRemoteViews(context, (Folder) note);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Public entry point that returns the same views onUpdate uses for a given folder.
     */
    public static RemoteViews createRemoteViews(Context context, Folder folder) {
        return buildFolderViews(context, folder);
    }
}
