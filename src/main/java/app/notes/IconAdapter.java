/*
 * Shows a grid of icon choices and marks the one whose row and column match the current selection.
 * The selection arrives as a two-digit index, with the row in the tens and the column in the
 * units. The constructor and setSelectedIndex split it into the selected array. A tap does not
 * change the mark; the holder broadcasts a local intent carrying its position, with an action
 * chosen by the inflated layout, so the mark moves only when setSelectedIndex is called.
 */
package app.notes;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obbelix.legacy.stickynotes.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconHolder> {
    public List<GridIcon> icons = new ArrayList<>();
    /**
     * Static so the static IconHolder can reach it when broadcasting; each new adapter replaces
     * it.
     */
    private static Context appContext;
    /**
     * Row at [0] and column at [1]; for example, index 23 gives row 2, column 3.
     */
    private int[] selected = new int[2];
    private int layoutRes;

    public IconAdapter(Context context, List<GridIcon> icons, int currentIcon, int layoutRes) {
        this.selected[0] = currentIcon / 10;
        this.selected[1] = currentIcon % 10;
        this.icons.addAll(icons);
        this.appContext = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public void onBindViewHolder(IconHolder itemHolder, int position) {
        itemHolder.icon.setImageResource(icons.get(position).iconRes);
        // The mark shows only on an exact row and column match; every other item hides it, so
        // recycled holders do not keep a stale mark.
        if(selected[0] == icons.get(position).row && selected[1] == icons.get(position).column){
            itemHolder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            itemHolder.selectedMark.setVisibility(View.GONE);
        }
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(this.layoutRes, parent, false);
        IconHolder itemHolder = new IconHolder(view);
        // The holder layout sends holderclick; any other layout sends bgclick.
        itemHolder.action = this.layoutRes==R.layout.recyclerview_item_holder?"holderclick":"bgclick";
        return itemHolder;
    }

    public static class IconHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView icon;
        public final ImageView selectedMark;
        public String action;

        public IconHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivImage);
            selectedMark = itemView.findViewById(R.id.ivSelected);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(action);
            // The position can be RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
            intent.putExtra("pos", getAdapterPosition());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    public void setSelectedIndex(int bgIndex) {
        this.selected[0] = bgIndex / 10;
        this.selected[1] = bgIndex % 10;
        // Full refresh, since both the previously marked item and the newly marked one must
        // rebind.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }
}
