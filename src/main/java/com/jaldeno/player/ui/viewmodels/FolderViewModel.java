/*
 * Gives observers the FolderRepository instance from getInstance as the LiveData folder list, with
 * no copying or transformation in between.
 */
package com.jaldeno.player.ui.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.jaldeno.player.model.Folder;
import com.jaldeno.player.repository.FolderRepository;

import java.util.List;

public class FolderViewModel extends ViewModel {

    private final FolderRepository mFolderRepository;

    public FolderViewModel() {
        mFolderRepository = FolderRepository.getInstance();
    }

    public LiveData<List<Folder>> getData() {
        return mFolderRepository;
    }
}
