/*
 * Returns the SongRepository from getInstance as the LiveData song list, so observers of getData
 * see exactly that repository's values.
 */
package com.jaldeno.player.ui.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.SongRepository;

import java.util.List;

public class SongViewModel extends ViewModel {

    private final SongRepository mSongRepository;

    public SongViewModel() {
        mSongRepository = SongRepository.getInstance();
    }

    public LiveData<List<Song>> getData() {
        return mSongRepository;
    }
}
