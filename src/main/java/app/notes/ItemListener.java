/*
 * Callbacks through which drag outcomes reach the owner as adapter positions.
 */
package app.notes;

public interface ItemListener {

    void onSelectionStarted(int position);
    void onItemReordered(int pos1, int pos2);
    void onItemChanged(int position);
    void onItemMoved(int pos1, int pos2);
    void onItemMovedToFolder(int pos, int folderPos);
}
