/*
 * Binds a list of Artist objects to RecyclerView rows inflated from the simple list layout. Each
 * ContentHolder shows the artist name and a second line that combines an album count with a song
 * count. There is no artwork. The items are kept in ArrayAdapter's list. Click and popup handlers
 * are attached only once setClickListener has supplied a listener. getItemTitle provides each
 * row's first letter through ItemTitleProvider.
 */
package com.jaldeno.player.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.model.Artist;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.ItemTitleProvider;

public class ArtistAdapter extends ArrayAdapter<Artist, ContentHolder> implements ItemTitleProvider {

    private Context mContext;

    private final String SEPARATOR_STRING = " / ";

    private ClickListener mClickListener;

    /**
     * The implicit super() call gives this adapter a new, empty backing ArrayList from
     * ArrayAdapter.
     */
    public ArtistAdapter(Activity ctx) {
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

        final Artist artist = getItem(position);

        getItemTitle(position);

        holder.mLineOne.get().setText(artist.getName());

        // Builds the album-count label from the Nalbums plural, adds " / ", then appends the
        // song-count label from Nsongs.
        StringBuilder mStringBuilderLineTwo = new StringBuilder(MusicUtils.makeLabel(mContext, R.plurals.Nalbums, artist.mAlbumNumber))
                .append(SEPARATOR_STRING)
                .append(MusicUtils.makeLabel(mContext, R.plurals.Nsongs, artist.mSongNumber));
        holder.mLineTwo.get().setText(mStringBuilderLineTwo);


        // Rows bound while no listener is set get no click handlers.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        holder.mListItemContainer.get()
                .setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get()
                .setOnClickListener(view -> mClickListener.onPopupMenuClick(artist.getId(), view, null));


    }

    /**
     * ItemTitleProvider implementation
     */
    @Override
    public String getItemTitle(int position) {
        // Takes the first character of the artist name; an empty name would make substring throw.
        return getItem(position).getName().substring(0, 1);
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
