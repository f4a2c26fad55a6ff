/*
 * Binds a list of Album objects to RecyclerView rows inflated from the detailed list layout. Each
 * ContentHolder gets the album name, a line joining the artist name with a song count, and cover
 * art that Glide loads from the media store album-art URI. Items live in the list held by
 * ArrayAdapter, so data arrives through its add, addAll and related methods. Row clicks and popup
 * clicks are wired only if setClickListener has run before binding. getItemTitle supplies a
 * one-letter title per position for ItemTitleProvider.
 */
package com.jaldeno.player.ui.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.model.Album;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.ItemTitleProvider;

public class AlbumAdapter extends ArrayAdapter<Album, ContentHolder> implements ItemTitleProvider {

    private Context mContext;
    private ClickListener mClickListener;

    private final String SEPARATOR_STRING = " / ";

    /**
     * Parsed once and shared by every instance; each row appends its own album id to this base
     * URI.
     */
    private static final Uri mArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * The implicit super() call starts the adapter with ArrayAdapter's new, empty ArrayList.
     */
    public AlbumAdapter(Activity ctx) {
        mContext = ctx;
    }

    @Override
    public ContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_detailed, parent, false);
        return new ContentHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContentHolder holder, int position) {
        final Album album = getItem(position);

        getItemTitle(position);

        holder.mLineOne.get().setText(album.getName());

        // Line two is the artist name, the " / " separator, then the label MusicUtils.makeLabel
        // builds from the song count and the Nsongs plural.
        StringBuilder mStringBuilderLineTwo = new StringBuilder(album.mArtistName)
                .append(SEPARATOR_STRING)
                .append(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, album.mSongNumber));
        holder.mLineTwo.get().setText(mStringBuilderLineTwo);

        // For example, album id 42 yields the album-art URI ending in /42; Glide then loads that
        // image asynchronously into the row's image view.
        Uri albumCoverUri = ContentUris.withAppendedId(mArtworkUri, Long.valueOf(album.getId()));
        Glide.with(mContext)
                .load(albumCoverUri)
                .into(holder.mImage.get());

        // With no listener set, the row gets no click handlers at all, so setClickListener must be
        // called before rows bind.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        // The position is read through getAdapterPosition when the click happens, not taken from
        // the bind-time position, so it follows items that shift without a rebind.
        holder.mListItemContainer.get()
                .setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get()
                .setOnClickListener(view -> mClickListener.onPopupMenuClick(album.getId(), view, null));

    }

    /**
     * ItemTitleProvider implementation
     */
    @Override
    public String getItemTitle(int position) {
        // Returns the first character of the name, for example "A" for "Abbey Road"; an empty name
        // makes substring throw StringIndexOutOfBoundsException.
        return getItem(position).getName().substring(0, 1);
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
