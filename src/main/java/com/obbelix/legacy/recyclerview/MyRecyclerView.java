package com.obbelix.legacy.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

    public boolean solidBlack = true;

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
}
