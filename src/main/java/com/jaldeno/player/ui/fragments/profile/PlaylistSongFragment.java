/*
 * Shows the songs of one playlist, picked by the "id" argument, in a RecyclerView whose rows can
 * be dragged, and handles row taps and per-row popup menus. onCreate builds the adapter and gets
 * the repositories. onCreateView wires the list, the touch helper and the scroll-hidden button.
 * onActivityCreated starts observing PlaylistSongViewModel, and each update replaces the adapter's
 * contents. A row tap plays the fetched playlist from that position. The popup looks the song up
 * by id and offers play, queue, playlist, delete, ringtone and artist actions on it.
 */
package com.jaldeno.player.ui.fragments.profile;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.ItemTouchCallbackHelper;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.helpers.StartDragListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.PlaylistSongRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.ui.viewmodels.profile.PlaylistSongViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;

import java.util.concurrent.ExecutionException;

public class PlaylistSongFragment extends Fragment implements ClickListener,
        MusicStateListener, StartDragListener {

    /**
     * Passed as the group id for the playlist items that makePlaylistForPopUpMenu adds to the "add
     * to playlist" submenu.
     */
    private static final int GROUP_ID = 8;
    /**
     * Set in onPopupMenuClick from the first fragment's arguments; the REMOVE_FROM_PLAYLIST action
     * uses it as the target playlist.
     */
    private String mPlaylistId;
    private ActionBar mActionBar;
    /**
     * Song from the latest onPopupMenuClick; the menu lambda reads it when an item is picked, not
     * when the menu is built.
     */
    private Song mSelSong;
    private ProfileActivity mProfileActivity;
    private FragmentManager mFragmentManager;
    private PlaylistSongRepository mPlaylistSongRepository;
    private ProfileSongAdapter mAdapter;
    private MusicUtilsRepository mMusicUtilsRepository;
    /**
     * Created in onCreateView, so onStartDrag must not run before the view exists.
     */
    private ItemTouchHelper mItemTouchHelper;

    public PlaylistSongFragment() {

    }

    @Override
    public void onAttach(Context context) {
        // Casts the host to BaseActivity, so this fragment can only live in that activity type,
        // and registers itself as its MusicStateListener.
        super.onAttach(context);
        ((BaseActivity)context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Built once per fragment instance here, while onCreateView may run again for a new view
        // and reattaches this same adapter. The fragment is also passed in as the listener.
        mAdapter = new ProfileSongAdapter(getActivity(),
                ProfileSongAdapter.DISPLAY_PLAYLIST_SONG_FRAGMENT_SETTING, this, b);
        mAdapter.setClickListener(this);

        // Without arguments the playlist repository stays null, and reloadData then has no
        // repository to use.
        if (b != null) {
            mPlaylistSongRepository =
                    PlaylistSongRepository.getInstance(b.getString("id"));
        }
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);
        RecyclerView listView = rootView.findViewById(R.id.list_base);

        // The callback wraps the adapter, so drag gestures on the list are reported to it.
        ItemTouchHelper.Callback callback = new ItemTouchCallbackHelper(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(listView);

        listView.setAdapter(mAdapter);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);

        listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), mLayoutManager.getOrientation()));

        // The button lives in the activity's window, not in rootView, so it is looked up through
        // the decor view.
        if (getActivity() != null) {
            FloatingActionButton fab = getActivity().getWindow().getDecorView().findViewById(R.id.floating_action_button);
            CommonUtils.hideShowButtonOnScroll(listView, fab);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // The view is already built by now, so the observer in loadData fills an adapter that is
        // attached to the list.
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the fragment's arguments, or an empty bundle when there are none, into the saved
        // state.
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }

    /**
     * Builds the popup for one row; id is the row's song id and must parse as an int.
     */
    @Override
    public void onPopupMenuClick(String id, View v, String listType) {
        if (getActivity()==null)
        {
            return;
        }

        mProfileActivity = (ProfileActivity) getActivity();
        mFragmentManager = mProfileActivity.getSupportFragmentManager();
        // Arguments come from the manager's first fragment. If they are null, mPlaylistId keeps
        // its earlier value, which may be null.
        Bundle b = mFragmentManager.getFragments().get(0).getArguments();

        if (b != null) {
            mPlaylistId = b.getString("id");
        }

        int songId = Integer.parseInt(id);

        Song song = null;

        // If the lookup throws one of the caught exceptions, song stays null and the method
        // returns below without a popup.
        try {
            song = mMusicUtilsRepository.getSongListById(songId);
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
        }

        if (song == null) {
            return;
        }
        mSelSong = song;
        // The action bar supplies the themed context for both popups; without one, no menu is
        // shown.
        mActionBar = mProfileActivity.getSupportActionBar();
        if (mActionBar == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), v);
        popupMenu.inflate(R.menu.popup_menu);

        // Hides the favorites, queue-removal and playlist-management items that do not apply to a
        // song inside a playlist.
        popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);

        popupMenu.setOnMenuItemClickListener(item -> {
            // One-element array, so each action works on just the selected song; PLAY_SELECTION
            // starts it at index 0.
            Song[] songArr = {mSelSong};
            switch (item.getItemId()) {
                case R.id.PLAY_SELECTION:
                    MusicUtils.playAll(songArr, 0, false);
                    return true;
                case R.id.ADD_TO_PLAYLIST:
                    PopupMenu popupMenu1 = new PopupMenu(mActionBar.getThemedContext(), v);
                    MusicUtils.makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID, popupMenu1);

                    // Item id 4 creates a new playlist, 6 is an existing playlist
                    popupMenu1.setOnMenuItemClickListener(subitem -> {
                        switch (subitem.getItemId()) {
                            case 4:
                                CreateNewPlaylist.getInstance(songArr).show(mFragmentManager, "CreatePlaylist");
                                return true;
                            case 6:
                                String playlistId = subitem.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mProfileActivity, songArr, playlistId);
                                return true;
                            default:
                        }
                        return false;
                    });
                    popupMenu1.show();
                    return true;
                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mProfileActivity, songArr);
                    return true;
                case R.id.REMOVE_FROM_PLAYLIST:
                    MusicUtils.removeFromPlaylist(mProfileActivity, mSelSong.getId(), mPlaylistId);
                    // Refreshes after removal so observers can pick up the shorter playlist.
                    MusicUtils.refresh(mProfileActivity);
                    return true;
                case R.id.DELETE:
                    DeleteDialog.newInstance(mSelSong.getName(), songArr).show(mFragmentManager, "DeleteDialog");
                    return true;
                case R.id.USE_AS_RINGTONE:
                    MusicUtils.setRingtone(mProfileActivity, mSelSong.getId());
                    return true;
                case R.id.MORE_BY_ARTIST:
                    NavUtils.openArtistProfile(mProfileActivity, mSelSong.mArtistName);
                    return true;
                default:
            }
            return false;
        });

        popupMenu.show();
    }

    @Override
    public void onItemClick(int pos) {
        try {
            // Fetches the playlist's songs again and uses pos as the start index into that array.
            // If the fetch throws a caught exception, nothing plays.
            Song[] songs = mMusicUtilsRepository.getSongList(Config.PLAYLIST_SONG_REP, getArguments().getString("id"));
            MusicUtils.playAll(songs, pos, false);
        } catch (InterruptedException | ExecutionException e) {
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Hands the held row to the helper attached in onCreateView to begin a manual drag.
        mItemTouchHelper.startDrag(holder);
    }

    private void loadData() {
        // Scoped to this fragment, so the same ViewModel is returned while the fragment lives.
        PlaylistSongViewModel playlistSongViewModel = ViewModelProviders.of(this).get(PlaylistSongViewModel.class);

        Bundle b = getArguments();
        if (b != null) {
            // The repository is only created when an "id" argument exists.
            playlistSongViewModel.createRepository(b.getString("id"));
        }

        // Bound to the fragment's lifecycle. A non-empty list replaces the adapter's rows, and a
        // null or empty list just clears them.
        playlistSongViewModel.getData().observe(this, playlistSongs -> {
            if (playlistSongs != null && !playlistSongs.isEmpty()) {
                mAdapter.clear();
                mAdapter.addAll(playlistSongs);
            } else if (mAdapter != null) {
                mAdapter.clear();
            }
        });
    }

    @Override
    public void reloadData() {
        try {
            // Asks the playlist repository to reload; if it throws one of the caught exceptions,
            // the list keeps its current rows.
            mPlaylistSongRepository.reloadData();
        } catch (InterruptedException | ExecutionException e) {
        }
    }
}
