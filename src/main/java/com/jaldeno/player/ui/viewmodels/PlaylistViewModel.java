/*
 * Exposes the PlaylistRepository instance from getInstance as the LiveData playlist list; every
 * getData call returns that same stored reference.
 */
package com.jaldeno.player.ui.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Playlist;
import com.jaldeno.player.repository.PlaylistRepository;

import java.util.List;

public class PlaylistViewModel extends ViewModel {

    private final PlaylistRepository mPlaylistRepository;

    public PlaylistViewModel() {
        mPlaylistRepository = PlaylistRepository.getInstance();
    }

    public LiveData<List<Playlist>> getData() {
        return mPlaylistRepository;
    }
}
