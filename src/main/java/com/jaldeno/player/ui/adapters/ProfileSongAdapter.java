/*
 * Binds Song rows for several profile screens into a RecyclerView, choosing the row layout and the
 * second-line text by a display setting fixed at construction. When a drag listener is supplied,
 * each row shows a handle whose touch-down starts a drag. The ItemTouchListener callbacks then
 * reorder or remove rows in the adapter's own list and mirror each change into the MediaStore
 * playlist whose id is stored as a string under "id" in the bundle. Row clicks and popup clicks
 * reach the ClickListener only if it was set before the row was bound.
 */
package com.jaldeno.player.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.ItemTouchListener;
import com.jaldeno.player.helpers.StartDragListener;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.utils.MusicUtils;

public class ProfileSongAdapter extends ArrayAdapter<Song, ContentHolder> implements ItemTouchListener {

    /**
     * Placed between album and artist on the second line, giving text like "Album / Artist".
     */
    private final String SEPARATOR_STRING = " / ";
    private Context mContext;
    private StartDragListener mStartDragListener;
    private ClickListener mClickListener;
    /**
     * Expected to be one of the DISPLAY_*_SETTING constants below; any other value matches no case
     * in onBindViewHolder, so nothing is written to the second line.
     */
    private final int mDisplaySetting;
    /**
     * Read only by onItemMove and onItemDismiss, which parse its "id" string with Long.valueOf, so
     * those callbacks need a bundle holding a numeric playlist id.
     */
    private Bundle mBundle;

    public static final int DISPLAY_ALBUM_SONG_FRAGMENT_SETTING = 0;

    public static final int DISPLAY_FAVORITE_FRAGMENT_SETTING = 1;

    public static final int DISPLAY_GENRE_SONG_FRAGMENT_SETTING = 2;

    public static final int DISPLAY_LAST_ADDED_FRAGMENT_SETTING = 3;

    public static final int DISPLAY_PLAYLIST_SONG_FRAGMENT_SETTING = 4;

    public static final int DISPLAY_FOLDER_SONG_FRAGMENT_SETTING = 5;

    public ProfileSongAdapter(Activity mActivity, int displaySetting,
                              StartDragListener startDragListener,
                              Bundle mBundle) {

        super();
        mContext = mActivity;
        mDisplaySetting = displaySetting;
        mStartDragListener = startDragListener;
        this.mBundle = mBundle;
    }


    @NonNull
    @Override
    public ContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the playlist setting uses the playlist row layout; every other setting shares the
        // simple row layout.
        if (mDisplaySetting == DISPLAY_PLAYLIST_SONG_FRAGMENT_SETTING)
            return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_playlist, parent, false), mContext);
        else
            return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_simple, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull ContentHolder holder, int position) {

        Song item = getItem(position);

        // The handle is made visible only when dragging is wired; this method never sets it back
        // to hidden.
        if (mStartDragListener != null) {
            holder.mListItemHandle.get().setVisibility(View.VISIBLE);
        }

        holder.mLineOne.get().setText(item.getName());
        // Album and genre lists show just the album name; the other four settings show both, so
        // album "A" by artist "B" reads "A / B".
        switch (mDisplaySetting) {

            case DISPLAY_ALBUM_SONG_FRAGMENT_SETTING:
            case DISPLAY_GENRE_SONG_FRAGMENT_SETTING:
                holder.mLineTwo.get().setText(item.mAlbumName);
                break;

            case DISPLAY_FAVORITE_FRAGMENT_SETTING:
            case DISPLAY_LAST_ADDED_FRAGMENT_SETTING:
            case DISPLAY_PLAYLIST_SONG_FRAGMENT_SETTING:
            case DISPLAY_FOLDER_SONG_FRAGMENT_SETTING:

                StringBuilder sb = new StringBuilder(item.mAlbumName);
                sb.append(SEPARATOR_STRING).append(item.mArtistName);
                holder.mLineTwo.get().setText(sb.toString());
                break;
        }
        holder.mLineFour.get().setText(MusicUtils.makeTimeString(mContext, item.mDuration));

        if (mStartDragListener != null) {
            try {
                holder.mListItemHandle.get().setTag(position);

                // Only ACTION_DOWN starts the drag, and returning false leaves the touch event
                // unconsumed so the view's other touch handling still runs.
                holder.mListItemHandle.get().setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            mStartDragListener.onStartDrag(holder);
                        } catch (NullPointerException e) {
                        }
                    }
                    return false;
                });
            } catch (NullPointerException e) {
            }
        }


        // Without a click listener the row gets no click handlers from this bind.
        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        // The position is read with getAdapterPosition at click time, so after a move or removal
        // the listener gets the row's current index rather than the bound one.
        holder.mListItemContainer.get().setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        // The popup callback gets the song id captured when the row was bound, with a null list
        // type.
        holder.mPopupMenuBtn.get().setOnClickListener(view -> mClickListener.onPopupMenuClick(item.getId(), view, null));

    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        moveItem(fromPosition, toPosition);
        // The list is updated on the UI thread first, then the same move is written to the
        // playlist in the background, one move after another in the order they were made.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> MediaStore.Audio.Playlists.Members.moveItem(
                mContext.getContentResolver(), Long.valueOf(mBundle.getString("id")),
                fromPosition, toPosition));
    }

    @Override
    public void onItemDismiss(int position) {
        // The song is read before removeItem so its id is still at hand for the delete; the row
        // leaves the list first, then its entry is deleted from the playlist members table by
        // audio id on the calling thread.
        Song song = getItem(position);
        removeItem(position);
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.valueOf(mBundle.getString("id")));
        mContext.getContentResolver().delete(uri, "audio_id=" + song.getId(), null);
    }

    @Override
    public void onClearView() {
        // Once a drag or swipe ends, rebinding every row refreshes the position tags set during
        // binding, which no longer match after moves.
        notifyDataSetChanged();
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
