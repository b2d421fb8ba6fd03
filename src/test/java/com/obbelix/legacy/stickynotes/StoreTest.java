/*
 * Covers the trial, the store and the info dialog by clicking through the main screen and the
 * editor. The click helpers idle after each click and return the latest dialog, which is the one
 * the click opened or, if it opened none, an older one. Time is moved with ShadowSystemClock, and
 * BillingClient gets its products and purchases through addProduct and markBought before the
 * clicks that read them.
 */
package com.obbelix.legacy.stickynotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The trial, the store and the info screen, driven from the main screen and the editor. Robolectric
 * moves System.currentTimeMillis() with its clock only in the classes it instruments, so TrialHelper's
 * package is instrumented for the clock to end the trial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.notes2")
public class StoreTest {
    /**
     * The product id that tests hand to BillingClient.
     */
    private static final String PRODUCT = "com.obbelix.legacy.stickynotes.iap";

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Callers use the returned dialog only when the click opens one; otherwise the result is an
     * earlier dialog.
     */
    private static Dialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Fixtures.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Fixtures.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tapItem(ActivityLauncher main, int position) {
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Fixtures.idle();
    }

    private static ConfigActivity2 openEditor(Intent intent) {
        ConfigActivity2 editor = Robolectric.buildActivity(ConfigActivity2.class, intent).setup().get();
        Fixtures.idle();
        return editor;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int imageRes(Dialog dialog, int id) {
        // getCreatedFromResId compares which resource a drawable came from rather than its pixels.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trialEndsAfterSevenDaysAndLocksCreationAndEditing() {
        Fixtures.folder("Work", null);
        Fixtures.note("Memo", null);
        ActivityLauncher main = Fixtures.launch();
        // Position 0 is the memo and position 1 the folder, as the taps in this test show.
        tapItem(main, 0);
        Intent openMemo = shadowOf(main).getNextStartedActivity();
        assertEquals(View.GONE, openEditor(openMemo).findViewById(R.id.rlExpired).getVisibility());

        // Day 6 is still inside the trial, so the folder button opens the name editor.
        ShadowSystemClock.advanceBy(Duration.ofDays(6));
        Dialog folderEditor = click(main, R.id.rlBtnNewFolder);
        assertNotNull(folderEditor.findViewById(R.id.etName));
        folderEditor.dismiss();

        // Now 6 + 2 = 8 days have passed, beyond the seven-day trial, so both buttons show the
        // expired dialog.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        for (int button : new int[] {R.id.rlBtnNewNote, R.id.rlBtnNewFolder}) {
            Dialog expired = click(main, button);
            assertNotNull(expired.findViewById(R.id.btnDetails));
            expired.dismiss();
        }
        // Neither locked button started the editor.
        assertNull(shadowOf(main).getNextStartedActivity());
        tapItem(main, 1);
        Dialog expired = click(main, R.id.ibFolderLock);
        assertNotNull(expired.findViewById(R.id.btnDetails));
        Dialog store = click(expired, R.id.btnDetails);
        assertEquals("Trial has expired", text(store, R.id.tvStatus));

        // Reopening the same intent after expiry shows the expired banner and hides the buttons.
        ConfigActivity2 editor = openEditor(openMemo);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rlExpired).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.llButtons).getVisibility());
    }

    @Test
    public void purchaseInTheStoreUnlocksTheMainScreenAndTheEditor() {
        // The price string becomes the purchase button's text.
        BillingClient.addProduct(PRODUCT, "4,99 €");
        Fixtures.note("Memo", null);
        ActivityLauncher main = Fixtures.launch();

        Dialog store = click(main, R.id.rlBtnCart);
        // With no time advanced, the whole seven days remain.
        assertEquals("7 days trial left", text(store, R.id.tvStatus));
        assertEquals("4,99 €", text(store, R.id.btnPurchase));
        ((ViewPager) store.findViewById(R.id.viewPager)).setCurrentItem(3);
        assertEquals(R.drawable.circle_black, imageRes(store, R.id.ivThree));
        assertEquals(R.drawable.circle_gray, imageRes(store, R.id.ivZero));
        click(store, R.id.btnClose);

        // Eight days is past the trial, so the editor shows btnExpired.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        tapItem(main, 0);
        ConfigActivity2 editor = openEditor(shadowOf(main).getNextStartedActivity());
        store = click(editor, R.id.btnExpired);
        assertEquals("Trial has expired", text(store, R.id.tvStatus));
        // The product is marked bought before the purchase tap, so that tap closes the store and
        // unlocks both screens.
        BillingClient.markBought(PRODUCT);
        click(store, R.id.btnPurchase);

        assertFalse(store.isShowing());
        assertEquals(View.GONE, editor.findViewById(R.id.rlExpired).getVisibility());
        assertNotNull(click(main, R.id.rlBtnNewFolder).findViewById(R.id.etName));
        store = click(main, R.id.rlBtnCart);
        assertEquals("Lifetime license active", text(store, R.id.tvStatus));
        assertEquals("Purchased", text(store, R.id.btnPurchase));
    }

    @Test
    public void onlyABoughtProductIsRestoredOrPurchased() {
        BillingClient.addProduct(PRODUCT, "4,99 €");
        ActivityLauncher main = Fixtures.launch();
        Dialog store = click(main, R.id.rlBtnCart);

        // The product is not bought yet, so neither tap closes the store, and restore shows a
        // toast and leaves its button enabled.
        click(store, R.id.btnPurchase);
        click(store, R.id.btnRestore);
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isShowing());
        assertTrue(store.findViewById(R.id.btnRestore).isEnabled());

        BillingClient.markBought(PRODUCT);
        click(store, R.id.btnRestore);
        assertFalse(store.isShowing());
        assertEquals("Purchased", text(click(main, R.id.rlBtnCart), R.id.btnPurchase));
    }

    @Test
    public void infoSectionsToggleAndLinksOpen() {
        ActivityLauncher main = Fixtures.launch();
        Dialog info = click(main, R.id.rlBtnAbout);
        int[][] sections = {{R.id.llWidget, R.id.tvWidget}, {R.id.llMain, R.id.tvMain},
                {R.id.llEdit, R.id.tvEdit}, {R.id.llSelection, R.id.tvSelection},
                {R.id.llSettings, R.id.tvSettings}};
        for (int[] section : sections) {
            // The arrow is the first child of each section's header row.
            ImageView arrow = (ImageView) ((ViewGroup) info.findViewById(section[0])).getChildAt(0);
            click(info, section[0]);
            assertEquals(View.VISIBLE, info.findViewById(section[1]).getVisibility());
            assertEquals(R.drawable.ic_arrow_down_s, shadowOf(arrow.getDrawable()).getCreatedFromResId());
            click(info, section[0]);
            assertEquals(View.GONE, info.findViewById(section[1]).getVisibility());
            assertEquals(R.drawable.ic_arrow_right_s, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        }

        click(info, R.id.llRate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.obbelix.legacy.stickynotes", rate.getDataString());
        click(info, R.id.llContact);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so each row must show the err_no_app_found toast instead.
        shadowOf(main.getApplication()).checkActivities(true);
        for (int row : new int[] {R.id.llRate, R.id.llContact}) {
            // Resetting toasts makes sure the assertion reads the toast from this row, not from
            // the previous one.
            ShadowToast.reset();
            click(info, row);
            assertEquals(main.getString(R.string.err_no_app_found), ShadowToast.getTextOfLatestToast());
        }
    }
}
