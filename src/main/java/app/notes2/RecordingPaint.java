/*
 * Acts as a normal Paint while logging style changes. The setColor, setStrokeWidth and setStyle
 * overrides each append an op object holding the new value to one list before applying it.
 * setXfermode logs to a second list. Both lists grow in call order and are private to this class.
 */
package app.notes2;

import android.graphics.Paint;
import android.graphics.Xfermode;

import java.util.ArrayList;

public class RecordingPaint extends Paint {

    public class ColorOp {
        private int color;

        public ColorOp(int color) {
            this.color = color;
        }
    }

    public class StrokeWidthOp {
        private float width;

        public StrokeWidthOp(float width) {
            this.width = width;
        }
    }

    public class StyleOp {
        private Style style;

        public StyleOp(Style style) {
            this.style = style;
        }
    }

    public class XfermodeOp extends Xfermode {
        private int mode;

        public XfermodeOp(int mode) {
            this.mode = mode;
        }
    }

    /**
     * One entry per color, stroke-width or style call, mixed in call order; each entry is a
     * ColorOp, StrokeWidthOp or StyleOp.
     */
    private ArrayList<Object> operations = new ArrayList<>();
    private ArrayList<Object> xfermodeOps = new ArrayList<>();

    @Override
    public void setColor(int color) {
        operations.add(new ColorOp(color));
        super.setColor(color);
    }

    @Override
    public void setStrokeWidth(float width) {
        operations.add(new StrokeWidthOp(width));
        super.setStrokeWidth(width);
    }

    @Override
    public void setStyle(Style style) {
        operations.add(new StyleOp(style));
        super.setStyle(style);
    }

    @Override
    public Xfermode setXfermode(Xfermode xfermode) {
        // Only whether a transfer mode was set is kept: 1 for any non-null Xfermode, 0 when it is
        // cleared with null; which mode it was is not recorded.
        xfermodeOps.add(new XfermodeOp(xfermode == null ? 0 : 1));
        return super.setXfermode(xfermode);
    }
}
