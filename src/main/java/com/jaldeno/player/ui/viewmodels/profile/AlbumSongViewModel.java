/*
 * Gives a screen the song list of one album as LiveData, using the repository that
 * AlbumSongRepository.getInstance returns for the given id.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.profile.AlbumSongRepository;

import java.util.List;

public class AlbumSongViewModel extends ViewModel {
    private AlbumSongRepository mAlbumSongRepository;

    public void createRepository(String id) {
        mAlbumSongRepository = AlbumSongRepository.getInstance(id);
    }

    /**
     * Returns null until createRepository has been called.
     */
    public LiveData<List<Song>> getData() {
        return mAlbumSongRepository;
    }
}
