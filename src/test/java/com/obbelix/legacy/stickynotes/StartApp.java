/*
 * Stores one note, starts the main activity with the MAIN/LAUNCHER intent a home screen sends,
 * lets it settle, and draws its whole window into a PNG file. It asserts nothing, so it fails only
 * if a step throws.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import app.notes2.Note2;
import app.notes2.NotesDatabaseHelper;

/** Does the host's part: starts the app as the launcher does and saves its screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Note2 note = new Note2(null, context);
        note.text = "Buy milk";
        NotesDatabaseHelper.getInstance(context).addNote(note);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, ActivityLauncher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        // Two seconds of looper time let posted and delayed work, animations included, finish
        // before the window is drawn.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() produce real pixels; the qualifiers give a portrait
        // 411 by 891 dp screen at xhdpi (2 pixels per dp), so the bitmap comes out 822 by 1782.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
