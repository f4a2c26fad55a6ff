/*
 * Gives a screen the album list of one artist as LiveData, using the repository that
 * ArtistAlbumRepository.getInstance returns for the given id.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Album;
import com.jaldeno.player.repository.profile.ArtistAlbumRepository;

import java.util.List;

public class ArtistAlbumViewModel extends ViewModel {
    private ArtistAlbumRepository mArtistAlbumRepository;

    public void createRepository(String id) {
        mArtistAlbumRepository = ArtistAlbumRepository.getInstance(id);
    }

    /**
     * Returns null until createRepository has been called.
     */
    public LiveData<List<Album>> getData() {
        return mArtistAlbumRepository;
    }
}
