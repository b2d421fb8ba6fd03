/*
 * Binds notes and folders into the main grid and turns drag and tap events into list changes or
 * local broadcasts. The list is not owned here: getItems returns the open folder's notes in view
 * mode 4 and the launcher activity's current items otherwise. Every method therefore reads through
 * getItems, and the activity sees each change. As an ItemListener, it moves items live during a
 * drag and gives each moved note a new order value from its neighbours. It then broadcasts
 * reorders, folder drops and selection start for the activity to handle. Selection is kept in
 * selectedItems and shown as a checkmark.
 */
package app.notes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.notes2.Folder;
import app.notes2.Note;
import app.notes2.Note2;

import com.obbelix.legacy.stickynotes.ActivityLauncher;
import com.obbelix.legacy.stickynotes.ConfigActivity2;
import com.obbelix.legacy.stickynotes.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder> implements ItemListener {
    /**
     * Must be set before setSelectionMode is called, because that method toggles dragging through
     * it.
     */
    public DragCallback dragCallback;
    /**
     * Selected items, held by reference; bind shows a checkmark for each one found here.
     */
    public List<Note> selectedItems = new ArrayList<>();
    public boolean selectionMode;
    /**
     * 4 shows the contents of folder; any other value shows the activity's list.
     */
    public int viewMode;
    /**
     * Folder whose notes are shown in view mode 4; when non-null, addItem and removeItem keep its
     * noteCount in step.
     */
    public Folder folder;
    private ActivityLauncher activity;
    private boolean dragFlag = false;
    private int itemSize;
    /**
     * One square LayoutParams shared by every bound item; setItemSize rebuilds it.
     */
    private RelativeLayout.LayoutParams itemParams;

    public NoteAdapter(ActivityLauncher activity, Folder folder, int itemSize, int viewMode) {
        this.activity = activity;
        this.folder = folder;
        this.itemSize = itemSize;
        this.itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        this.selectionMode = false;
        this.viewMode = viewMode;
    }

    /**
     * Builds a name such as folder3 or folder3_empty and resolves it at run time; a name with no
     * matching drawable yields 0.
     */
    private int getFolderDrawableId(int bgNumber, boolean empty) {
        String resName = "folder" + bgNumber;
        if (empty) resName = resName + "_empty";
        return this.activity.getResources().getIdentifier(resName, "drawable", this.activity.getPackageName());
    }

    public void addItem(int idx, Note item) {
        getItems().add(idx, item);
        // Ties the note to this adapter's folder (possibly null) before the count and view are
        // updated.
        item.setFolder(this.folder);
        if (this.folder != null)
            this.folder.noteCount++;
        notifyItemInserted(idx);
    }

    public List<Note> getItems() {
        if (viewMode == 4) {
            return folder.getNotes();
        } else {
            return activity.currentItems;
        }
    }

    /**
     * creationDate serves as the id; returns the index of the first match, or -1 if there is none.
     */
    public int indexOfId(long id) {
        for (Note note : getItems()) {
            if (note.creationDate == id)
                return getItems().indexOf(note);
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(NoteHolder itemHolder, int position) {
        // Alpha is reset here because DragCallback hides an item dropped into a folder.
        itemHolder.itemView.setAlpha(1f);
        itemHolder.itemView.setLayoutParams(itemParams);
        itemHolder.checkmark.setVisibility(selectedItems.contains(getItems().get(position)) ? View.VISIBLE : View.GONE);
        // A non-null password shows the lock and, for notes, blanks the title and drawing.
        itemHolder.lockIcon.setVisibility((getItems().get(position).password == null) ? View.GONE : View.VISIBLE);

        if (getItemViewType(position) == 0) {
            // Note2 is view type 0; any other item is treated as a Folder.
            Note2 note = (Note2) getItems().get(position);

            if (note.password == null) {
                itemHolder.title.setText(note.text);
                itemHolder.title.setGravity(Gravity.TOP | note.textAlign);
                // textColor is 1-based into COLORS.
                itemHolder.title.setTextColor(ConfigActivity2.COLORS[note.textColor - 1]);

                Typeface typeface;
                if (note.textFont == 0) {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                } else {
                    // Nonzero fonts load from assets by number; for example, textFont 2 loads
                    // fonts/font2.ttf.
                    typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/font" + note.textFont + ".ttf");
                }
                itemHolder.title.setTypeface(typeface);
                itemHolder.title.setTextSize(note.textSize);

                if (note.imageBytes != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(note.imageBytes, 0, note.imageBytes.length);
                    itemHolder.drawingIcon.setImageBitmap(b);
                } else {
                    // Resource 0 clears any drawing left on a recycled holder.
                    itemHolder.drawingIcon.setImageResource(0);
                }
            } else {
                itemHolder.title.setText("");
                itemHolder.drawingIcon.setImageResource(0);
            }

            String bgName = note.getBgName();
            // Alpha 0 uses bg_none, 255 uses the plain background, and any other value a suffixed
            // variant; for example, alpha 128 on background X gives X_128.
            if (note.alpha == 0) {
                bgName = "bg_none";
            } else if (note.alpha != 255) {
                bgName = bgName + "_" + note.alpha;
            }
            itemHolder.background.setBackgroundResource(activity.getResources().getIdentifier(bgName, "drawable", activity.getPackageName()));
            itemHolder.holderIcon.setImageResource(note.getHolderResId(activity));
            itemHolder.itemView.setRotation(note.angle);
        } else {
            Folder folder = (Folder) getItems().get(position);
            int res;
            // Inside a folder, selected folders turn red; everywhere else a folder shows its own
            // colour, empty or filled.
            if (viewMode == 4 && selectedItems.contains(folder)) {
                res = folder.noteCount != 0 ? R.drawable.folder_red : R.drawable.folder_red_empty;
            } else {
                res = getFolderDrawableId(folder.bgColor, folder.noteCount == 0);
            }
            itemHolder.folderIcon.setImageResource(res);
            itemHolder.title.setText(folder.title);
            itemHolder.countText.setText(String.valueOf(folder.noteCount));
            // INVISIBLE keeps the count's space when the folder is locked.
            itemHolder.countText.setVisibility((folder.password != null) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater;
        View view;

        // View type 0 inflates the note layout; every other type inflates the folder layout.
        if (viewType == 0) {
            layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.recyclerview_item_note, parent, false);
        } else {
            layoutInflater = LayoutInflater.from(parent.getContext());
            view = layoutInflater.inflate(R.layout.recyclerview_item_folder_2, parent, false);
        }

        return new NoteHolder(view);
    }

    public void removeItem(int position) {
        // -1, as returned by indexOfId for a missing id, is ignored.
        if (position == -1)
            return;
        getItems().remove(position);
        if (this.folder != null)
            this.folder.noteCount--;
        notifyItemRemoved(position);
    }

    public void setItemSize(int size) {
        this.itemSize = size;
        this.itemParams = new RelativeLayout.LayoutParams(this.itemSize, this.itemSize);
    }

    public void setSelectionMode(boolean selectionMode, int selectedPos) {
        this.selectionMode = selectionMode;
        // Dragging is turned off while selecting and back on when leaving.
        this.dragCallback.setDragEnabled(!selectionMode);
        // Entering with a valid position adds that one item. Leaving, or entering with an
        // out-of-range position, clears every selection and rebinds the whole grid.
        if (selectionMode && selectedPos > -1 && selectedPos < getItems().size()) {
            selectedItems.add(getItems().get(selectedPos));
            notifyItemChanged(selectedPos);
        } else {
            selectedItems.clear();
            notifyDataSetChanged();
        }
    }

    public void replaceItem(int idx, Note note) {
        if (note == null)
            return;
        // An index past the end is ignored.
        if (idx > getItems().size() - 1)
            return;
        getItems().set(idx, note);
        note.setFolder(this.folder);
        notifyItemChanged(idx);
    }

    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItems().get(position) instanceof Note2 ? 0 : 1;
    }

    @Override
    public void onSelectionStarted(int pos) {
        Intent intent = new Intent("startselectionmode");
        intent.putExtra("pos", pos);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public void onItemReordered(int pos1, int pos2) {
        // Only the item now at pos2 is sent; pos1 is not used.
        if (pos2 >= 0 && pos2 < getItems().size()) {
            Intent intent = new Intent("reorderoccured");
            intent.putExtra("item", getItems().get(pos2));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    @Override
    public void onItemMoved(int pos1, int pos2) {
        if (pos1 == pos2)
            return;
        if (pos1 >= 0 && pos1 < getItems().size() && pos2 >= 0 && pos2 < getItems().size()) {
            // Remove-then-insert shifts the items in between; for example, moving 1 to 3 in
            // [a,b,c,d] gives [a,c,d,b].
            getItems().add(pos2, getItems().remove(pos1));
            notifyItemMoved(pos1, pos2);
            Note note = getItems().get(pos2);
            // The moved note's order is recomputed from its new neighbours. The top gets the
            // current time, the bottom gets half of the value above it, and any other slot gets
            // the midpoint; for example, neighbours 100 and 60 give 80.
            if (pos2 == 0) {
                note.order = System.currentTimeMillis();
            } else if (pos2 == getItems().size() - 1) {
                note.order = getItems().get(pos2 - 1).order / 2;
            } else {
                note.order = midpoint(getItems().get(pos2 - 1).order, getItems().get(pos2 + 1).order);
            }
        }
    }

    @Override
    public void onItemMovedToFolder(int pos1, int folderPos) {
        // Both positions must be in range and the target must be a Folder; the actual move is left
        // to the receiver of itemmovedtofolder.
        if (pos1 >= 0 && pos1 < getItems().size() && folderPos >= 0 && folderPos < getItems().size()) {
            Note folder = getItems().get(folderPos);
            if (folder instanceof Folder) {
                Intent intent = new Intent("itemmovedtofolder");
                intent.putExtra("folder", folder);
                intent.putExtra("item", getItems().get(pos1));
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        }
    }

    private long midpoint(long order, long order2) {
        // Integer average, rounded toward zero.
        return (order + order2) / 2;
    }

    @Override
    public void onItemChanged(int position) {
        // Rebinding lets a folder that DragCallback highlighted show its normal icon again.
        notifyItemChanged(position);
    }

    /**
     * One holder class serves both layouts; views absent from the inflated layout are left null.
     */
    public static class NoteHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final ImageView checkmark;
        public final TextView title;
        public final TextView countText;
        public final ImageView holderIcon;
        public final ImageView drawingIcon;
        public final RelativeLayout background;
        public final ImageView folderIcon;
        public final ImageView lockIcon;

        public NoteHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvText);
            checkmark = view.findViewById(R.id.ivSelected);
            lockIcon = view.findViewById(R.id.ivLock);
            // The root view's id tells the note layout from the folder layout.
            if (view.getId() == R.id.rvItemNote) {
                holderIcon = view.findViewById(R.id.ivHolder);
                drawingIcon = view.findViewById(R.id.ivDrawing);
                background = view.findViewById(R.id.rlBg);
                countText = null;
                folderIcon = null;
            } else {
                background = null;
                holderIcon = null;
                drawingIcon = null;
                countText = view.findViewById(R.id.tvCount);
                folderIcon = view.findViewById(R.id.ivFolder);
            }
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // A short fade gives tap feedback before the click is broadcast.
            v.setAlpha(0.5f);
            v.animate().alpha(1f).setDuration(300).start();
            Intent intent = new Intent("itemclick");
            // The position can be -1 if the holder is no longer bound.
            intent.putExtra("pos", getAdapterPosition());
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
        }

        @Override
        public boolean onLongClick(View v) {
            Intent intent = new Intent("itemlongclick");
            intent.putExtra("pos", getAdapterPosition());
            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        public NoteAdapter getOwner() {
            // Lets DragCallback reach the adapter that bound this holder, to read a folder's note
            // count.
            return (NoteAdapter) getBindingAdapter();
        }
    }
}
