/*
 * Binds a list of Genre objects to RecyclerView rows built from the simple list layout. Each row
 * shows the genre name and a song-count label. Items are kept in ArrayAdapter's backing list.
 * Click and popup handlers are attached only if setClickListener has supplied a listener before
 * rows bind. getItemTitle gives each row's first letter through ItemTitleProvider.
 */
package com.jaldeno.player.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.model.Genre;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.ItemTitleProvider;

/**
 * Genre adapter
 */
public class GenreAdapter extends ArrayAdapter<Genre, ContentHolder> implements ItemTitleProvider {

    private Context mContext;
    private ClickListener mClickListener;

    /**
     * The implicit super() call starts the adapter with an empty ArrayList from ArrayAdapter.
     */
    public GenreAdapter(Context ctx) {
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

        final Genre genre = getItem(position);

        getItemTitle(position);

        holder.mLineOne.get().setText(genre.getName());
        // Line two is the label MusicUtils.makeLabel builds from the genre's song count and the
        // Nsongs plural.
        holder.mLineTwo.get().setText(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, genre.getSongNmb()));

        // Rows bound without a listener get no click handlers.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        holder.mListItemContainer.get()
                .setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get()
                .setOnClickListener(view -> mClickListener.onPopupMenuClick(genre.getId(), view, null));

    }

    /**
     * ItemTitleProvider implementation
     */
    @Override
    public String getItemTitle(int position) {
        // Returns the first character of the genre name; an empty name would make substring throw
        // StringIndexOutOfBoundsException.
        return getItem(position).getName().substring(0, 1);
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

}
