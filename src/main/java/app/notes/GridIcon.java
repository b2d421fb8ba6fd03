package app.notes;

/**
 * Only columns 0 to 9 can match an index. For example, 23 means row 2, column 3.
 */
public class GridIcon {
    public int iconRes;
    public int row;
    public int column;

    public GridIcon(int iconRes, int row, int column) {
        this.iconRes = iconRes;
        this.row = row;
        this.column = column;
    }

    // The index holds the row in its tens and the column in its units.
    public boolean matchesIndex(int n) {
        return row == n / 10 && column == n % 10;
    }
}
