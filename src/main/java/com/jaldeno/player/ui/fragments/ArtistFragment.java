/*
 * Shows artists in a fast-scrolling list and offers play, queue, playlist and delete actions for
 * each artist's songs. onCreate builds the adapter and fetches the repository singletons,
 * onCreateView inflates and wires the list, and onActivityCreated starts observing
 * ArtistViewModel. That order means the adapter exists before the view, and the view exists before
 * any data is written into it. Opening a row's popup first loads that artist's songs into
 * mArtistList, and the menu callbacks read that field later, when an item is picked. The activity
 * calls reloadData through the MusicStateListener registered in onAttach, but the list itself
 * changes only in the loadData observer.
 */
package com.jaldeno.player.ui.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Artist;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.ArtistRepository;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.adapters.ArtistAdapter;
import com.jaldeno.player.ui.viewmodels.ArtistViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.FastScroller;

import java.util.concurrent.ExecutionException;

public class ArtistFragment extends Fragment implements ClickListener, MusicStateListener {

    /**
     * Group id handed to makePlaylistForPopUpMenu when it builds the playlist submenu;
     * FolderFragment passes 14 and GenreFragment passes 5.
     */
    private static final int GROUP_ID = 2;
    private ArtistRepository mArtistRepository;
    private ArtistAdapter mAdapter;
    /**
     * Songs of the artist whose popup was opened most recently. Each menu action reads this field
     * at click time rather than a value captured when the popup was built.
     */
    private Song[] mArtistList;
    private ViewGroup mRootView;
    /**
     * This field, mActionBar and mFragmentManager are set in onPopupMenuClick and read later by
     * its menu listeners.
     */
    private HomeActivity mHomeActivity;
    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;
    private MusicUtilsRepository mMusicUtilsRepository;

    @Override
    public void onAttach(Context context) {
        // The cast means a host that is not a BaseActivity throws ClassCastException; registering
        // lets the activity call reloadData on this fragment.
        super.onAttach(context);
        ((BaseActivity) context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, not per view, so it outlives view
        // recreation; this fragment receives its row taps (onItemClick) and popup buttons
        // (onPopupMenuClick).
        mAdapter = new ArtistAdapter(getActivity());
        mAdapter.setClickListener(this);
        mArtistRepository = ArtistRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // container itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base_fastscroller, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        FastScroller fastScroller = mRootView.findViewById(R.id.fastscroller);
        View popupBubble = mRootView.findViewById(R.id.fastscroller_bubble);
        recyclerView.setAdapter(mAdapter);
        fastScroller.setRecyclerView(recyclerView, popupBubble);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));
        // The floating action button belongs to the activity's window, not this layout, so it is
        // found through the decor view and linked to this list's scrolling.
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
        // Runs after onCreateView, because the observer writes into mRootView.
        loadData();
    }

    /**
     * Builds the popup for one artist row; artistId is passed to getSongList with
     * ARTIST_SONG_REP to fetch that artist's songs.
     */
    @Override
    public void onPopupMenuClick(String artistId, View view, String listType) {
        // The HomeActivity is needed for its support action bar, whose themed context styles the
        // popup.
        mHomeActivity = (HomeActivity) getActivity();
        if (getActivity() == null) return;
        mFragmentManager = getActivity().getSupportFragmentManager();
        try {
            // On interruption or failure no popup shows, so no action takes the songs of the
            // previous popup.
            mArtistList = mMusicUtilsRepository.getSongList(Config.ARTIST_SONG_REP, artistId);
        } catch (InterruptedException | ExecutionException e) {
            return;
        }
        mActionBar = mHomeActivity.getSupportActionBar();
        if (mActionBar == null) return;
        PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
        popupMenu.inflate(R.menu.popup_menu);
        // The shared popup_menu resource is trimmed to the actions handled in the listener below.
        popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.MORE_BY_ARTIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.USE_AS_RINGTONE).setVisible(false);
        popupMenu.setOnMenuItemClickListener((menuItem) -> {
            switch (menuItem.getItemId()) {
                case R.id.ADD_TO_PLAYLIST:
                    // The playlist submenu is a second popup anchored on the same row view.
                    PopupMenu popupMenu1 = new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mHomeActivity, GROUP_ID, popupMenu1);
                    popupMenu1.setOnMenuItemClickListener((menuItem1) -> {
                        // 6: an existing playlist was picked, 4: create a new playlist
                        switch (menuItem1.getItemId()) {
                            case 6:
                                String playlistId = menuItem1.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mHomeActivity, mArtistList, playlistId);
                                return true;
                            case 4:
                                CreateNewPlaylist.getInstance(mArtistList)
                                        .show(mFragmentManager, "CreatePlaylist");
                                return true;
                        }
                        return false;
                    });
                    popupMenu1.show();
                    return true;

                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mHomeActivity, mArtistList);
                    return true;
                case R.id.PLAY_SELECTION:
                    // Starts playback at index 0, the first of the artist's songs.
                    MusicUtils.playAll(mArtistList, 0, false);
                    return true;
                case R.id.DELETE:
                    // The dialog is titled with the first song's artist name; every song was
                    // fetched by this one artist's id.
                    DeleteDialog.newInstance(mArtistList[0].mArtistName, mArtistList)
                            .show(mFragmentManager, "DeleteDialog");
                    return true;
            }
            // Returning false leaves any unhandled item unconsumed.
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        Artist artist = mAdapter.getItem(position);
        // The profile is opened by artist name, not by id.
        NavUtils.openArtistProfile(getActivity(), artist.getName());
    }

    private void loadData() {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // survives configuration changes; observing with this as owner stops delivery once the
        // fragment is destroyed.
        ArtistViewModel artistViewModel = ViewModelProviders.of(this).get(ArtistViewModel.class);
        artistViewModel.getData().observe(this, artists -> {
            TextView mEmpty = mRootView.findViewById(R.id.empty);
            // A null or empty result clears stale rows and shows the empty-music text; for
            // example, 0 artists leaves a blank list with the message visible.
            if (artists == null || artists.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                mEmpty.setText(getString(R.string.empty_music));
                mEmpty.setVisibility(View.VISIBLE);
                return;
            }
            mEmpty.setVisibility(View.GONE);
            // Rows are replaced, not appended, so each new emission does not duplicate artists.
            mAdapter.clear();
            mAdapter.addAll(artists);
        });
    }

    @Override
    public void reloadData() {
        // Only asks the repository singleton to reload; the adapter changes solely inside the
        // loadData observer.
        mArtistRepository.reloadData();
    }

    public void reloadDataAfterSort() {
        // Unlike reloadData, this calls the repository's loadData, and it blocks the calling
        // thread for 10 ms first.
        SystemClock.sleep(10);
        mArtistRepository.loadData();
    }
}
