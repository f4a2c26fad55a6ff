/*
 * Binds the full song list into simple rows of title, artist and duration, and gives the fast
 * scroller each row's leading title character. Click and popup handlers are attached only when a
 * ClickListener was set before binding.
 */
package com.jaldeno.player.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.ItemTitleProvider;

public class SongAdapter extends ArrayAdapter<Song, ContentHolder> implements ItemTitleProvider {
    private Context mContext;
    private ClickListener mClickListener;

    public SongAdapter(Context mContext) {

        super();
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_simple, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull ContentHolder holder, int position) {

        Song item = getItem(position);
        getItemTitle(position);
        holder.mLineOne.get().setText(item.getName());
        holder.mLineTwo.get().setText(item.mArtistName);
        holder.mLineFour.get().setText(MusicUtils.makeTimeString(mContext, item.mDuration));


        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        // getAdapterPosition is read at click time, so the index reflects the row's current place
        // in the list.
        holder.mListItemContainer.get().setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        // The popup callback gets the song id captured at bind time and a null list type.
        holder.mPopupMenuBtn.get().setOnClickListener(view -> mClickListener.onPopupMenuClick(item.getId(), view, null));
    }

    @Override
    public String getItemTitle(int position) {
        Song song = getItem(position);
        return song.getName().substring(0, 1);
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
