/*
 * Shows a fixed copy of notes and folders in a picker grid, using the same note and folder layouts
 * as the main grid. Taps are reported by broadcasting itemclickpick with the tapped position. The
 * constructor copies the given list into items, so later additions or removals in the caller's
 * list are not seen. Note2 entries are view type 0 and get full note styling; every other entry is
 * bound as a folder showing its colour, title and count.
 */
package app.notes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import com.obbelix.legacy.stickynotes.ConfigActivity2;
import com.obbelix.legacy.stickynotes.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.PickerHolder> {
    /**
     * Static so the static PickerHolder can reach it when broadcasting; each new adapter replaces
     * it.
     */
    private static Context appContext;
    /**
     * The adapter's own list, filled once by the constructor.
     */
    public List<Note> items = new ArrayList<>();
    /**
     * One square LayoutParams shared by every created view.
     */
    private RelativeLayout.LayoutParams itemParams;

    public PickerAdapter(Context context, List<Note> items, int itemSize) {
        this.items.addAll(items);
        this.appContext = context;
        this.itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
    }

    /**
     * Builds a name such as folder3 or folder3_empty and resolves it at run time; a name with no
     * matching drawable yields 0.
     */
    private int getFolderDrawableId(int bgNumber, boolean empty) {
        String resName = "folder" + bgNumber;
        if (empty) resName = resName + "_empty";
        return appContext.getResources().getIdentifier(resName, "drawable", appContext.getPackageName());
    }

    @Override
    public void onBindViewHolder(PickerHolder itemHolder, int position) {
        Note item = this.items.get(position);

        if (getItemViewType(position) == 0) {
            final Note2 note = (Note2) item;

            String bgName = note.getBgName();
            // The note's alpha is applied to the background drawable itself, rather than picking a
            // suffixed drawable by name.
            Drawable bgDr = appContext.getDrawable(appContext.getResources().getIdentifier(bgName, "drawable", appContext.getPackageName()));
            if (bgDr != null) bgDr.setAlpha(note.alpha);
            itemHolder.background.setBackground(bgDr);
            // Text and drawing are bound whether or not the note has a password.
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
                typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/font" + note.textFont + ".ttf");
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

            itemHolder.holderIcon.setImageResource(note.getHolderResId(appContext));
            // Applies the note's stored tilt.
            itemHolder.itemView.setRotation(note.angle);
        } else {
            Folder folder = (Folder) item;
            // The folder's own colour is shown, empty or filled by its note count; the picker has
            // no selected state.
            itemHolder.folderIcon.setImageResource(getFolderDrawableId(folder.bgColor, folder.noteCount == 0));
            itemHolder.title.setText(folder.title);
            itemHolder.countText.setText(String.valueOf(folder.noteCount));
        }
    }

    @Override
    public PickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
        // Size is set once per created view, not on every bind.
        view.setLayoutParams(itemParams);

        return new PickerHolder(view);
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Note2 is view type 0; anything else is bound as a folder.
        return items.get(position) instanceof Note2 ? 0 : 1;
    }

    /**
     * One holder class serves both layouts; views absent from the inflated layout are left null.
     */
    public static class PickerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView checkmark;
        public final TextView title;
        public final TextView countText;
        public final ImageView holderIcon;
        public final ImageView drawingIcon;
        public final RelativeLayout background;
        public final ImageView folderIcon;

        public PickerHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvText);
            checkmark = view.findViewById(R.id.ivSelected);
            // The root view's id tells the note layout from the folder layout.
            if (view.getId() == R.id.rvItemNote) {
                background = view.findViewById(R.id.rlBg);
                holderIcon = view.findViewById(R.id.ivHolder);
                drawingIcon = view.findViewById(R.id.ivDrawing);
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
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("itemclickpick");
            // The position can be -1 if the holder is no longer bound.
            intent.putExtra("pos", getAdapterPosition());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }
}
