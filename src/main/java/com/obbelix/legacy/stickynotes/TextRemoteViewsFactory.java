/*
 * Supplies a single-item collection view that renders a text note on a widget. The constructor
 * seeds text, color, alignment, size and font from intent extras. onDataSetChanged overwrites
 * these from the Note2 bound to the widget id once the database is ready. getViewAt turns the
 * current values into a view. With no text it shows a transparent bitmap sized to the widget. Font
 * 0 uses a TextView layout picked by alignment. Any other font draws the text with an asset
 * typeface into a bitmap, and falls back to the TextView layout when the text is taller than the
 * screen.
 */
package com.obbelix.legacy.stickynotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.notes2.Note;
import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;

class TextRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    SharedPreferences prefs;
    private String text;
    /**
     * When rendering, color is read as a 1-based index into ConfigActivity2.COLORS, align holds
     * Gravity flags, size is in sp, and font 0 means the plain TextView path.
     */
    private int color, font, align, size, appWidgetId;
    private String packageName;
    private Context context;
    float density;

    /**
     * Extras that are absent fall back to an invalid widget id, top-start alignment, size 18 and
     * font 0.
     */
    public TextRemoteViewsFactory(Context ctx, Intent intent) {
        context = ctx;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        packageName = ctx.getPackageName();
        text = intent.getStringExtra("text");
        color = intent.getIntExtra("color", ConfigActivity2.COLORS[0]);
        align = intent.getIntExtra("align", Gravity.TOP | Gravity.START);
        size = intent.getIntExtra("size", 18);
        font = intent.getIntExtra("font", 0);

        // The density is cached to convert the dp sizes in the widget options into pixels.
        this.density = context.getResources().getDisplayMetrics().density;
        prefs = ctx.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        // nothing
    }

    /**
     * Alignments with no matching case go to the start layout through the default label; empty or
     * null text is set as "" and skips size and color.
     */
    private RemoteViews buildTextViews() {
        RemoteViews rv;
        switch (align)
        {
            default:
            case Gravity.TOP | Gravity.START:
                rv = new RemoteViews(packageName, R.layout.widget_text_tv_start);
                break;
            case Gravity.TOP | Gravity.END:
                rv = new RemoteViews(packageName, R.layout.widget_text_tv_start);
                break;
            case Gravity.TOP | Gravity.LEFT:
                rv = new RemoteViews(packageName, R.layout.widget_text_tv_left);
                break;
            case Gravity.TOP | Gravity.RIGHT:
                rv = new RemoteViews(packageName, R.layout.widget_text_tv_right);
                break;
            case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                rv = new RemoteViews(packageName, R.layout.widget_text_tv_center);
                break;
        }
        if (text != null && !text.isEmpty()) {
            rv.setTextViewText(R.id.tvText, text);
            // The setTextSize(float) call on the TextView treats the value as sp.
            rv.setFloat(R.id.tvText, "setTextSize", size);
            // Color 1 maps to COLORS[0], color 2 to COLORS[1], and so on.
            rv.setTextColor(R.id.tvText, ConfigActivity2.COLORS[color - 1]);
        } else
            rv.setTextViewText(R.id.tvText, "");

        // An empty fill-in intent gives the item a click target so the collection's pending-intent
        // template can fire when it is tapped.
        rv.setOnClickFillInIntent(R.id.tvText, new Intent());//dummy

        return rv;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position is ignored because getCount always reports a single item.
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        final Bundle options = man.getAppWidgetOptions(appWidgetId);
        final int orientation = context.getResources().getConfiguration().orientation;
        int widthDp, heightDp;
        // In portrait the widget's real width is its min width and its height is its max height;
        // landscape uses the opposite pairing.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else {
            widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        }

        // compute the desired image width and height in pixels
        int width, height;
        // Example: 200 dp at density 2.0 gives 400 px, truncated by the int cast.
        height = (int) (heightDp * this.density);
        width = (int) (widthDp * this.density);

        // Options that report no size (0) fall back to 160 by 250 dp.
        if (width <= 0)
            width = (int) (160 * this.density);
        if (height <= 0)
            height = (int) (250 * this.density);

        RemoteViews rv;

        if (text == null || text.isEmpty()) {
            Bitmap bmp = Bitmap.createBitmap(width == 0 ? 1 : width, height == 0 ? 1 : height, Bitmap.Config.ARGB_8888);
            rv = new RemoteViews(packageName, R.layout.widget_text_im);
            rv.setImageViewBitmap(R.id.ivText, bmp);
            rv.setOnClickFillInIntent(R.id.ivText, new Intent());
        } else if (font == 0) {
            rv = buildTextViews();
        } else {
            // Font n is loaded from assets/fonts/font{n}.ttf on every call.
            final Typeface typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/font" + font + ".ttf");
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(typeface);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ConfigActivity2.COLORS[color - 1]);
            // Converts sp to pixels; for example 18 sp at a scale of 2.0 gives 36 px.
            paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics()));

            // START, LEFT, END and any unmatched value all end up as ALIGN_NORMAL; only RIGHT and
            // CENTER_HORIZONTAL change it.
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            switch (align)
            {
                default:
                case Gravity.TOP | Gravity.START:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case Gravity.TOP | Gravity.END:
                    break;
                case Gravity.TOP | Gravity.LEFT:
                    // nothing
                    break;
                case Gravity.TOP | Gravity.RIGHT:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
            }

            if (width <= 0)
                width = (int) (160 * this.density);

            // Wraps the text to the widget width with normal line spacing, no extra spacing and no
            // font padding, so the layout height is exactly the text block.
            StaticLayout layout = new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false);

            // If the text fits, the bitmap takes the full widget size and the space below the text
            // stays transparent.
            if (layout.getHeight() < height) {
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);

                layout.draw(canvas);

                rv = new RemoteViews(packageName, R.layout.widget_text_im);
                rv.setImageViewBitmap(R.id.ivText, bmp);
                rv.setOnClickFillInIntent(R.id.ivText, new Intent());
            } else if (layout.getHeight() < context.getResources().getDisplayMetrics().heightPixels) {
                Bitmap bmp = Bitmap.createBitmap(width, layout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);

                layout.draw(canvas);

                rv = new RemoteViews(packageName, R.layout.widget_text_im);
                rv.setImageViewBitmap(R.id.ivText, bmp);
                rv.setOnClickFillInIntent(R.id.ivText, new Intent());
            } else
                rv = buildTextViews();
        }

        return rv;
    }

    @Override
    public int getCount() {
        // The collection always holds exactly one view that shows the whole note.
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onDataSetChanged() {
        NotesDatabaseHelper db = NotesDatabaseHelper.getInstance(context.getApplicationContext());
        // If the database is not ready, the previous values stay in place, either from the
        // constructor extras or from an earlier load.
        if(!db.isDatabaseReady())
            return;
        Note note = db.getNoteByWidgetId(appWidgetId);
        // Only a Note2 copies its fields; null or any other note type leaves the current values
        // unchanged.
        if (note instanceof Note2) {
            text = ((Note2) note).text;
            color = ((Note2) note).textColor;
            align = ((Note2) note).textAlign;
            size = ((Note2) note).textSize;
            font = ((Note2) note).textFont;
        }
    }

    @Override
    public void onDestroy() {
        //nothing
    }

    @Override
    public boolean hasStableIds() {
        // Ids count as stable because getItemId returns the position, which is always 0 for the
        // single item.
        return true;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }
}
