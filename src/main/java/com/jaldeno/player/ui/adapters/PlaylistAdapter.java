/*
 * Binds a list of Playlist objects to RecyclerView rows built from the simple list layout. Each
 * row shows the playlist name and either its song count or the empty_folder text when the playlist
 * has no songs. Unlike the other adapters, the popup callback also receives the playlist type as a
 * string. Items live in ArrayAdapter's list, and unload empties that list.
 */
package com.jaldeno.player.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.model.Playlist;
import com.jaldeno.player.utils.MusicUtils;

/**
 * Playlist adapter
 */
public class PlaylistAdapter extends ArrayAdapter<Playlist, ContentHolder> {

    private Context mContext;

    private ClickListener mClickListener;

    /**
     * The implicit super() call gives the adapter a new, empty ArrayList from ArrayAdapter.
     */
    public PlaylistAdapter(Context ctx) {
        mContext = ctx;
    }

    @Override
    public ContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple, parent, false);
        return new ContentHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContentHolder holder, int position) {

        final Playlist playlist = getItem(position);

        holder.mLineOne.get().setText(playlist.getName());

        // A count of zero shows the empty_folder string in place of a "0 songs" style label; any
        // other count uses the Nsongs plural.
        if (playlist.getSongNmb() == 0) {
            holder.mLineTwo.get().setText(mContext.getResources().getString(R.string.empty_folder));
        } else {
            holder.mLineTwo.get().setText(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, playlist.getSongNmb()));
        }

        // With no listener set, the row is bound without click handlers.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        holder.mListItemContainer.get()
                .setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get()
                .setOnClickListener(view ->
                        mClickListener.onPopupMenuClick(playlist.getId(), view,
                                String.valueOf(playlist.getPlayListType())));

    }

    /**
     * Delegates to ArrayAdapter.clear, which empties the list and, while notify-on-change is
     * enabled, calls notifyDataSetChanged.
     */
    public void unload() {
        clear();
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

}
