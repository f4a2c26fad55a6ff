/*
 * Gives a screen the favorite songs as LiveData. The repository comes from
 * FavoriteRepository.getInstance when the ViewModel is built, and getData returns that repository
 * itself.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.profile.FavoriteRepository;

import java.util.List;

public class FavoriteViewModel extends ViewModel {
    private FavoriteRepository mFavoriteRepository = FavoriteRepository.getInstance();

    public LiveData<List<Song>> getData() {
        return mFavoriteRepository;
    }
}
