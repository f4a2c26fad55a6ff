/*
 * Lists music folders in a fast-scrolling view and, for each folder, offers to play, queue or add
 * its songs to a playlist. The adapter and repository singletons are set up in onCreate, the list
 * view is wired in onCreateView, and observing FolderViewModel begins in onActivityCreated, once
 * mRootView exists. A row's popup fetches that folder's songs into mFolderList before the menu is
 * shown, and the menu callbacks use whatever that field holds when they fire. Tapping a row opens
 * ProfileActivity with the folder's name and full path in its extras. reloadData, called through
 * the listener registered in onAttach, forwards to the folder repository.
 */
package com.jaldeno.player.ui.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.model.Folder;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.FolderRepository;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.FolderAdapter;
import com.jaldeno.player.ui.viewmodels.FolderViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.FastScroller;

import java.util.concurrent.ExecutionException;

public class FolderFragment extends Fragment implements ClickListener, MusicStateListener {

    /**
     * Group id given to makePlaylistForPopUpMenu for this fragment's playlist submenu; it differs
     * from the artist and genre fragments' values.
     */
    private static final int GROUP_ID = 14;
    /**
     * Songs of the folder whose popup was opened last; the playlist, queue and play actions read
     * this field when clicked.
     */
    private Song[] mFolderList;
    private ViewGroup mRootView;
    /**
     * mHomeActivity, mActionBar and mFragmentManager are filled in onPopupMenuClick and used
     * afterwards by its menu listeners.
     */
    private HomeActivity mHomeActivity;
    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;
    private MusicUtilsRepository mMusicUtilsRepository;
    private FolderRepository mFolderRepository;
    private FolderAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        // Casting to BaseActivity requires the host to be one; registration lets that activity
        // trigger reloadData here.
        super.onAttach(context);
        ((BaseActivity) context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once in onCreate, so the adapter and its rows outlive any recreation of the view;
        // this fragment handles both row taps and popup buttons.
        mAdapter = new FolderAdapter(getActivity());
        mAdapter.setClickListener(this);
        mFolderRepository = FolderRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached (false), since the fragment manager inserts the returned view into
        // container.
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base_fastscroller, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        FastScroller fastScroller = mRootView.findViewById(R.id.fastscroller);
        View popupBubble = mRootView.findViewById(R.id.fastscroller_bubble);
        recyclerView.setAdapter(mAdapter);
        // The fast scroller is bound to this list and to the bubble view from the same layout.
        fastScroller.setRecyclerView(recyclerView, popupBubble);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));
        // The floating action button is in the activity window, so it is looked up through the
        // decor view and hidden or shown as this list scrolls.
        if (getActivity() != null) {
            FloatingActionButton mFab = getActivity().getWindow().getDecorView().findViewById(R.id.floating_action_button);
            CommonUtils.hideShowButtonOnScroll(recyclerView, mFab);
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Must follow onCreateView, because the observer looks up the empty-text view in
        // mRootView.
        loadData();
    }

    /**
     * Builds the popup for one folder row; folderPath is passed to getSongList with FOLDER_SONG_REP
     * to fetch the folder's songs.
     */
    @Override
    public void onPopupMenuClick(String folderPath, View view, String listType) {
        // The HomeActivity supplies the action bar whose themed context the popups use.
        mHomeActivity = (HomeActivity) getActivity();
        if (getActivity() != null) {
            mFragmentManager = getActivity().getSupportFragmentManager();
        }
        try {
            // On failure no popup shows, so no action takes the previous popup's songs.
            mFolderList = mMusicUtilsRepository.getSongList(Config.FOLDER_SONG_REP, folderPath);
        } catch (InterruptedException | ExecutionException e) {
            return;
        }
        // With no action bar there is no themed context, so no popup appears.
        mActionBar = mHomeActivity.getSupportActionBar();
        if (mActionBar == null) return;
        PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.MORE_BY_ARTIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.USE_AS_RINGTONE).setVisible(false);
        // Unlike the artist popup, DELETE is hidden as well, so only the actions handled below
        // stay in this trimmed popup_menu.
        popupMenu.getMenu().findItem(R.id.DELETE).setVisible(false);
        popupMenu.setOnMenuItemClickListener((menuItem) -> {
            switch (menuItem.getItemId()) {
                case R.id.ADD_TO_PLAYLIST:
                    // A second popup on the same row view lists playlists, built by
                    // makePlaylistForPopUpMenu with this GROUP_ID.
                    PopupMenu popupMenu1 = new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mHomeActivity, GROUP_ID, popupMenu1);
                    popupMenu1.setOnMenuItemClickListener((menuItem1) -> {
                        // 6: an existing playlist was picked, 4: create a new playlist
                        switch (menuItem1.getItemId()) {
                            // 6 means an existing playlist was picked, and its id is carried in
                            // the item's intent extra "playlist".
                            case 6:
                                String playlistId = menuItem1.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mHomeActivity, mFolderList, playlistId);
                                return true;
                            // 4 opens a dialog seeded with the folder's songs, shown through the
                            // fragment manager under the tag "CreatePlaylist".
                            case 4:
                                CreateNewPlaylist.getInstance(mFolderList)
                                        .show(mFragmentManager, "CreatePlaylist");
                                return true;
                        }
                        return false;
                    });
                    popupMenu1.show();
                    return true;

                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mHomeActivity, mFolderList);
                    return true;
                case R.id.PLAY_SELECTION:
                    // Playback starts at index 0 of the folder's songs.
                    MusicUtils.playAll(mFolderList, 0, false);
                    return true;
            }
            // Unhandled items return false, so the click is not consumed.
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        // The profile screen gets three string extras: mime_type from the page_folders string
        // resource, the folder's display name, and its full path under "folder_full_path".
        Bundle bundle = new Bundle();
        Folder folder = mAdapter.getItem(position);
        String path = folder.getFullPathName();
        String name = folder.getFolderName();
        String mimeType = getString(R.string.page_folders);
        bundle.putString("mime_type", mimeType);
        bundle.putString("name", name);
        bundle.putString("folder_full_path", path);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadData() {
        // Scoping the view model to this fragment keeps one instance across configuration changes,
        // and passing this as lifecycle owner stops updates after the fragment is destroyed.
        FolderViewModel folderViewModel = ViewModelProviders.of(this).get(FolderViewModel.class);
        folderViewModel.getData().observe(this, folders -> {
            TextView mEmpty = mRootView.findViewById(R.id.empty);
            // A null or empty result clears leftover rows and shows the empty-music message; with
            // 0 folders, only that message is visible.
            if (folders == null || folders.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                mEmpty.setText(getString(R.string.empty_music));
                mEmpty.setVisibility(View.VISIBLE);
                return;
            }
            mEmpty.setVisibility(View.GONE);
            // Clearing first makes each emission a full replacement, so folders are never listed
            // twice.
            mAdapter.clear();
            mAdapter.addAll(folders);
        });
    }

    @Override
    public void reloadData() {
        // The fragment itself does no list work; rows change only when the loadData observer
        // receives new data.
        mFolderRepository.reloadData();
    }
}
