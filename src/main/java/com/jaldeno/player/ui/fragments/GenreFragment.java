/*
 * Lists music genres in a fast-scrolling view and lets the user play, queue or add each genre's
 * songs to a playlist. onCreate prepares the adapter and repository singletons, onCreateView wires
 * the list, and onActivityCreated starts observing GenreViewModel after the root view exists. A
 * row's popup loads that genre's songs into mGenreList before the menu shows, and the menu
 * callbacks read that field when an item is picked. Tapping a row opens ProfileActivity with the
 * genre's name, its id when present, and a fixed mime type string. reloadData, reached through the
 * listener registered in onAttach, forwards to the genre repository.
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
import com.jaldeno.player.model.Genre;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.GenreRepository;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.GenreAdapter;
import com.jaldeno.player.ui.viewmodels.GenreViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.FastScroller;

import java.util.concurrent.ExecutionException;

public class GenreFragment extends Fragment implements ClickListener, MusicStateListener {

    /**
     * Group id given to makePlaylistForPopUpMenu for the genre playlist submenu; the artist and
     * folder fragments use 2 and 14.
     */
    private static final int GROUP_ID = 5;
    /**
     * Songs of the genre whose popup was opened last; each menu action reads it at click time, so
     * opening another row's popup changes what earlier listeners act on.
     */
    private Song[] mGenreList;
    private ViewGroup mRootView;
    /**
     * Set in onPopupMenuClick and read by its menu listeners, like mActionBar and
     * mFragmentManager.
     */
    private HomeActivity mHomeActivity;
    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;
    private MusicUtilsRepository mMusicUtilsRepository;
    private GenreAdapter mAdapter;
    private GenreRepository mGenreRepository;

    @Override
    public void onAttach(Context context) {
        // The host must be a BaseActivity or the cast throws; registering lets that activity call
        // reloadData.
        super.onAttach(context);
        ((BaseActivity) context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so the adapter persists across view recreation; this fragment
        // handles its row taps and popup buttons.
        mAdapter = new GenreAdapter(getActivity());
        mAdapter.setClickListener(this);
        mGenreRepository = GenreRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base_fastscroller, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        FastScroller fastScroller = mRootView.findViewById(R.id.fastscroller);
        View popupBubble = mRootView.findViewById(R.id.fastscroller_bubble);
        recyclerView.setAdapter(mAdapter);
        // The fast scroller drives this list, using the bubble view from the same layout.
        fastScroller.setRecyclerView(recyclerView, popupBubble);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));
        // The floating action button lives in the activity window, so it is found through the
        // decor view and tied to this list's scrolling.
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
        // Placed after onCreateView, because the observer needs mRootView.
        loadData();
    }

    /**
     * Builds the popup for one genre row; genreId is passed to getSongList with GENRE_SONG_REP to
     * fetch the genre's songs.
     */
    @Override
    public void onPopupMenuClick(String genreId, View view, String listType) {
        // HomeActivity provides the support action bar whose themed context styles both popups.
        mHomeActivity = (HomeActivity) getActivity();
        // Returns before any lookup when the fragment is not attached to an activity.
        if (getActivity() == null) return;
        mFragmentManager = getActivity().getSupportFragmentManager();
        try {
            // On failure no popup shows, so no action takes the previous popup's songs.
            mGenreList = mMusicUtilsRepository.getSongList(Config.GENRE_SONG_REP, genreId);
        } catch (InterruptedException | ExecutionException e) {
            return;
        }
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
        // DELETE is hidden along with the other items, so the trimmed popup_menu keeps only the
        // actions handled below.
        popupMenu.getMenu().findItem(R.id.DELETE).setVisible(false);
        popupMenu.setOnMenuItemClickListener((menuItem) -> {
            switch (menuItem.getItemId()) {
                case R.id.ADD_TO_PLAYLIST:
                    // The playlist chooser is a second popup anchored on the same row view.
                    PopupMenu popupMenu1 = new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mHomeActivity, GROUP_ID, popupMenu1);
                    popupMenu1.setOnMenuItemClickListener((menuItem1) -> {
                        // 6: an existing playlist was picked, 4: create a new playlist
                        switch (menuItem1.getItemId()) {
                            // 6 means an existing playlist was picked, and its id is carried in
                            // the item's intent extra "playlist".
                            case 6:
                                String playlistId = menuItem1.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mHomeActivity, mGenreList, playlistId);
                                return true;
                            // 4 opens the create-playlist dialog seeded with this genre's songs,
                            // shown under the tag "CreatePlaylist".
                            case 4:
                                CreateNewPlaylist.getInstance(mGenreList)
                                        .show(mFragmentManager, "CreatePlaylist");
                                return true;
                        }
                        return false;
                    });
                    popupMenu1.show();
                    return true;

                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mHomeActivity, mGenreList);
                    return true;
                case R.id.PLAY_SELECTION:
                    // Starts playback at the genre's first song, index 0.
                    MusicUtils.playAll(mGenreList, 0, false);
                    return true;
            }
            // Returning false leaves an unhandled item unconsumed.
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        Bundle bundle = new Bundle();
        Genre genre = mAdapter.getItem(position);
        // The id key is added only when the genre has one, so for a genre without an id
        // ProfileActivity gets no "id" extra at all.
        if (genre.getId() != null) {
            bundle.putString("id", genre.getId());
        }
        // Here mime_type is a literal string, while FolderFragment reads it from a string
        // resource.
        bundle.putString("mime_type", "vnd.android.cursor.dir/genre");
        bundle.putString("name", genre.getName());
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadData() {
        // A fragment-scoped view model survives configuration changes, and observing with this as
        // owner ends delivery when the fragment is destroyed.
        GenreViewModel genreViewModel = ViewModelProviders.of(this).get(GenreViewModel.class);
        genreViewModel.getData().observe(this, genres -> {
            TextView mEmpty = mRootView.findViewById(R.id.empty);
            // A null or empty result clears old rows and shows the empty-music text; 0 genres
            // leaves only the message.
            if (genres == null || genres.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                mEmpty.setText(getString(R.string.empty_music));
                mEmpty.setVisibility(View.VISIBLE);
                return;
            }
            mEmpty.setVisibility(View.GONE);
            // Each emission replaces the rows rather than adding to them, so genres never appear
            // twice.
            mAdapter.clear();
            mAdapter.addAll(genres);
        });
    }

    @Override
    public void reloadData() {
        // Only forwards to the repository singleton; the adapter changes solely in the loadData
        // observer.
        mGenreRepository.reloadData();
    }
}
