/*
 * Edits one sticky note's text, drawing, style, reminder and lock, then stores it through the
 * notes database and announces the result by local broadcast. onCreate reads the note from the
 * launching intent, sizes the board, pushes the note's fields into the views and wires the
 * listeners. Button handlers change both a Note2 field and its view, and set changed for edits
 * that the text and drawing cannot show. Theme choices live in the "themes" preference and add or
 * remove rows in the two icon lists. Saving happens in onPause unless the note was discarded or
 * trashed, and a note without purchase or active trial opens read-only until a purchase broadcast
 * arrives.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obbelix.legacy.recyclerview.MyRecyclerView;

import androidx.core.content.ContextCompat;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import app.notes.GridIcon;
import app.notes.IconAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.notes2.NotesDatabaseHelper;
import app.notes2.Note2;
import app.notes2.TrialHelper;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ConfigActivity2 extends Activity
{
	/**
	 * Single listener shared by every hide animation; setTarget must be called right before each
	 * hideAnimation start so the intended panel goes GONE when it ends.
	 */
	private AnimationHider animationHider;

	/**
	 * Set by edits that the text and drawing do not reveal, such as style, background or lock;
	 * hasUnsavedChanges checks it first and saveIfChanged clears it after a save.
	 */
	private boolean changed;
	/**
	 * True while a show or hide animation runs; the toolbar ignores clicks meanwhile so a panel
	 * cannot be toggled mid-animation.
	 */
	private boolean animating;
	/**
	 * Set when the note is discarded or moved to trash, so onPause skips saving it.
	 */
	private boolean discarded;

	/**
	 * Parallel to COLOR_DRAWABLES: a note's color number n (1 to 6) maps to index n - 1 in both
	 * arrays, so textColor and penColor must stay within 1..6.
	 */
	public static final int[] COLORS = new int[]{ Color.argb(0xff, 0, 0, 0), Color.argb(0xff, 0, 0x37, 0xa8),
	        Color.argb(0xff, 0x2d, 0x7d, 0x32), Color.argb(0xff, 0xff, 0, 0x32), Color.argb(0xff, 0xff, 0xcd, 0),
	        Color.argb(0xff, 0xff, 0xff, 0xff) };

	public static final int[] COLOR_DRAWABLES = new int[]{ R.drawable.color_1, R.drawable.color_2,
	        R.drawable.color_3, R.drawable.color_4, R.drawable.color_5, R.drawable.color_6 };

	private RelativeLayout noteBoard;
	private MyRecyclerView holdersList;
	private MyRecyclerView backgroundsList;

	private RelativeLayout fontFaceLayout;
	private RelativeLayout fontLayout;
	private ImageButton fontButton;
	private ImageButton fontAlignButton;
	private ImageButton fontColorButton;
	private ImageButton fontSizeButton;

	private RelativeLayout penLayout;
	private ImageButton penButton;
	private ImageButton penUndoButton;
	private ImageButton penThicknessButton;
	private ImageButton penColorButton;
	private ImageButton penEraserButton;

	private RelativeLayout wrenchLayout;
	private ImageButton wrenchButton;
	private ImageButton angleButton;
	private ImageButton lockButton;
	private ImageButton closeButton;
	private ImageButton bellButton;

	private RelativeLayout expiredLayout;
	private Button expiredButton;

	private TextView transparencyText;
	private TextView fontFaceText;
	private MyEditText noteText;

	private IconAdapter backgroundAdapter;
	private IconAdapter holderAdapter;

	/**
	 * True when opened for an app widget or from a reminder tap; then saving refreshes the widget
	 * and OK returns the note as the result.
	 */
	private boolean fromWidget = false;

	private Note2 note;
	private NotesDatabaseHelper noteStore;
	private SharedPreferences prefs;

	private Animation showAnimation;
	private Animation hideAnimation;

	private DrawingView drawingView;

	/**
	 * Carries the widget id back to the caller; set as the canceled result in readIntent and
	 * reused with the note on OK.
	 */
	private Intent resultIntent;
	/**
	 * Board width in pixels, taken from the screen width in portrait or its height in landscape;
	 * see layoutBoard.
	 */
	private int noteSize;
	/**
	 * Read in initAnimations before layout, since layoutBoard branches on it.
	 */
	private int orientation;
	private Point screenSize;
	/**
	 * Kept so a purchase broadcast can dismiss the store dialog.
	 */
	private Dialog storeDialog;

	/**
	 * Copies text, size, alignment and color from the note into the editor and updates the three
	 * option icons. An alignment or size outside the listed cases still reaches the editor but
	 * leaves the button's icon as it was.
	 */
	private void refreshFontUi()
	{
		noteText.setText(note.text);
		noteText.setTextSize(note.textSize);
		noteText.setGravity(note.textAlign);

		switch (note.textAlign)
		{
			case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
				fontAlignButton.setImageResource(R.drawable.font_align_center);
				break;
			case Gravity.TOP | Gravity.LEFT:
				fontAlignButton.setImageResource(R.drawable.font_align_left);
				break;
			case Gravity.TOP | Gravity.RIGHT:
				fontAlignButton.setImageResource(R.drawable.font_align_right);
				break;
			// START alignment shows the left icon; optionClickListener moves it on to center.
			case Gravity.TOP | Gravity.START:
				fontAlignButton.setImageResource(R.drawable.font_align_left);
				break;
		}

		switch (note.textSize)
		{
			case 10:
				fontSizeButton.setImageResource(R.drawable.font_size_st);
				break;
			case 14:
				fontSizeButton.setImageResource(R.drawable.font_size_s);
				break;
			case 18:
				fontSizeButton.setImageResource(R.drawable.font_size_m);
				break;
			case 26:
				fontSizeButton.setImageResource(R.drawable.font_size_l);
				break;
			case 30:
				fontSizeButton.setImageResource(R.drawable.font_size_lt);
				break;
		}

		// textColor 1..6 indexes both arrays; e.g. 4 picks COLORS[3] and COLOR_DRAWABLES[3].
		fontColorButton.setImageResource(COLOR_DRAWABLES[note.textColor - 1]);
		noteText.setTextColor(COLORS[note.textColor - 1]);
	}

	/**
	 * Pushes every stored field of the note into the views; called once from onCreate after
	 * findViews and layoutBoard, since it needs the board and all buttons.
	 */
	private void restoreNoteState()
	{
		// Starts in pen mode: the eraser button shows the eraser icon, matching a drawing view
		// that is not erasing.
		penEraserButton.setImageResource(R.drawable.pen_eraser);

		refreshFontUi();
		// false tells the drawing view that the background comes from the stored note rather than
		// a new pick.
		applyBackground(false);

		// A stored PNG is decoded and set as the drawing view's background bitmap; null or empty
		// bytes leave the view blank.
		byte[] imageBytes = note.imageBytes;
		if (imageBytes != null && imageBytes.length > 0)
			drawingView.setBackgroundBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
		if (drawingView.hasStrokes())
			penUndoButton.setImageResource(R.drawable.pen_undo);

		// Font 0 is the system default, so only numbers above 0 load an asset font; e.g. textFont
		// 3 loads fonts/font3.ttf.
		if (note.textFont > 0)
		{
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/font" + note.textFont + ".ttf");
			if (tf != null)
			{
				noteText.setTypeface(tf);
				fontFaceText.setTypeface(tf);
			}
		}

		// tool 0 is text; any other value selects the pen.
		if (note.tool == 0)
			selectTool(fontButton);
		else
			selectTool(penButton);

		applyRotation();
		updateLockIcon();
		updateBellIcon();
		applyPenSize();
		applyPenColor();
		// Lists come last: their selection uses bgIndex and holderIndex, which the steps above do
		// not change.
		setupLists();
	}

	/**
	 * Asks before clearing the whole drawing and does nothing when the drawing view has no
	 * content. Opened by a long press on the eraser button in pen mode or on the pen button in
	 * eraser mode.
	 */
	private void showDeleteDialog()
	{
		if (!drawingView.hasContent())
			return;

		final Dialog d = new Dialog(this, R.style.MyDialogNoKeyboard);
		d.setContentView(R.layout.dialog_delete_drawing);

		Button btnDelOk = d.findViewById(R.id.btnDelOk);
		Button btnDelCancel = d.findViewById(R.id.btnDelCancel);

		btnDelOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				drawingView.clearDrawing();
				animationHider.setTarget(penLayout);
				penLayout.startAnimation(hideAnimation);
				changed = true;
				// The stored picture and preview are dropped with the strokes; saveNoteContent
				// only replaces imageBytes when the drawing view is dirty.
				note.imageBytes = null;
				note.previewBytes = null;
				// Clearing also leaves eraser mode, restoring the pen icons and the color button
				// with the same steps as the eraser toggle.
				if (drawingView.isEraser())
				{
					penButton.setImageResource(R.drawable.btn_p);
					penEraserButton.setImageResource(R.drawable.pen_eraser);
					penColorButton.setEnabled(true);
					penColorButton.setAlpha(1f);
					drawingView.setEraser(false);
				}

				d.dismiss();
			}
		});

		btnDelCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});

		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	private void showReminderDialog()
	{
		final Dialog d = new Dialog(this, R.style.MyDialogNoKeyboard);
		d.setContentView(R.layout.dialog_reminder);

		ImageView ivClose = d.findViewById(R.id.ivClose);
		Button btnSet = d.findViewById(R.id.btnSet);
		Button btnRemove = d.findViewById(R.id.btnRemove);
		final Button btnDate = d.findViewById(R.id.btnDate);
		final Button btnTime = d.findViewById(R.id.btnTime);
		final DatePicker dp = d.findViewById(R.id.dp);
		final TimePicker tp = d.findViewById(R.id.tp);

		final Calendar calendar = Calendar.getInstance();
		// reminderTime 0 means no reminder: the time picker starts at the current time and Remove
		// stays hidden; otherwise both pickers show the stored time and Remove is shown.
		if (note.reminderTime == 0)
		{
			tp.setHour(calendar.get(Calendar.HOUR_OF_DAY));
			tp.setMinute(calendar.get(Calendar.MINUTE));
		}
		else
		{
			btnRemove.setVisibility(View.VISIBLE);
			calendar.setTime(new Date(note.reminderTime));
			tp.setHour(calendar.get(Calendar.HOUR_OF_DAY));
			tp.setMinute(calendar.get(Calendar.MINUTE));
		}

		// Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects.
		dp.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		// Date and time pickers share one area as two tabs; the tab showing is made unclickable
		// and the other gets the ripple background.
		btnTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dp.setVisibility(View.GONE);
				tp.setVisibility(View.VISIBLE);
				btnDate.setBackground(ContextCompat.getDrawable(ConfigActivity2.this, R.drawable.btn_bg_ripple_tab));
				btnTime.setBackground(ContextCompat.getDrawable(ConfigActivity2.this, R.drawable.transparent));
				btnDate.setClickable(true);
				btnTime.setClickable(false);
			}
		});

		btnDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tp.setVisibility(View.GONE);
				dp.setVisibility(View.VISIBLE);
				btnTime.setBackground(ContextCompat.getDrawable(ConfigActivity2.this, R.drawable.btn_bg_ripple_tab));
				btnDate.setBackground(ContextCompat.getDrawable(ConfigActivity2.this, R.drawable.transparent));
				btnTime.setClickable(true);
				btnDate.setClickable(false);
			}
		});

		btnSet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The five-field set leaves seconds and milliseconds as they were in calendar: the
				// current ones for a new reminder, the stored ones when editing.
				calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getHour(), tp.getMinute());
				note.reminderTime = calendar.getTimeInMillis();
				updateBellIcon();
				// The reminder is written to the database at once, apart from the note's own save
				// in onPause.
				noteStore.updateReminder(note);

				Intent intent = new Intent("reminder_set");
				// Current editor text is copied into the note first so receivers of reminder_set
				// get what is on screen.
				note.text = noteText.getText().toString();
				intent.putExtra("note", note);
				LocalBroadcastManager.getInstance(ConfigActivity2.this).sendBroadcast(intent);

				d.dismiss();
			}
		});

		btnRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Zero is the no-reminder value, so the bell switches to the slashed icon.
				note.reminderTime = 0;
				updateBellIcon();
				noteStore.updateReminder(note);

				Intent intent = new Intent("reminder_set");
				intent.putExtra("note", note);
				LocalBroadcastManager.getInstance(ConfigActivity2.this).sendBroadcast(intent);

				d.dismiss();
			}
		});

		ivClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});

		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	/**
	 * Handles the font, pen and wrench toolbar buttons. Pressing the other tool's button switches
	 * tools; pressing the current tool's button toggles its panel, and opening it hides the wrench
	 * panel. The wrench hides whichever tool panel is open and toggles its own.
	 */
	private View.OnClickListener toolbarClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicks during an animation are dropped so the shared hide listener is not retargeted
			// mid-run.
			if (animating)
				return;

			if (v.getId() == R.id.btnFont)
			{
				if (note.tool == 1)
					selectTool(v);
				else
				{
					if (fontLayout.getVisibility() == View.VISIBLE)
					{
						animationHider.setTarget(fontLayout);
						fontLayout.startAnimation(hideAnimation);
					}
					else
					{
						fontLayout.setVisibility(View.VISIBLE);
						fontLayout.startAnimation(showAnimation);
						if (wrenchLayout.getVisibility() == View.VISIBLE)
						{
							animationHider.setTarget(wrenchLayout);
							wrenchLayout.startAnimation(hideAnimation);
						}
					}
				}
			}
			else if (v.getId() == R.id.btnPen)
			{
				if (note.tool == 0)
					selectTool(v);
				else
				{
					if (penLayout.getVisibility() == View.VISIBLE)
					{
						animationHider.setTarget(penLayout);
						penLayout.startAnimation(hideAnimation);
					}
					else
					{
						penLayout.setVisibility(View.VISIBLE);
						penLayout.startAnimation(showAnimation);
						if (wrenchLayout.getVisibility() == View.VISIBLE)
						{
							animationHider.setTarget(wrenchLayout);
							wrenchLayout.startAnimation(hideAnimation);
						}
					}
				}
			}
			else if (v.getId() == R.id.btnWrench)
			{
				if (fontLayout.getVisibility() == View.VISIBLE)
				{
					animationHider.setTarget(fontLayout);
					fontLayout.startAnimation(hideAnimation);
				}
				else if (penLayout.getVisibility() == View.VISIBLE)
				{
					animationHider.setTarget(penLayout);
					penLayout.startAnimation(hideAnimation);
				}

				if (wrenchLayout.getVisibility() == View.VISIBLE)
				{
					animationHider.setTarget(wrenchLayout);
					wrenchLayout.startAnimation(hideAnimation);
				}
				else
				{
					wrenchLayout.setVisibility(View.VISIBLE);
					wrenchLayout.startAnimation(showAnimation);
				}
			}
		}
	};

	/**
	 * Handles every option button in the panels; each branch updates both the note field and its
	 * view.
	 */
	private View.OnClickListener optionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The eraser changes no content, so it puts back what was changed before it.
			boolean changedBefore = changed;
			changed = true;

			if (v == fontAlignButton)
			{
				// Cycles center -> right -> left -> center
				switch (note.textAlign)
				{
					case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
						noteText.setGravity(Gravity.TOP | Gravity.RIGHT);
						fontAlignButton.setImageResource(R.drawable.font_align_right);
						note.textAlign = Gravity.TOP | Gravity.RIGHT;
						break;
					case Gravity.TOP | Gravity.RIGHT:
						noteText.setGravity(Gravity.TOP | Gravity.LEFT);
						fontAlignButton.setImageResource(R.drawable.font_align_left);
						note.textAlign = Gravity.TOP | Gravity.LEFT;
						break;
					case Gravity.TOP | Gravity.LEFT:
						noteText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						fontAlignButton.setImageResource(R.drawable.font_align_center);
						note.textAlign = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						break;
					// START enters the cycle as if it were left and moves to center.
					case Gravity.TOP | Gravity.START:
						noteText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						fontAlignButton.setImageResource(R.drawable.font_align_center);
						note.textAlign = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						break;
				}
			}
			else if (v == fontColorButton)
			{
				// Color numbers cycle 1..6 and wrap; e.g. 6 goes back to 1.
				if (note.textColor == 6)
					note.textColor = 1;
				else
					note.textColor++;

				fontColorButton.setImageResource(COLOR_DRAWABLES[note.textColor - 1]);
				noteText.setTextColor(COLORS[note.textColor - 1]);
			}
			else if (v == fontSizeButton)
			{
				// Sizes cycle 10, 14, 18, 26, 30 and back to 10; any other stored size restarts at
				// 18.
				switch (note.textSize)
				{
					case 18:
						noteText.setTextSize(26);
						fontSizeButton.setImageResource(R.drawable.font_size_l);
						note.textSize = 26;
						break;
					case 26:
						noteText.setTextSize(30);
						fontSizeButton.setImageResource(R.drawable.font_size_lt);
						note.textSize = 30;
						break;
					case 30:
						noteText.setTextSize(10);
						fontSizeButton.setImageResource(R.drawable.font_size_st);
						note.textSize = 10;
						break;
					case 10:
						noteText.setTextSize(14);
						fontSizeButton.setImageResource(R.drawable.font_size_s);
						note.textSize = 14;
						break;
					case 14:
						noteText.setTextSize(18);
						fontSizeButton.setImageResource(R.drawable.font_size_m);
						note.textSize = 18;
						break;
					default:
						noteText.setTextSize(18);
						fontSizeButton.setImageResource(R.drawable.font_size_m);
						note.textSize = 18;
						break;
				}
			}
			else if (v == penColorButton)
			{
				if (note.penColor == 6)
					note.penColor = 1;
				else
					note.penColor++;

				penColorButton.setImageResource(COLOR_DRAWABLES[note.penColor - 1]);
				drawingView.setPenColor(COLORS[note.penColor - 1]);
			}
			else if (v == penThicknessButton)
			{
				// Thickness steps 4 -> 12 -> 22 -> 4; any size other than 4 or 12, including 22,
				// goes to 4, and the icon shows the new size.
				int thickness = 12;

				if (note.penSize == 4)
				{
					penThicknessButton.setImageResource(R.drawable.pen_size_m);
					thickness = 12;
				}
				else if (note.penSize == 12)
				{
					penThicknessButton.setImageResource(R.drawable.pen_size_l);
					thickness = 22;
				}
				else
				{
					penThicknessButton.setImageResource(R.drawable.pen_size_s);
					thickness = 4;
				}

				drawingView.setPenThickness(thickness);
				note.penSize = thickness;
			}
			else if (v == penUndoButton)
			{
				// Undo only runs when strokes exist.
				if (drawingView.hasStrokes())
					drawingView.undo();
			}
			else if (v == penEraserButton)
			{
				// In eraser mode the pen button shows the eraser icon, the eraser button shows a
				// pen, and the pen color button is disabled at 30% alpha.
				if (drawingView.isEraser())
				{
					penButton.setImageResource(R.drawable.btn_p);
					penEraserButton.setImageResource(R.drawable.pen_eraser);
					penColorButton.setEnabled(true);
					penColorButton.setAlpha(1f);
					drawingView.setEraser(false);
				}
				else
				{
					penButton.setImageResource(R.drawable.btn_e);
					penEraserButton.setImageResource(R.drawable.pen);
					penColorButton.setEnabled(false);
					penColorButton.setAlpha(.3f);
					drawingView.setEraser(true);
				}

				// The pen panel closes after either toggle.
				animationHider.setTarget(penLayout);
				penLayout.startAnimation(hideAnimation);
				changed = changedBefore;
			}
			else if (v == fontFaceLayout)
			{
				// Font numbers cycle 0..12; a value above 12 wraps to 0, the system default.
				if (note.textFont >= 12)
					note.textFont = 0;
				else
					note.textFont++;

				Typeface tf;
				if (note.textFont == 0)
				{
					tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				}
				else
				{
					// A missing or unreadable asset throws a RuntimeException; the default face is
					// used and textFont reset to 0, so the next click tries font 1.
					try
					{
						tf = Typeface.createFromAsset(getAssets(), "fonts/font" + note.textFont + ".ttf");
					}
					catch (RuntimeException e)
					{
						tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
						note.textFont = 0;
					}
				}

				fontFaceText.setTypeface(tf);
				noteText.setTypeface(tf);
			}
			else if (v == angleButton)
			{
				rotateNote();
			}
			else if (v == transparencyText)
			{
				cycleTransparency();
			}
			else if (v == lockButton)
			{
				togglePassword();
			}
			else if (v == bellButton)
			{
				showReminderDialog();
			}
		}
	};

	/**
	 * Steps the board's background alpha 0 -> 63 -> 127 -> 190 -> 255 -> 0 and labels each step as
	 * a quarter percent, e.g. 127 of 255 shows 50%; an unlisted alpha jumps to 255.
	 */
	private void cycleTransparency()
	{
		switch (note.alpha)
		{
			case 0:
				transparencyText.setText("25%");
				note.alpha = 63;
				break;
			case 63:
				transparencyText.setText("50%");
				note.alpha = 127;
				break;
			case 127:
				transparencyText.setText("75%");
				note.alpha = 190;
				break;
			case 190:
				transparencyText.setText("100%");
				note.alpha = 255;
				break;
			case 255:
				transparencyText.setText("0%");
				note.alpha = 0;
				break;
			default:
				transparencyText.setText("100%");
				note.alpha = 255;
				break;
		}

		// mutate() gives this board its own drawable state so the alpha does not spread to other
		// users of the same resource drawable.
		noteBoard.getBackground().mutate().setAlpha(note.alpha);
	}

	/**
	 * Tilts the board's parent through -6, 0 and 6 degrees in a cycle; any other angle resets to
	 * 0.
	 */
	private void rotateNote()
	{
		switch (note.angle)
		{
			case -6:
				note.angle = 0;
				break;
			case 0:
				note.angle = 6;
				break;
			case 6:
				note.angle = -6;
				break;
			default:
				note.angle = 0;
				break;
		}

		((RelativeLayout) noteBoard.getParent()).setRotation(note.angle);
	}

	private void togglePassword()
	{
		// A null password means unlocked. Setting a password goes through
		// the dialog, while removing it happens at once.
		if (note.password == null)
			showPasswordDialog();
		else
		{
			note.password = null;
			Toast.makeText(this, R.string.pass_removed, Toast.LENGTH_SHORT).show();
			updateLockIcon();
			changed = true;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			handleIntent(intent);
		}
	};

	/**
	 * Stores the saved note's text style, pen settings, tool and decor indexes under def_* keys;
	 * it runs on each save, so the keys hold the last saved note's values.
	 */
	private void savePreferences()
	{
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("def_text_size", note.textSize);
		e.putInt("def_text_color", note.textColor);
		e.putInt("def_text_align", note.textAlign);
		e.putInt("def_text_font", note.textFont);
		e.putInt("def_pen_color", note.penColor);
		e.putInt("def_pen_size", note.penSize);
		e.putInt("def_bg", note.bgIndex);
		e.putInt("def_holder", note.holderIndex);
		e.putInt("def_tool", note.tool);
		e.apply();
	}

	/**
	 * Copies the on-screen drawing and text into the note before it is stored. The drawing is only
	 * re-encoded when the drawing view is dirty, so an untouched note keeps its existing
	 * imageBytes.
	 */
	private void saveNoteContent()
	{
		if (drawingView.isDirty())
		{
			drawingView.buildDrawingCache();
			Bitmap b = drawingView.getDCache();
			if (b != null)
			{
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on it.
				b.compress(CompressFormat.PNG, 100, output);
				note.imageBytes = output.toByteArray();
				// The bitmap is recycled and the cache destroyed after the bytes are copied out,
				// freeing the cached pixels.
				b.recycle();
				drawingView.destroyDrawingCache();
			}
		}
		// Refreshing note.text makes hasUnsavedChanges see the current text as saved.
		note.text = noteText.getText().toString();
	}

	private void setThemeEnabled(int theme, boolean enabled)
	{
		// The "themes" preference holds one '0'/'1' flag per theme, theme 1 first
		int i = 1;
		// Positions run from 1 and only the theme's own position is written; a theme past the
		// string's end changes nothing. E.g. enabling theme 5 turns the default 00010 into 00011.
		char[] s = prefs.getString("themes", "00010").toCharArray();
		for (char c : s)
		{
			if (i == theme)
			{
				s[i - 1] = enabled ? '1' : '0';
				prefs.edit().putString("themes", String.valueOf(s)).apply();
				break;
			}
			else
				i++;
		}
	}

	/**
	 * Adds the items of every theme whose flag is 1, in theme order; position i holds theme i + 1.
	 * Each flag must be a digit for parseInt.
	 */
	private void restoreThemes()
	{
		char[] s = prefs.getString("themes", "00010").toCharArray();
		for (int i = 0; i < s.length; i++)
		{
			char b = s[i];
			if (Integer.parseInt(String.valueOf(b)) == 1)
				addThemeItems(i + 1);
		}
	}

	/**
	 * Inserts a theme's backgrounds and holders before the trailing add icon: the last item of
	 * each list is removed, the theme's items appended, and the add icon put back, so it stays
	 * last. Both lists must be non-empty.
	 */
	private void addThemeItems(int theme)
	{
		// Theme 4's items are already in the base lists built by setupBackgroundList and
		// setupHolderList, so nothing is added.
		if (theme == 4)
			return;

		List<GridIcon> backgrounds = backgroundAdapter.icons;
		List<GridIcon> holders = holderAdapter.icons;

		GridIcon addIconBg = backgrounds.remove(backgrounds.size() - 1);
		GridIcon addIconHolder = holders.remove(holders.size() - 1);

		if (theme == 1)
		{
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_10, 1, 0));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_11, 1, 1));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_12, 1, 2));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_13, 1, 3));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_14, 1, 4));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_15, 1, 5));

			holders.add(new GridIcon(R.drawable.holder_10, 1, 0));
			holders.add(new GridIcon(R.drawable.thumb_holder_11, 1, 1));
			holders.add(new GridIcon(R.drawable.thumb_holder_12, 1, 2));
			holders.add(new GridIcon(R.drawable.holder_13, 1, 3));
		}
		else if (theme == 2)
		{
			backgrounds.add(new GridIcon(R.drawable.bg_20, 2, 0));
			backgrounds.add(new GridIcon(R.drawable.bg_21, 2, 1));
			backgrounds.add(new GridIcon(R.drawable.bg_22, 2, 2));
			backgrounds.add(new GridIcon(R.drawable.bg_23, 2, 3));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_24, 2, 4));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_25, 2, 5));

			holders.add(new GridIcon(R.drawable.thumb_holder_20, 2, 0));
			holders.add(new GridIcon(R.drawable.holder_21, 2, 1));
			holders.add(new GridIcon(R.drawable.holder_22, 2, 2));
			holders.add(new GridIcon(R.drawable.thumb_holder_23, 2, 3));
		}
		else if (theme == 3)
		{
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_30, 3, 0));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_31, 3, 1));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_32, 3, 2));
			backgrounds.add(new GridIcon(R.drawable.thumb_bg_33, 3, 3));

			holders.add(new GridIcon(R.drawable.holder_30, 3, 0));
			holders.add(new GridIcon(R.drawable.holder_31, 3, 1));
			holders.add(new GridIcon(R.drawable.holder_32, 3, 2));
			holders.add(new GridIcon(R.drawable.holder_33, 3, 3));
			holders.add(new GridIcon(R.drawable.holder_34, 3, 4));
			holders.add(new GridIcon(R.drawable.holder_35, 3, 5));
		}
		else if (theme == 5)
		{
			// Theme 5 adds holders only; the background list still has its add icon removed and
			// put back unchanged.
			holders.add(new GridIcon(R.drawable.holder_50, 5, 0));
			holders.add(new GridIcon(R.drawable.holder_51, 5, 1));
			holders.add(new GridIcon(R.drawable.holder_52, 5, 2));
			holders.add(new GridIcon(R.drawable.holder_53, 5, 3));
			holders.add(new GridIcon(R.drawable.holder_54, 5, 4));
			holders.add(new GridIcon(R.drawable.holder_55, 5, 5));
		}

		backgrounds.add(addIconBg);
		holders.add(addIconHolder);

		backgroundAdapter.notifyDataSetChanged();
		holderAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the store dialog; the field keeps it so a purchase broadcast can close it.
	 */
	private void showStoreDialog()
	{
		// Any fragment already registered under frStore is removed and the removal executed at
		// once, before the dialog's layout is set; commitAllowingStateLoss lets this run even
		// after the activity's state was saved.
		Fragment prev = getFragmentManager().findFragmentById(R.id.frStore);
		if (prev != null)
		{
			getFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}

		storeDialog = new Dialog(this, R.style.MyDialogNoKeyboard);
		storeDialog.setContentView(R.layout.dialog_store);

		ImageButton btnClose = storeDialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				storeDialog.dismiss();
			}
		});

		storeDialog.setCancelable(true);
		storeDialog.setCanceledOnTouchOutside(true);
		storeDialog.show();
	}

	/**
	 * Shows rows for themes 1, 2, 3 and 5 with add or remove controls built from the themes flags;
	 * theme 4, flag index 3, has no row.
	 */
	private void showThemesDialog()
	{
		final Dialog d = new Dialog(this, R.style.MyDialogNoKeyboard);
		d.setContentView(R.layout.dialog_themes);

		ImageView ivClose = d.findViewById(R.id.ivClose);
		final LinearLayout llOffice = d.findViewById(R.id.llOffice);
		final LinearLayout llOutdoors = d.findViewById(R.id.llOutdoors);
		final LinearLayout llCreepy = d.findViewById(R.id.llCreepy);
		final LinearLayout llXmas = d.findViewById(R.id.llXmas);
		final ImageView ivCircle0 = d.findViewById(R.id.ivCircle0);
		final ImageView ivCircle1 = d.findViewById(R.id.ivCircle1);
		final ImageView ivCircle2 = d.findViewById(R.id.ivCircle2);
		final ImageView ivCircle3 = d.findViewById(R.id.ivCircle3);
		final TextView tvCircle0 = d.findViewById(R.id.tvCircle0);
		final TextView tvCircle1 = d.findViewById(R.id.tvCircle1);
		final TextView tvCircle2 = d.findViewById(R.id.tvCircle2);
		final TextView tvCircle3 = d.findViewById(R.id.tvCircle3);

		String s = prefs.getString("themes", "00010");
		char[] chars = s.toCharArray();

		// A row's second child shows the state: full alpha when the theme is on, half when off;
		// toggleTheme later reads this alpha back as the current state.
		llOffice.getChildAt(1).setAlpha(chars[0] == '0' ? .5f : 1f);
		llOutdoors.getChildAt(1).setAlpha(chars[1] == '0' ? .5f : 1f);
		llCreepy.getChildAt(1).setAlpha(chars[2] == '0' ? .5f : 1f);
		llXmas.getChildAt(1).setAlpha(chars[4] == '0' ? .5f : 1f);

		ivCircle0.setImageResource(chars[0] == '0' ? R.drawable.ic_circle_add : R.drawable.ic_circle_remove);
		ivCircle1.setImageResource(chars[1] == '0' ? R.drawable.ic_circle_add : R.drawable.ic_circle_remove);
		ivCircle2.setImageResource(chars[2] == '0' ? R.drawable.ic_circle_add : R.drawable.ic_circle_remove);
		ivCircle3.setImageResource(chars[4] == '0' ? R.drawable.ic_circle_add : R.drawable.ic_circle_remove);

		tvCircle0.setText(chars[0] == '0' ? getString(R.string.add) : getString(R.string.remove));
		tvCircle1.setText(chars[1] == '0' ? getString(R.string.add) : getString(R.string.remove));
		tvCircle2.setText(chars[2] == '0' ? getString(R.string.add) : getString(R.string.remove));
		tvCircle3.setText(chars[4] == '0' ? getString(R.string.add) : getString(R.string.remove));

		llOffice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleTheme(llOffice, ivCircle0, tvCircle0, 1);
			}
		});

		llOutdoors.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleTheme(llOutdoors, ivCircle1, tvCircle1, 2);
			}
		});

		llCreepy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleTheme(llCreepy, ivCircle2, tvCircle2, 3);
			}
		});

		llXmas.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleTheme(llXmas, ivCircle3, tvCircle3, 5);
			}
		});

		ivClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});

		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	/**
	 * Flips one theme on or off, taking the current state from the row's child alpha rather than
	 * the preference, then updates the row, the icon lists and the stored flag in that order.
	 */
	private void toggleTheme(LinearLayout linearLayout, ImageView circle, TextView circleText, int theme)
	{
		float alpha;

		String text;
		int icon;
		if (linearLayout.getChildAt(1).getAlpha() == 1f)
		{
			text = getString(R.string.add);
			icon = R.drawable.ic_circle_add;
			alpha = .5f;
		}
		else
		{
			text = getString(R.string.remove);
			icon = R.drawable.ic_circle_remove;
			alpha = 1f;
		}

		linearLayout.getChildAt(1).setAlpha(alpha);
		circle.setImageResource(icon);
		circleText.setText(text);

		// Full alpha now means just switched on; e.g. tapping a half-faded Outdoors row passes
		// theme 2 to addThemeItems and writes '1' at index 1.
		if (alpha == 1f)
			addThemeItems(theme);
		else
			removeThemeItems(theme);
		setThemeEnabled(theme, alpha == 1f);
	}

	/**
	 * Removes every background and holder whose row equals the theme. Matches are gathered first
	 * and removed with removeAll, since removing inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	private void removeThemeItems(int theme)
	{
		List<GridIcon> toRemove = new ArrayList<>();
		List<GridIcon> bgItems = backgroundAdapter.icons;
		for (GridIcon gi : bgItems)
		{
			if (gi.row == theme)
				toRemove.add(gi);
		}
		bgItems.removeAll(toRemove);

		toRemove.clear();
		List<GridIcon> holderItems = holderAdapter.icons;
		for (GridIcon gi : holderItems)
		{
			if (gi.row == theme)
				toRemove.add(gi);
		}
		holderItems.removeAll(toRemove);

		backgroundAdapter.notifyDataSetChanged();
		holderAdapter.notifyDataSetChanged();
	}

	private void showTrashDialog()
	{
		final Dialog d = new Dialog(this, R.style.MyDialogNoKeyboard);
		d.setContentView(R.layout.dialog_trash);

		Button btnOk = d.findViewById(R.id.btnOk);
		Button btnCancel = d.findViewById(R.id.btnCancel);
		final CheckBox cbAsk = d.findViewById(R.id.cbAsk);

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A checked box means do not ask again, so the stored flag is its negation;
				// requestClose reads it with default true.
				prefs.edit().putBoolean("ask_to_delete", !cbAsk.isChecked()).apply();
				moveToTrash();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});

		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	/**
	 * Confirms dropping a new note with edits; OK marks it discarded so onPause does not store it,
	 * and finishes with a canceled result.
	 */
	private void showDiscardDialog()
	{
		Dialog d = new Dialog(this, R.style.MyDialogNoKeyboard);
		d.setContentView(R.layout.dialog_discard);

		Button btnOk = d.findViewById(R.id.btnOk);
		Button btnCancel = d.findViewById(R.id.btnCancel);

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				discarded = true;
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				d.dismiss();
			}
		});

		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	/**
	 * Asks for a password to lock the note, in a default-styled dialog with a transparent window
	 * background.
	 */
	private void showPasswordDialog()
	{
		final Dialog d = new Dialog(this);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(R.layout.dialog_set_password);

		Button btnOk = d.findViewById(R.id.btnOk);
		Button btnCancel = d.findViewById(R.id.btnCancel);
		final EditText etPass = d.findViewById(R.id.etPass);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String pass = etPass.getText().toString();
				// An empty entry closes the dialog and leaves the note unlocked.
				if (pass.isEmpty())
				{
					imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
					d.dismiss();
					return;
				}

				note.password = pass;
				Toast.makeText(ConfigActivity2.this, R.string.note_locked, Toast.LENGTH_SHORT).show();
				updateLockIcon();
				changed = true;

				imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
				d.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
				d.dismiss();
			}
		});

		// An outside touch does not close it; both buttons hide the keyboard before dismissing.
		d.setCanceledOnTouchOutside(false);
		d.show();

		etPass.requestFocus();
		// The keyboard is forced open after show so the focused field can be typed into at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Applies the stored angle without stepping it; used when restoring, while rotateNote steps
	 * and then applies.
	 */
	private void applyRotation()
	{
		((RelativeLayout) noteBoard.getParent()).setRotation(note.angle);
	}

	private void updateBellIcon()
	{
		bellButton.setImageResource(note.reminderTime == 0 ? R.drawable.ic_bell_slash : R.drawable.ic_bell_fill);
	}

	/**
	 * Hides the first open panel found, in pen, font, wrench order; one panel per call, since the
	 * single hide listener holds one target.
	 */
	private void closePanels()
	{
		if (penLayout.getVisibility() == View.VISIBLE)
		{
			animationHider.setTarget(penLayout);
			penLayout.startAnimation(hideAnimation);
		}
		else if (fontLayout.getVisibility() == View.VISIBLE)
		{
			animationHider.setTarget(fontLayout);
			fontLayout.startAnimation(hideAnimation);
		}
		else if (wrenchLayout.getVisibility() == View.VISIBLE)
		{
			animationHider.setTarget(wrenchLayout);
			wrenchLayout.startAnimation(hideAnimation);
		}
	}

	/**
	 * Binds all view fields; must run after setContentView and before anything that touches the
	 * views.
	 */
	private void findViews()
	{
		fontLayout = findViewById(R.id.rlFont);
		fontButton = findViewById(R.id.btnFont);
		fontAlignButton = findViewById(R.id.btnFontAlign);
		fontSizeButton = findViewById(R.id.btnFontSize);
		fontColorButton = findViewById(R.id.btnFontColor);

		penLayout = findViewById(R.id.rlPen);
		penButton = findViewById(R.id.btnPen);
		penUndoButton = findViewById(R.id.btnPenUndo);
		penThicknessButton = findViewById(R.id.btnPenThickness);
		penColorButton = findViewById(R.id.btnPenColor);
		penEraserButton = findViewById(R.id.btnPenEraser);

		wrenchLayout = findViewById(R.id.rlWrench);
		wrenchButton = findViewById(R.id.btnWrench);
		angleButton = findViewById(R.id.btnAngle);
		lockButton = findViewById(R.id.btnLock);
		bellButton = findViewById(R.id.btnBell);
		closeButton = findViewById(R.id.ibClose);

		transparencyText = findViewById(R.id.tvTransparency);

		noteText = findViewById(R.id.etText);
		noteBoard = findViewById(R.id.rlBoard);

		drawingView = findViewById(R.id.dvNote);

		holdersList = findViewById(R.id.rvHolders);
		backgroundsList = findViewById(R.id.rvBgs);

		fontFaceLayout = findViewById(R.id.rlFontFace);
		fontFaceText = findViewById(R.id.tvFontFace);

		expiredLayout = findViewById(R.id.rlExpired);
		expiredButton = findViewById(R.id.btnExpired);
	}

	/**
	 * Order matters: initAnimations sets noteStore, orientation and screenSize, which readIntent
	 * and layoutBoard use, and readIntent must supply the note before any view is filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Same fade pair as finish, so opening and closing look alike.
		overridePendingTransition(R.anim.fade_in_enter, R.anim.fade_out_exit);
		// Locking orientation keeps the board size that layoutBoard computes from the orientation
		// read at start.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		registerReceivers();

		prefs = getSharedPreferences("activity_pref", Context.MODE_PRIVATE);

		initAnimations();
		readIntent();

		setContentView(R.layout.activity_config_2);

		RelativeLayout rlMain = findViewById(R.id.rlMain);
		// The main background comes from a color resource named ca_pick_ plus the stored number,
		// 14 by default; e.g. 3 looks up ca_pick_3.
		int color = prefs.getInt("bg_color", 14);
		rlMain.setBackgroundResource(getResources().getIdentifier("ca_pick_" + color, "color", getPackageName()));

		findViews();
		layoutBoard();
		restoreNoteState();
		bindListeners();

		// With neither a purchase nor an active trial, the note opens read-only.
		if (!TrialHelper.isUnlocked(prefs) && !TrialHelper.isTrialActive(prefs))
			setEditable(false);
	}

	private NotificationManager getNotificationManager()
	{
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering the receiver removes it from all eight filters added in registerReceivers.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Saving happens here for every way of leaving: back, OK, close, and moving to the
		// background all pass through onPause; a discarded note is not saved.
		super.onPause();
		if (!discarded)
			saveIfChanged();
	}

	@Override
	public void onBackPressed()
	{
		handleBack();
	}

	/**
	 * Closing is enough here, because onPause does the saving; a widget waiting for the note gets
	 * it saved and returned first.
	 */
	public void onClickOk(View v)
	{
		if (fromWidget)
		{
			// Saving before the result is built lets it carry the stored note with its current
			// text and drawing.
			saveIfChanged();
			resultIntent.putExtra("note", note);
			setResult(RESULT_OK, resultIntent);
		}
		finish();
	}

	/**
	 * Back saves when there are edits by going through onClickOk; otherwise it closes with a
	 * canceled result.
	 */
	private void handleBack()
	{
		if (hasUnsavedChanges())
			onClickOk(null);
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.fade_in_enter, R.anim.fade_out_exit);
	}

	/**
	 * Dispatches local broadcasts from the lists, drawing view and store; each arrives through one
	 * of the action filters in registerReceivers, so getAction is set.
	 */
	private void handleIntent(Intent intent)
	{
		// draw closes the first open panel, as closePanels does.
		if (intent.getAction().equals("draw"))
		{
			if (penLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(penLayout);
				penLayout.startAnimation(hideAnimation);
			}
			else if (fontLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(fontLayout);
				fontLayout.startAnimation(hideAnimation);
			}
			else if (wrenchLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(wrenchLayout);
				wrenchLayout.startAnimation(hideAnimation);
			}
		}
		else if (intent.getAction().equals("noundo"))
		{
			penUndoButton.setImageResource(R.drawable.pen_undo_alpha);
		}
		else if (intent.getAction().equals("undoavail"))
		{
			penUndoButton.setImageResource(R.drawable.pen_undo);
		}
		else if (intent.getAction().equals("holderclick"))
		{
			// Positions outside the list only close panels. The add icon, row -1, opens the themes
			// dialog; any other icon's index is row * 10 + column, e.g. row 2, column 3 gives 23.
			int pos = intent.getIntExtra("pos", 0);
			if (pos < 0 || pos >= holderAdapter.icons.size())
			{
				closePanels();
				return;
			}

			GridIcon gridIcon = holderAdapter.icons.get(pos);
			if (gridIcon.row == -1)
			{
				showThemesDialog();
				return;
			}

			note.holderIndex = (gridIcon.row * 10) + gridIcon.column;
			holderAdapter.setSelectedIndex(note.holderIndex);
			changed = true;
			closePanels();
		}
		else if (intent.getAction().equals("bgclick"))
		{
			int pos = intent.getIntExtra("pos", 0);
			if (pos < 0 || pos >= backgroundAdapter.icons.size())
			{
				closePanels();
				return;
			}

			changed = true;
			GridIcon gridIcon = backgroundAdapter.icons.get(pos);
			if (gridIcon.row == -1)
			{
				showThemesDialog();
				return;
			}

			note.bgIndex = (gridIcon.row * 10) + gridIcon.column;
			backgroundAdapter.setSelectedIndex(note.bgIndex);
			// Unlike a holder pick, a background pick is drawn at once, passing true so the
			// drawing view knows the background was changed.
			applyBackground(true);
			closePanels();
		}
		else if (intent.getAction().equals("action_purchase_made"))
		{
			if (storeDialog != null && storeDialog.isShowing())
				storeDialog.dismiss();

			// A purchase records the unlock in prefs and makes the note editable again; a refund
			// makes it read-only.
			TrialHelper.unlock(prefs);
			setEditable(true);
		}
		else if (intent.getAction().equals("action_purchase_refunded"))
		{
			setEditable(false);
		}
	}

	/**
	 * Hides the view set by setTarget when the hide animation ends and keeps the animating flag in
	 * step. One instance serves every panel, so each caller sets the target right before starting
	 * hideAnimation.
	 */
	private class AnimationHider implements AnimationListener
	{
		View target;

		@Override
		public void onAnimationEnd(Animation animation)
		{
			animating = false;
			if (target != null)
				target.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			animating = true;
		}

		public void setTarget(View v)
		{
			target = v;
		}
	}

	/**
	 * Close button: a new note is dropped, asking first when it has edits; an existing note is
	 * moved to the trash, asking first unless ask_to_delete was turned off.
	 */
	private void requestClose()
	{
		if (getIntent().getBooleanExtra("is_new", false))
		{
			if (hasUnsavedChanges())
				showDiscardDialog();
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else
		{
			if (prefs.getBoolean("ask_to_delete", true))
				showTrashDialog();
			else
				moveToTrash();
		}
	}

	/**
	 * Only acts when a view has focus, since the keyboard is hidden through that view's window
	 * token.
	 */
	private void hideKeyboard()
	{
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Makes text (tool 0) or pen (tool 1) current, swapping the highlighted button, and hides the
	 * other tool's panel or else the wrench panel. Ids other than the two buttons do nothing.
	 */
	private void selectTool(View v)
	{
		if (v.getId() == R.id.btnFont)
		{
			noteText.setActive(true);
			note.tool = 0;
			fontButton.setBackgroundResource(R.drawable.white_circle);
			penButton.setBackgroundResource(R.drawable.transparent);

			if (penLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(penLayout);
				penLayout.startAnimation(hideAnimation);
			}
			else if (wrenchLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(wrenchLayout);
				wrenchLayout.startAnimation(hideAnimation);
			}
		}
		else if (v.getId() == R.id.btnPen)
		{
			// The keyboard is hidden before the editor goes inactive, so it does not stay open
			// over the drawing.
			hideKeyboard();
			noteText.setActive(false);
			note.tool = 1;
			fontButton.setBackgroundResource(R.drawable.transparent);
			penButton.setBackgroundResource(R.drawable.white_circle);

			if (fontLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(fontLayout);
				fontLayout.startAnimation(hideAnimation);
			}
			else if (wrenchLayout.getVisibility() == View.VISIBLE)
			{
				animationHider.setTarget(wrenchLayout);
				wrenchLayout.startAnimation(hideAnimation);
			}
		}
	}

	/**
	 * Besides loading the panel animations, sets noteStore, clears the flags and reads orientation
	 * and screen size, all needed before readIntent and layoutBoard.
	 */
	private void initAnimations()
	{
		noteStore = NotesDatabaseHelper.getInstance(this);

		animating = false;
		changed = false;

		orientation = getResources().getConfiguration().orientation;

		Display display = getWindowManager().getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);

		showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_bubble_on);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_bubble_off);

		// The show listener only tracks animating; hiding a view is left to AnimationHider.
		showAnimation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				animating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				animating = false;
			}
		});

		animationHider = new AnimationHider();
		hideAnimation.setAnimationListener(animationHider);
	}

	/**
	 * Text counts as changed when it differs from note.text, which the editor was filled from and
	 * which saveNoteContent refreshes.
	 */
	private boolean hasUnsavedChanges()
	{
		if (changed)
			return true;

		String currentText = noteText.getText().toString();
		if (!currentText.equals(note.text))
			return true;

		if (drawingView.isDirty())
			return true;

		return false;
	}

	/**
	 * Trashing is done by whoever receives note_moved_to_trash, keyed by creationDate; discarded
	 * stops onPause from saving the note back.
	 */
	private void moveToTrash()
	{
		Intent intent = new Intent("note_moved_to_trash");
		intent.putExtra("m2t_id", note.creationDate);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		discarded = true;
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * One receiver takes every action; handleIntent tells them apart.
	 */
	private void registerReceivers()
	{
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("holderclick"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("bgclick"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_purchase_made"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("action_purchase_refunded"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("draw"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("noundo"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("undoavail"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("full_feature_toggle"));
	}

	/**
	 * Stores the note when it has edits or is still new. After the first save is_new is cleared in
	 * the intent, so later pauses save only on edits and notifyNoteUpdated reports the note as new
	 * once.
	 */
	private void saveIfChanged()
	{
		boolean isNew = getIntent().getBooleanExtra("is_new", false);

		if (hasUnsavedChanges() || isNew)
		{
			// Content first so the stored note holds the current drawing and text, then the
			// defaults, then the database row.
			saveNoteContent();
			savePreferences();
			noteStore.saveNote(note);
			changed = false;

			notifyNoteUpdated(isNew);
			if (isNew)
				getIntent().putExtra("is_new", false);
		}
	}

	/**
	 * Scrolls each list so the selected icon sits centered: the offset is half the display width
	 * minus half an icon, e.g. a 1080 px display at density 3 gives a 300 px background icon and
	 * an offset of 390. The first icon whose matchesIndex accepts the note's index is used, or
	 * position 0 if none does.
	 */
	private void scrollToSelection()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
		        getResources().getDisplayMetrics());
		int iconWidthBg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
		        getResources().getDisplayMetrics());

		int xOffsetBg = (width / 2) - (iconWidthBg / 2);
		int posBg = 0;
		for (int i = 0; i < backgroundAdapter.icons.size(); ++i)
		{
			GridIcon gi = backgroundAdapter.icons.get(i);
			if (gi.matchesIndex(note.bgIndex))
			{
				posBg = i;
				break;
			}
		}

		LinearLayoutManager llm = (LinearLayoutManager) backgroundsList.getLayoutManager();
		llm.scrollToPositionWithOffset(posBg, xOffsetBg);

		int xOffset = (width / 2) - (iconWidth / 2);
		int posHolder = 0;
		for (int i = 0; i < holderAdapter.icons.size(); ++i)
		{
			GridIcon gi = holderAdapter.icons.get(i);
			if (gi.matchesIndex(note.holderIndex))
			{
				posHolder = i;
				break;
			}
		}

		llm = (LinearLayoutManager) holdersList.getLayoutManager();
		llm.scrollToPositionWithOffset(posHolder, xOffset);
	}

	/**
	 * Widget edits broadcast item_updated_from_widget and rebuild the widget's views and list
	 * data; other edits broadcast note_updated with the is_new flag.
	 */
	private void notifyNoteUpdated(boolean isNew)
	{
		if (fromWidget)
		{
			Intent intent = new Intent("item_updated_from_widget");
			intent.putExtra("item", note);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			AppWidgetManager.getInstance(this).updateAppWidget(note.widgetId,
			        MyWidgetProvider.createRemoteViews(this, note));
			AppWidgetManager.getInstance(this).notifyAppWidgetViewDataChanged(note.widgetId, R.id.lvLayout);
		}
		else
		{
			Intent intent = new Intent("note_updated");
			intent.putExtra("note", note);
			intent.putExtra("is_new", isNew);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * Toolbar buttons go to toolbarClickListener and option buttons to optionClickListener; long
	 * presses, the editor and the close button get their own handlers.
	 */
	private void bindListeners()
	{
		expiredButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showStoreDialog();
			}
		});

		fontButton.setOnClickListener(toolbarClickListener);
		penButton.setOnClickListener(toolbarClickListener);
		wrenchButton.setOnClickListener(toolbarClickListener);

		fontAlignButton.setOnClickListener(optionClickListener);
		fontColorButton.setOnClickListener(optionClickListener);
		fontSizeButton.setOnClickListener(optionClickListener);
		fontFaceLayout.setOnClickListener(optionClickListener);

		penUndoButton.setOnClickListener(optionClickListener);
		penThicknessButton.setOnClickListener(optionClickListener);
		penColorButton.setOnClickListener(optionClickListener);
		penEraserButton.setOnClickListener(optionClickListener);

		angleButton.setOnClickListener(optionClickListener);
		lockButton.setOnClickListener(optionClickListener);
		bellButton.setOnClickListener(optionClickListener);

		transparencyText.setOnClickListener(optionClickListener);

		penEraserButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press on the eraser button in pen mode, or on the pen button in eraser
				// mode, offers to clear the drawing.
				if (!drawingView.isEraser())
					showDeleteDialog();
				return true;
			}
		});

		penButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (drawingView.isEraser())
					showDeleteDialog();
				return true;
			}
		});

		penUndoButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press on undo redoes.
				drawingView.redo();
				return true;
			}
		});

		// Tapping the text closes one open panel, in the same order as closePanels.
		noteText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (penLayout.getVisibility() == View.VISIBLE)
				{
					animationHider.setTarget(penLayout);
					penLayout.startAnimation(hideAnimation);
				}
				else if (fontLayout.getVisibility() == View.VISIBLE)
				{
					animationHider.setTarget(fontLayout);
					fontLayout.startAnimation(hideAnimation);
				}
				else if (wrenchLayout.getVisibility() == View.VISIBLE)
				{
					animationHider.setTarget(wrenchLayout);
					wrenchLayout.startAnimation(hideAnimation);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestClose();
			}
		});
	}

	/**
	 * Labels the current alpha without changing it and applies it to the board; an unlisted alpha
	 * is labelled 100% but applied as stored.
	 */
	private void updateTransparency()
	{
		switch (note.alpha)
		{
			case 255:
				transparencyText.setText("100%");
				break;
			case 190:
				transparencyText.setText("75%");
				break;
			case 127:
				transparencyText.setText("50%");
				break;
			case 63:
				transparencyText.setText("25%");
				break;
			case 0:
				transparencyText.setText("0%");
				break;
			default:
				transparencyText.setText("100%");
				break;
		}

		noteBoard.getBackground().mutate().setAlpha(note.alpha);
	}

	/**
	 * Loads the drawable named by getBgName, a fresh drawable each time, so updateTransparency
	 * reapplies the alpha right after.
	 */
	private void applyBackground(boolean bgChanged)
	{
		drawingView.setBgChanged(bgChanged);
		noteBoard.setBackground(getDrawable(getResources().getIdentifier(note.getBgName(), "drawable", getPackageName())));
		updateTransparency();
	}

	/**
	 * Empty and null passwords both show the open lock. Each call also starts the hide animation
	 * on the wrench panel, including the call from restoreNoteState.
	 */
	private void updateLockIcon()
	{
		lockButton.setImageResource(
		        note.password == null || note.password.isEmpty() ? R.drawable.ico_lock_opened : R.drawable.ico_lock_fill);
		animationHider.setTarget(wrenchLayout);
		wrenchLayout.startAnimation(hideAnimation);
	}

	/**
	 * Width is the screen width in portrait or its height in landscape; height is a quarter less
	 * when a margin was applied and a fifth less otherwise. E.g. portrait on a 1080 px wide screen
	 * with a nonzero note_margin: width 1080, height 1080 - 270 = 810.
	 */
	private void layoutBoard()
	{
		int margin = 0;
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			noteSize = screenSize.x;
			margin = (int) getResources().getDimension(R.dimen.note_margin);

			// In portrait the margins go on the parent, the view that rotateNote turns.
			RelativeLayout parent = (RelativeLayout) noteBoard.getParent();
			RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
			parentParams.leftMargin = margin;
			parentParams.rightMargin = margin;
		}
		else
			noteSize = screenSize.y;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noteBoard.getLayoutParams();
		params.width = noteSize;
		params.height = noteSize - (margin == 0 ? (noteSize / 5) : (noteSize / 4));
		((RelativeLayout) noteBoard.getParent()).updateViewLayout(noteBoard, params);
	}

	/**
	 * penColor must be 1..6, like textColor.
	 */
	private void applyPenColor()
	{
		drawingView.setPenColor(COLORS[note.penColor - 1]);
		penColorButton.setImageResource(COLOR_DRAWABLES[note.penColor - 1]);
	}

	/**
	 * Unknown sizes show the small icon but still pass their value to the drawing view.
	 */
	private void applyPenSize()
	{
		int drawable;
		switch (note.penSize)
		{
			case 4:
				drawable = R.drawable.pen_size_s;
				break;
			case 12:
				drawable = R.drawable.pen_size_m;
				break;
			case 22:
				drawable = R.drawable.pen_size_l;
				break;
			default:
				drawable = R.drawable.pen_size_s;
				break;
		}

		penThicknessButton.setImageResource(drawable);
		drawingView.setPenThickness(note.penSize);
	}

	/**
	 * With a widget id the note comes from the note extra or else the database row for that
	 * widget; with action reminder_tap or with no action it comes from the note extra. Any other
	 * case, including no extras, ends with a new Note2.
	 */
	private void readIntent()
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			int id = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
			if (id != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				fromWidget = true;

				Note2 n = extras.getParcelable("note");
				if (n != null)
					note = n;
				else
				{
					// A failed lookup leaves note null, so a new note is created below.
					try
					{
						note = (Note2) noteStore.getNoteByWidgetId(id);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (intent.getAction() != null)
			{
				if (intent.getAction().equals("reminder_tap"))
				{
					fromWidget = true;
					note = intent.getParcelableExtra("note");
				}
			}
			else
				note = extras.getParcelable("note");
		}

		if (note == null)
			note = new Note2(null, this);

		// Cancels any notification posted under this note's creationDate cast to int.
		getNotificationManager().cancel((int) note.creationDate);

		resultIntent = new Intent();
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, note.widgetId);
		// Canceled is the default result, so leaving without OK reports no change to the caller.
		setResult(RESULT_CANCELED, resultIntent);
	}

	/**
	 * Read-only hides the lists and buttons, stops keyboard input with TYPE_NULL while keeping the
	 * text selectable, and shows the expired panel whose button opens the store. Editable undoes
	 * this and activates the editor only for the text tool.
	 */
	private void setEditable(boolean editable)
	{
		if (editable)
		{
			holdersList.setVisibility(View.VISIBLE);
			backgroundsList.setVisibility(View.VISIBLE);
			findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
			noteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			noteText.setTextIsSelectable(true);
			noteText.setActive(note.tool == 0);
			expiredLayout.setVisibility(View.GONE);
		}
		else
		{
			holdersList.setVisibility(View.GONE);
			backgroundsList.setVisibility(View.GONE);
			findViewById(R.id.llButtons).setVisibility(View.GONE);
			noteText.setActive(true);
			noteText.setInputType(InputType.TYPE_NULL);
			noteText.setSingleLine(false);
			noteText.setTextIsSelectable(true);
			expiredLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the base backgrounds, rows 0 and 4, ending with the add icon at row and column -1,
	 * which addThemeItems keeps last and handleIntent answers with the themes dialog.
	 */
	private void setupBackgroundList()
	{
		List<GridIcon> backgrounds = new ArrayList<GridIcon>();

		backgrounds.add(new GridIcon(R.drawable.bg_00, 0, 0));
		backgrounds.add(new GridIcon(R.drawable.bg_01, 0, 1));
		backgrounds.add(new GridIcon(R.drawable.bg_02, 0, 2));
		backgrounds.add(new GridIcon(R.drawable.bg_03, 0, 3));
		backgrounds.add(new GridIcon(R.drawable.bg_04, 0, 4));
		backgrounds.add(new GridIcon(R.drawable.bg_05, 0, 5));

		backgrounds.add(new GridIcon(R.drawable.bg_40, 4, 0));
		backgrounds.add(new GridIcon(R.drawable.bg_41, 4, 1));
		backgrounds.add(new GridIcon(R.drawable.bg_42, 4, 2));

		GridIcon addIconBg = new GridIcon(R.drawable.add_decor, -1, -1);
		backgrounds.add(addIconBg);

		// The adapter gets note.bgIndex as its selected index.
		backgroundAdapter = new IconAdapter(this, backgrounds, note.bgIndex, R.layout.recyclerview_item_bg);
		backgroundsList.interceptTouch = false;
		backgroundsList.setHasFixedSize(true);
		backgroundsList.setAdapter(backgroundAdapter);

		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Landscape lays the list out vertically, portrait horizontally.
		LinearLayoutManager llm = new LinearLayoutManager(this, landscape ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
		backgroundsList.setLayoutManager(llm);

		OverScrollDecoratorHelper.setUpOverScroll(backgroundsList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

		RecyclerViewOverScrollDecorAdapter callback = new RecyclerViewOverScrollDecorAdapter(backgroundsList);
		new HorizontalOverScrollBounceEffectDecorator(callback);
	}

	/**
	 * Both adapters must exist before restoreThemes edits their lists, and scrolling waits until
	 * all theme items are in.
	 */
	private void setupLists()
	{
		setupBackgroundList();
		setupHolderList();
		restoreThemes();
		scrollToSelection();
	}

	/**
	 * Same as setupBackgroundList but for holders: rows 0 and 4, the add icon last, and
	 * note.holderIndex selected.
	 */
	private void setupHolderList()
	{
		List<GridIcon> holders = new ArrayList<GridIcon>();
		holders.add(new GridIcon(R.drawable.holder_00, 0, 0));
		holders.add(new GridIcon(R.drawable.thumb_holder_2, 0, 1));
		holders.add(new GridIcon(R.drawable.holder_02, 0, 2));

		holders.add(new GridIcon(R.drawable.holder_40, 4, 0));
		holders.add(new GridIcon(R.drawable.holder_41, 4, 1));
		holders.add(new GridIcon(R.drawable.holder_42, 4, 2));
		holders.add(new GridIcon(R.drawable.holder_43, 4, 3));

		GridIcon addIconHolder = new GridIcon(R.drawable.add_decor, -1, -1);
		holders.add(addIconHolder);

		holderAdapter = new IconAdapter(this, holders, note.holderIndex, R.layout.recyclerview_item_holder);
		holdersList.interceptTouch = false;
		holdersList.setHasFixedSize(true);
		holdersList.setAdapter(holderAdapter);

		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		LinearLayoutManager llm = new LinearLayoutManager(this, landscape ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
		holdersList.setLayoutManager(llm);

		OverScrollDecoratorHelper.setUpOverScroll(holdersList, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

		RecyclerViewOverScrollDecorAdapter callback = new RecyclerViewOverScrollDecorAdapter(holdersList);
		new HorizontalOverScrollBounceEffectDecorator(callback);
	}
}
