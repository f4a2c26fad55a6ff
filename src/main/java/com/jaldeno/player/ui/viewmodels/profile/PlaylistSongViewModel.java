/*
 * Gives a screen the songs of one playlist as LiveData, using the repository that
 * PlaylistSongRepository.getInstance returns for the given id.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.profile.PlaylistSongRepository;

import java.util.List;

public class PlaylistSongViewModel extends ViewModel {
    private PlaylistSongRepository mPlaylistSongRepository;

    public void createRepository(String id) {
        mPlaylistSongRepository = PlaylistSongRepository.getInstance(id);
    }

    /**
     * Returns null until createRepository has been called.
     */
    public LiveData<List<Song>> getData() {
        return mPlaylistSongRepository;
    }
}
