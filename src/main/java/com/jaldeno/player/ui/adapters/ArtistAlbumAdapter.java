/*
 * Binds an artist's albums to RecyclerView rows built from the detailed list layout. Each row
 * shows the album title, a line with the song count and an optional year, and cover art loaded by
 * Glide from the media store album-art URI. Unlike AlbumAdapter, it omits the artist name and does
 * not implement ItemTitleProvider. Items are held in ArrayAdapter's list, and handlers are wired
 * only after setClickListener has been called.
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

public class ArtistAlbumAdapter extends ArrayAdapter<Album, ContentHolder> {

    private Context mContext;
    private ClickListener mClickListener;

    private final String SEPARATOR_STRING = " / ";

    /**
     * Parsed once for the class; each bound row appends its album id to form that album's cover
     * URI.
     */
    private static final Uri mArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * The implicit super() call starts the adapter with an empty ArrayList from ArrayAdapter.
     */
    public ArtistAlbumAdapter(Activity ctx) {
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

        String title = album.getName();

        holder.mLineOne.get().setText(title);

        // Begins line two with the Nsongs label built by MusicUtils.makeLabel from the album's
        // song count.
        StringBuilder mStringBuilderLineTwo = new StringBuilder(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, album.mSongNumber));
        // The year and its " / " separator are added only when mYear is non-null, so a yearless
        // album shows just the song count.
        if (album.mYear != null) {
            mStringBuilderLineTwo
                    .append(SEPARATOR_STRING)
                    .append(album.mYear);
        }
        holder.mLineTwo.get().setText(mStringBuilderLineTwo);

        // For example, album id 7 gives the album-art URI ending in /7, which Glide loads
        // asynchronously into the image view.
        Uri albumCoverUri = ContentUris.withAppendedId(mArtworkUri, Long.valueOf(album.getId()));
        Glide.with(mContext)
                .load(albumCoverUri)
                .into(holder.mImage.get());

        // Stops here when no listener is set, leaving the row without click handlers.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        holder.mListItemContainer.get()
                .setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get()
                .setOnClickListener(view -> mClickListener.onPopupMenuClick(album.getId(), view, null));
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
