/*
 * Gives a screen the recently added songs as LiveData. The repository comes from
 * LastAddedRepository.getInstance when the ViewModel is built, and getData returns that repository
 * itself.
 */
package com.jaldeno.player.ui.viewmodels.profile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.profile.LastAddedRepository;

import java.util.List;

public class LastAddedViewModel extends ViewModel {
    private LastAddedRepository mLastAddedRepository = LastAddedRepository.getInstance();

    public LiveData<List<Song>> getData() {
        return mLastAddedRepository;
    }
}
