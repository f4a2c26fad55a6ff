/*
 * Gives a screen the songs of one folder as LiveData, using the repository that
 * FolderSongRepository.getInstance returns for the given path.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.profile.FolderSongRepository;

import java.util.List;

public class FolderSongViewModel extends ViewModel {
    private FolderSongRepository mFolderSongRepository;

    public void createRepository(String path) {
        mFolderSongRepository = FolderSongRepository.getInstance(path);
    }

    /**
     * Returns null until createRepository has been called.
     */
    public LiveData<List<Song>> getData() {
        return mFolderSongRepository;
    }
}
