/*
 * Lets the user draw freehand strokes with a finger or stylus over an optional background bitmap,
 * with undo, redo, an eraser and clearing. Touch events pass through touchDown, touchMove and
 * touchUp, which build the current path. On release the path is stored with its paint in strokes,
 * and onDraw repaints every stored stroke and then the one in progress. Undo and redo move records
 * between strokes and undoneStrokes. Local broadcasts named undoavail, noundo and draw report when
 * undo becomes possible or impossible and when a touch begins.
 */
package com.obbelix.legacy.stickynotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import app.notes2.DrawingRecord;
import app.notes2.RecordingPaint;
import app.notes2.RecordingPath;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends AppCompatImageView {
    Context context;

    private RecordingPath path;
    private RecordingPaint paint;
    /**
     * Committed strokes in drawing order; the last element is the one undo removes.
     */
    private List<DrawingRecord> strokes = new ArrayList<>();
    /**
     * Redo stack: undo pushes onto its end and redo pops from it, so redo restores strokes in
     * reverse order of undoing.
     */
    private List<DrawingRecord> undoneStrokes = new ArrayList<>();
    private int penColor;
    private int penThickness;
    private boolean eraser;
    /**
     * Set by touchUp and clearDrawing and never reset in this class, so once true it stays true
     * for the life of the view.
     */
    private boolean dirty;
    /**
     * When true, the next onSizeChanged keeps the stored width and height and only clears this
     * flag, so one size change is ignored.
     */
    private boolean bgChanged;
    /**
     * True from touchDown until touchMove accepts a point; still true at touchUp means the touch
     * did not move far enough and becomes a dot.
     */
    private boolean strokeStarted;
    private float lastX;
    private float lastY;
    public int width;
    public int height;
    /**
     * Cleared when a second pointer goes down, so the rest of that gesture is ignored until the
     * next ACTION_DOWN.
     */
    private boolean tracking = true;
    public boolean stylusOnly = false;
    private boolean hasBitmap = false;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context c) {
        context = c;
        path = new RecordingPath();
        hasBitmap = false;
        eraser = false;
        dirty = false;
        bgChanged = false;
        penThickness = 4;
        penColor = Color.BLACK;
        updatePaint(false);
        // The software layer renders the view into its own bitmap, which is where the CLEAR-mode
        // eraser paint removes pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Builds a new paint object instead of changing the old one, because committed DrawingRecords
     * keep a reference to the paint they were drawn with. Eraser mode uses three times the pen
     * width, e.g. thickness 4 gives 12, and CLEAR mode.
     */
    private void updatePaint(boolean er) {
        paint = new RecordingPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(penColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if(er) {
            paint.setStrokeWidth(penThickness * 3);
            PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            paint.setXfermode(mode);
        } else {
            paint.setStrokeWidth(penThickness);
            paint.setXfermode(null);
        }
    }

    /**
     * Ignores points within 4 pixels on both axes of the last accepted point; lastX and lastY then
     * stay put, so small moves add up until one passes the threshold.
     */
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if(dx >= 4 || dy >= 4) {
            // Curves with the previous point as control and ends at the midpoint, e.g. last
            // (10,10) and new (16,12) curve to (13,11), which smooths the line.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            strokeStarted = false;
        }
    }

    private void touchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        strokeStarted = true;
    }

    /**
     * Commits the current path to strokes and starts a fresh one, so later moves never alter a
     * stored stroke.
     */
    private void touchUp(float x, float y) {
        dirty = true;
        // A new stroke leaves nothing to redo.
        undoneStrokes.clear();

        // a touch without movement leaves a filled dot
        if(strokeStarted) {
            // The dot uses its own FILL paint built from the current colour, because the shared
            // stroke paint is STROKE style.
            RecordingPaint tPaint = new RecordingPaint();
            tPaint.setColor(penColor);
            tPaint.setStyle(Paint.Style.FILL);
            tPaint.setAntiAlias(true);

            // Pen dot radius is half the pen width so its diameter equals the line width, e.g.
            // thickness 4 gives radius 2; the eraser dot uses radius equal to the thickness, e.g.
            // 4.
            float r;
            if(isEraser()) {
                tPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                r = penThickness;
            } else {
                tPaint.setXfermode(null);
                r = penThickness / 2f;
            }

            path.addCircle(x, y, r, Path.Direction.CW);
            strokes.add(new DrawingRecord(path, tPaint));

            path = new RecordingPath();
            // first stroke
            if (strokes.size() == 1) {
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("undoavail"));
            }
        } else {
            // Ends at the last accepted point, not at the lift position passed in.
            path.lineTo(lastX, lastY);
            strokes.add(new DrawingRecord(path, paint));

            if(strokes.size() == 1) {
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("undoavail"));
            }
            path = new RecordingPath();
        }
    }

    /**
     * Removes the background image and every stroke, empties the redo stack and reports that undo
     * is no longer possible.
     */
    public void clearDrawing() {
        setImageBitmap(null);
        hasBitmap = false;
        strokes.clear();
        undoneStrokes.clear();
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("noundo"));
        dirty = true;
        // Re-runs the size handler with the stored size; if bgChanged is set this only clears it,
        // otherwise width and height stay the same.
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    /**
     * Returns null when no strokes exist, even if a background bitmap is shown.
     */
    public Bitmap getDCache() {
        if(strokes.size() > 0)
            return getDrawingCache();
        return null;
    }

    /**
     * Serialises the stroke list with Java object serialisation; returns null if writing throws an
     * IOException.
     */
    public byte[] getStrokesDataOld() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream o = new ObjectOutputStream(b);
            o.writeObject(strokes);
            return b.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When the move makes strokes hold exactly one record, undo has just become possible again, so
     * undoavail is sent.
     */
    public void redo() {
        if(undoneStrokes.size() > 0) {
            strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));
            if(strokes.size() == 1)
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("undoavail"));
            invalidate();
        }
    }

    /**
     * A null bitmap is ignored, leaving the current image and hasBitmap unchanged.
     */
    public void setBackgroundBitmap(Bitmap b) {
        if(b == null)
            return;
        setImageBitmap(b);
        hasBitmap = true;
    }

    /**
     * The noundo check runs before removal: with one stroke left, removing it leaves nothing to
     * undo.
     */
    public void undo() {
        if(strokes.size() == 1)
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("noundo"));
        if(strokes.size() > 0) {
            undoneStrokes.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the background image first, so strokes paint over it and eraser
        // strokes can clear it.
        super.onDraw(canvas);
        // draw saved strokes
        for(DrawingRecord dr : strokes)
            canvas.drawPath(dr.getPath(), dr.getPaint());

        // draw current stroke
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change while bgChanged is set is skipped once, keeping the earlier dimensions.
        if(!bgChanged) {
            width = w;
            height = h;
        } else {
            bgChanged = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In stylus-only mode any event whose first pointer is not a stylus is refused by
        // returning false.
        if(event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS && stylusOnly)
            return false;
        float x, y;

        x = event.getX();
        y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                touchDown(x, y);
                invalidate();
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("draw"));
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-pointer moves extend the path.
                if(tracking && event.getPointerCount() == 1) {
                    touchMove(x, y);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(tracking) {
                    touchUp(event.getX(), event.getY());
                    invalidate();
                }
                break;
            // A second pointer stops the stroke; it is not committed and stays on screen as the
            // current path until the next touch-down resets it.
            case MotionEvent.ACTION_POINTER_DOWN:
                tracking = false;
                break;
        }
        return true;
    }

    public void setEraser(boolean b) {
        eraser = b;
        updatePaint(b);
    }

    public void setPenColor(int color) {
        penColor = color;
        updatePaint(eraser);
    }

    public void setPenThickness(int thickness) {
        penThickness = thickness;
        updatePaint(eraser);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * True for strokes or a background image, unlike hasStrokes, which counts strokes only.
     */
    public boolean hasContent() {
        return strokes.size() > 0 || hasBitmap;
    }

    public boolean isEraser() {
        return eraser;
    }

    public boolean hasStrokes() {
        return strokes.size() > 0;
    }

    public void setBgChanged(boolean b) {
        bgChanged = b;
    }
}
