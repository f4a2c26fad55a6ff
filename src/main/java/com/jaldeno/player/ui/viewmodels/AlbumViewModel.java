/*
 * Returns the repository from AlbumRepository.getInstance itself as the LiveData album list, so
 * observers of getData watch that repository directly.
 */
package com.jaldeno.player.ui.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Album;
import com.jaldeno.player.repository.AlbumRepository;

import java.util.List;

public class AlbumViewModel extends ViewModel {

    private final AlbumRepository mAlbumRepository;

    public AlbumViewModel() {
        mAlbumRepository = AlbumRepository.getInstance();
    }

    public LiveData<List<Album>> getData() {
        return mAlbumRepository;
    }
}
