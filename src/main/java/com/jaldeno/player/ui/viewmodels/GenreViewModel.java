/*
 * Returns the GenreRepository from getInstance itself as the LiveData genre list, so getData
 * callers observe that repository's own updates.
 */
package com.jaldeno.player.ui.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Genre;
import com.jaldeno.player.repository.GenreRepository;

import java.util.List;

public class GenreViewModel extends ViewModel {

    private final GenreRepository mGenreRepository;

    public GenreViewModel() {
        mGenreRepository = GenreRepository.getInstance();
    }

    public LiveData<List<Genre>> getData() {
        return mGenreRepository;
    }
}
