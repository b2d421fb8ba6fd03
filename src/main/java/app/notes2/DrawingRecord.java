/*
 * Pairs a recorded path with the recorded paint used to draw it; the constructor sets both and the
 * getters only read them.
 */
package app.notes2;

public class DrawingRecord {
    private RecordingPaint paint;
    private RecordingPath path;

    public DrawingRecord(RecordingPath path, RecordingPaint paint) {
        this.path = path;
        this.paint = paint;
    }

    public RecordingPaint getPaint() {
        return paint;
    }

    public RecordingPath getPath() {
        return path;
    }
}
