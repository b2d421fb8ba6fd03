package com.obbelix.legacy.stickynotes;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notes2.Folder;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private ActivityLauncher launch() {
        ActivityLauncher activity = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        Fixtures.idle();
        return activity;
    }

    private static String titleAt(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.tvText)).getText().toString();
    }

    @Test
    public void opensWithTheStoredNotesAndFolders() {
        Folder work = Fixtures.folder("Work", null);
        Fixtures.note("Buy milk", null);
        Fixtures.note("Inside work", work);

        RecyclerView grid = launch().findViewById(R.id.recycler_view);

        // Manual order: the newest first; the note inside the folder stays out of the root.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Buy milk", titleAt(grid, 0));
        assertEquals("Work", titleAt(grid, 1));
    }
}
