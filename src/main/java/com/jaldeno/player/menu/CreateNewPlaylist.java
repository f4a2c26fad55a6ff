/*
 * A dialog that inserts a new playlist row into the media store under the typed name, then adds
 * the songs given at creation to it and asks the app to refresh. getInstance keeps the songs in
 * the arguments bundle, and onSave reads them back; the base dialog calls onSave only for a
 * non-empty name.
 */
package com.jaldeno.player.menu;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jaldeno.player.R;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.utils.MusicUtils;

/**
 * Creates a playlist with the given songs under the name the user types.
 */
public class CreateNewPlaylist extends PlaylistNameDialog {

    public static CreateNewPlaylist getInstance(Song[] songs) {
        final CreateNewPlaylist dialog = new CreateNewPlaylist();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("songs", songs);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected int getTitle() {
        return R.string.new_playlist;
    }

    @Override
    protected String getInitialName() {
        return "";
    }

    @Override
    protected void onSave(String name) {
        final ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // insert returns the new row's URI, and its last path segment is the playlist id passed to
        // addToPlaylist; a null URI means no row was made, so no songs are added, but the refresh
        // still runs.
        final Uri uri = getActivity().getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            MusicUtils.addToPlaylist(getActivity(), (Song[]) getArguments().getSerializable("songs"),
                    uri.getLastPathSegment());
        }
        MusicUtils.refresh(getActivity());
    }
}
