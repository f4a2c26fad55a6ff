/*
 * Dialog that renames one media store playlist, whose id is kept as a string in the arguments. The
 * base dialog fills its field from getInitialName, which looks the playlist up. On save, the NAME
 * column of the row with that id is updated and the app is refreshed.
 */
package com.jaldeno.player.menu;

import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jaldeno.player.R;
import com.jaldeno.player.model.Playlist;
import com.jaldeno.player.repository.PlaylistRepository;
import com.jaldeno.player.utils.MusicUtils;

/**
 * Renames a playlist; the dialog starts with its current name.
 */
public class RenamePlaylist extends PlaylistNameDialog {

    public static RenamePlaylist getInstance(String playlistId) {
        final RenamePlaylist dialog = new RenamePlaylist();
        final Bundle bundle = new Bundle();
        bundle.putString("playlist", playlistId);
        dialog.setArguments(bundle);
        return dialog;
    }

    private String getPlaylistId() {
        return getArguments().getString("playlist");
    }

    @Override
    protected int getTitle() {
        return R.string.rename_playlist;
    }

    @Override
    protected String getInitialName() {
        // The id is parsed to an int for the lookup, while onSave binds the same string directly
        // as the selection argument; a playlist that is not found leaves the field empty.
        final Playlist playlist = PlaylistRepository.getInstance().getPlaylistById(getActivity(),
                Integer.parseInt(getPlaylistId()));
        return playlist == null ? "" : playlist.getName();
    }

    @Override
    protected void onSave(String name) {
        final ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        getActivity().getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                values, MediaStore.Audio.Playlists._ID + "=?", new String[]{getPlaylistId()});
        MusicUtils.refresh(getActivity());
    }
}
