/*
 * Acts as a normal Path while logging the four drawing calls it overrides. addCircle, lineTo,
 * moveTo and quadTo each append an op object with their arguments to one list, then let Path do
 * the real work. The list keeps call order, so it mirrors how the outline was built from those
 * calls. Calls to other Path methods change the shape but add no entry.
 */
package app.notes2;

import android.graphics.Path;

import java.util.ArrayList;

public class RecordingPath extends Path {

    /**
     * Arguments of one addCircle call, including its winding direction.
     */
    public class CircleOp {
        private Direction direction;
        private float centerX;
        private float centerY;
        private float radius;

        public CircleOp(float centerX, float centerY, float radius, Direction direction) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.direction = direction;
        }
    }

    public class LineOp {
        private float x;
        private float y;

        public LineOp(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public class MoveOp {
        private float x;
        private float y;

        public MoveOp(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Arguments of one quadTo call: the control point first, then the end point of the curve.
     */
    public class QuadOp {
        private float controlX;
        private float controlY;
        private float endX;
        private float endY;

        public QuadOp(float controlX, float controlY, float endX, float endY) {
            this.controlX = controlX;
            this.controlY = controlY;
            this.endX = endX;
            this.endY = endY;
        }
    }

    /**
     * Entries are CircleOp, LineOp, MoveOp or QuadOp, one per call, in the order the calls were
     * made.
     */
    private ArrayList<Object> operations = new ArrayList<>();

    @Override
    public void addCircle(float centerX, float centerY, float radius, Direction dir) {
        operations.add(new CircleOp(centerX, centerY, radius, dir));
        super.addCircle(centerX, centerY, radius, dir);
    }

    @Override
    public void lineTo(float x, float y) {
        // Coordinates are absolute, as Path takes them; relative variants such as rLineTo are not
        // overridden here.
        operations.add(new LineOp(x, y));
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        operations.add(new MoveOp(x, y));
        super.moveTo(x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        operations.add(new QuadOp(x1, y1, x2, y2));
        super.quadTo(x1, y1, x2, y2);
    }
}
