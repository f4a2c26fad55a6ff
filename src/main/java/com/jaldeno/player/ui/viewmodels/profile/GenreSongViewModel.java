/*
 * Gives a screen the songs of one genre as LiveData, using the repository that
 * GenreSongRepository.getInstance returns for the given id.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.profile.GenreSongRepository;

import java.util.List;

public class GenreSongViewModel extends ViewModel {
    private GenreSongRepository mGenreSongRepository;

    public void createRepository(String currentId) {
        mGenreSongRepository = GenreSongRepository.getInstance(currentId);
    }

    /**
     * Returns null until createRepository has been called.
     */
    public LiveData<List<Song>> getData() {
        return mGenreSongRepository;
    }
}
