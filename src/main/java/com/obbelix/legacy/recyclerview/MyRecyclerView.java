package com.obbelix.legacy.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

    public boolean solidBlack = true;
    public boolean interceptTouch = true;
    public boolean smoothScrollEnabled = true;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A solid color tells View that the list sits on an opaque background, so fading edges are
     * drawn in black. Clearing solidBlack falls back to the base behaviour.
     */
    @Override
    public int getSolidColor() {
        return solidBlack ? Color.parseColor("#000000") : super.getSolidColor();
    }

    /** Cleared, the list leaves touches to its children instead of taking them over to scroll. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return interceptTouch && super.onInterceptTouchEvent(e);
    }

    /** Cleared, a smooth scroll jumps straight to its position. */
    @Override
    public void smoothScrollToPosition(int position) {
        if (smoothScrollEnabled) super.smoothScrollToPosition(position);
        else scrollToPosition(position);
    }
}
