/*
 * Turns long-press drags in the notes grid into one of three outcomes: a reorder, a drop into a
 * folder, or the start of selection mode. Each outcome is reported to an ItemListener. The item
 * touch framework drives the callbacks: onSelectedChanged records where a drag began, and onMove
 * records the latest target and shifts the item live. chooseDropTarget highlights a hovered folder
 * (view type 1) in red, and onChildDraw clears that highlight when the item comes back near its
 * own place. On release, clearView reads the shared fields dragFrom, dragTo, folderTarget and
 * inFolderDrag to pick the outcome, then resets them.
 */
package app.notes;

import android.graphics.Canvas;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.notes2.Folder;

import com.obbelix.legacy.recyclerview.MyRecyclerView;
import com.obbelix.legacy.stickynotes.R;

import java.util.List;

public class DragCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every drag outcome decided here, as adapter positions.
     */
    private final ItemListener listener;
    /**
     * Gates long-press dragging; NoteAdapter turns it off while selection mode is on.
     */
    private boolean dragEnabled = true;
    /**
     * Together with dragEnabled, decides whether getMovementFlags offers any drag direction.
     */
    private boolean reorderEnabled = true;
    private MyRecyclerView recyclerView;
    /**
     * Item side length, used by onChildDraw to judge how close the dragged item is to its own
     * place.
     */
    private int viewSize;

    /**
     * Adapter position where the current drag began, or -1 when no drag is in progress.
     */
    private int dragFrom = -1;
    /**
     * Last position onMove moved the item to; it stays -1 if the item never passed over another,
     * which clearView reads as a plain long press.
     */
    private int dragTo = -1;
    /**
     * Adapter position of the folder currently highlighted as a drop target, or -1 if none.
     */
    private int folderTarget = -1;
    /**
     * True from the moment a drag goes idle with a folder highlighted until clearView hands the
     * item to that folder.
     */
    private boolean inFolderDrag = false;

    public DragCallback(ItemListener listener, MyRecyclerView recyclerView, int viewSize) {
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.viewSize = viewSize;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragFrom = viewHolder.getAdapterPosition();
            // Enlarges the lifted item; clearView scales it back to 1.
            viewHolder.itemView.setScaleX(1.15f);
            viewHolder.itemView.setScaleY(1.15f);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // A drag that ends while a folder is highlighted becomes a folder drop.
            inFolderDrag = folderTarget != -1;
        }
    }


    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder current, List<RecyclerView.ViewHolder> dropTargets,
                                        int curX, int curY) {
        // Only the first candidate is examined; if it is a folder and none is highlighted yet, it
        // becomes folderTarget and its icon turns red.
        NoteAdapter.NoteHolder h = (NoteAdapter.NoteHolder) dropTargets.get(0);
        if (folderTarget == -1 && h.getItemViewType() == 1) {
            folderTarget = h.getAdapterPosition();

            int size = 0;
            // noteCount picks the empty or filled red icon; if the lookup throws, size stays 0 and
            // the empty icon is used.
            try {
                size = ((Folder) h.getOwner().getItems().get(folderTarget)).noteCount;
            } catch (Exception ignored) {}
            ((ImageView) h.itemView.findViewById(R.id.ivFolder)).setImageResource((size == 0) ?
                    R.drawable.folder_red_empty : R.drawable.folder_red);
        }
        // The library still chooses the actual target, so onMove follows as usual.
        return super.chooseDropTarget(current, dropTargets, curX, curY);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        System.out.println("clearview");
        viewHolder.itemView.setScaleX(1f);
        viewHolder.itemView.setScaleY(1f);

        // Outcomes in priority order: a folder drop; a release with no move (dragTo still -1),
        // which starts selection at dragFrom; or a real move, reported only when the end differs
        // from the start.
        if (inFolderDrag) {
            inFolderDrag = false;
            // The item's current position is used rather than dragFrom, because onMove has already
            // shifted the item.
            listener.onItemMovedToFolder(viewHolder.getAbsoluteAdapterPosition(), folderTarget);
            folderTarget = -1;
        } else if (dragFrom != -1 && dragTo == -1) {
            listener.onSelectionStarted(dragFrom);
        } else if (dragFrom != -1 && dragTo != -1) {
            if (dragFrom != dragTo) {
                listener.onItemReordered(dragFrom, dragTo);
            }
        }
        // Cleared so the next drag starts fresh.
        dragTo = -1;
        dragFrom = -1;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe stays 0, so no swipe is ever offered; dragging is allowed in all four directions
        // only when both flags are on.
        int dragFlag = 0;
        int swipeFlag = 0;

        if (dragEnabled && reorderEnabled) {
            dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT
                    | ItemTouchHelper.RIGHT;
        }

        return makeMovementFlags(dragFlag, swipeFlag);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (!inFolderDrag) {
            // fix is a fifth of the item size, and the test holds when both offsets lie within fix
            // of zero. For example, viewSize 200 gives fix 40, so the highlight clears for dX and
            // dY strictly between -40 and 40.
            int fix = viewSize / 5;
            // Once the dragged item is back near its own place, the highlighted folder is reset.
            if (dY + fix > 0 &&
                    dY + viewSize - fix < viewSize &&
                    dX + fix > 0 &&
                    dX + viewSize - fix < viewSize && folderTarget != -1) {
                // Rebinding the folder restores its normal icon.
                listener.onItemChanged(folderTarget);
                folderTarget = -1;
            }
        } else {
            // After a folder drop the item stays hidden while it animates back; the next bind sets
            // its alpha to 1 again.
            viewHolder.itemView.setAlpha(0);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Fills dragFrom in case onSelectedChanged did not.
        if (dragFrom == -1)
            dragFrom = viewHolder.getAdapterPosition();
        dragTo = target.getAdapterPosition();

        // Moving onto a target whose getItemViewType() is 1 drops the current folder highlight.
        if (folderTarget != -1 && target.getItemViewType() == 1) {
            listener.onItemChanged(folderTarget);
            folderTarget = -1;
        }
        // The adapter moves the item at once so the grid follows the finger; returning true tells
        // the helper the move took place.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public boolean isLongPressDragEnabled() {
        return this.dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setReorderEnabled(boolean reorderEnabled) {
        this.reorderEnabled = reorderEnabled;
    }


}
