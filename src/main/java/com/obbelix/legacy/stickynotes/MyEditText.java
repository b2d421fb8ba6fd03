/*
 * An edit text that can be switched off: while inactive it consumes no touches and runs no click,
 * so events reach the views behind it. It starts active, and setActive changes focus, cursor and
 * clickability together.
 */
package com.obbelix.legacy.stickynotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {
    private boolean active;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initActive();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only a tap that takes the focus is clicked here; super clicks the others itself.
        if(event.getAction() == MotionEvent.ACTION_UP && !isFocused()){
            performClick();
        }
        // Returning false while inactive leaves the touch unconsumed, so a parent can handle it.
        if (active)
            return super.onTouchEvent(event);

        return false;

    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        if (active)
            return super.performClick();

        return false;
    }

    /**
     * Turning off drops focus and hides the cursor; turning on takes focus at once.
     */
    public void setActive(boolean active) {
        this.active = active;
        setFocusableInTouchMode(active);
        setFocusable(active);
        if (active)
            requestFocus();
        else
            clearFocus();
        setCursorVisible(active);
        setClickable(active);

    }

    private void initActive() {
            active = true;

    }

}
