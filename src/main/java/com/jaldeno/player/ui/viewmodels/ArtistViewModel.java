/*
 * Hands out the ArtistRepository instance from getInstance as the LiveData artist list; the
 * ViewModel keeps no state besides that reference.
 */
package com.jaldeno.player.ui.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Artist;
import com.jaldeno.player.repository.ArtistRepository;

import java.util.List;

public class ArtistViewModel extends ViewModel {

    private final ArtistRepository mArtistRepository;

    public ArtistViewModel() {
        mArtistRepository = ArtistRepository.getInstance();
    }

    public LiveData<List<Artist>> getData() {
        return mArtistRepository;
    }
}
