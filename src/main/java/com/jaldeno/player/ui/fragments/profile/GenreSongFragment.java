/*
 * Shows the songs of one genre, named by the "id" fragment argument, as a list the user can play
 * from or act on through a popup menu. On attach the fragment registers as the host BaseActivity's
 * music state listener, and its reloadData refreshes the genre repository. onCreate builds the
 * adapter and repository, onCreateView attaches the adapter to the list, and onActivityCreated
 * starts observing the view model, whose song lists replace the adapter contents. A tapped row
 * plays the genre's full song list from that position. The popup menu acts on a single song looked
 * up by id and kept in mSelSong.
 */
package com.jaldeno.player.ui.fragments.profile;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.GenreSongRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.ui.viewmodels.profile.GenreSongViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;

import java.util.concurrent.ExecutionException;

/**
 * Acts as the adapter's ClickListener for row taps and popup menu requests, and as the activity's
 * MusicStateListener.
 */
public class GenreSongFragment extends Fragment implements ClickListener,
        MusicStateListener {

    /**
     * Shared instance used both to look up one song by id and to fetch the full genre list for
     * playback.
     */
    private MusicUtilsRepository mMusicUtilsRepository;
    /**
     * Repository for the genre in the "id" argument; it stays null when the fragment has no
     * arguments.
     */
    private GenreSongRepository mGenreSongRepository;

    private ProfileSongAdapter mAdapter;

    private ProfileActivity mProfileActivity;
    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;

    /**
     * Song the popup menu was last opened for; the menu listeners read this field when an item is
     * clicked, not when the menu is built.
     */
    private Song mSelSong;

    /**
     * Group id handed to MusicUtils.makePlaylistForPopUpMenu when building the playlist submenu.
     */
    private static final int GROUP_ID = 12;

    /**
     * Registers this fragment as the host's music state listener; the cast throws
     * ClassCastException unless the host extends BaseActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BaseActivity) context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built before any view exists, so onCreateView can attach it and the
        // observer in loadData can fill it; taps and menu requests come back to this fragment.
        mAdapter = new ProfileSongAdapter(getActivity(),
                ProfileSongAdapter.DISPLAY_GENRE_SONG_FRAGMENT_SETTING, null, null);
        mAdapter.setClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mGenreSongRepository =
                    GenreSongRepository.getInstance(bundle.getString("id"));
        }
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.list_base);
        recyclerView.setAdapter(mAdapter);
        final LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                recyclerView.getContext(), lm.getOrientation()));
        // The floating action button lives in the activity's window, so it is found through the
        // decor view and hidden or shown as the list scrolls.
        if (getActivity() != null) {
            CommonUtils.hideShowButtonOnScroll(recyclerView, getActivity()
                    .getWindow().getDecorView().findViewById(R.id.floating_action_button));
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadData runs after the view exists, so observed songs reach an adapter already attached
        // to the list.
        setHasOptionsMenu(true);
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the arguments, including the genre id, into the saved state; with no arguments an
        // empty bundle is added and nothing changes.
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }

    @Override
    public void onPopupMenuClick(String id, View view, String listType) {
        // A detached fragment has no activity to host a menu, so the request is ignored.
        if (getActivity() == null) {
            return;
        }
        mProfileActivity = (ProfileActivity) getActivity();
        mFragmentManager = getActivity().getSupportFragmentManager();
        int songId = Integer.parseInt(id);

        Song song = null;
        // Lookup failures, including a NullPointerException, are swallowed and leave song null, so
        // no menu is shown.
        try {
            song = mMusicUtilsRepository.getSongListById(songId);
        } catch (InterruptedException | ExecutionException | NullPointerException ignored) {
        }
        if (song == null) {
            return;
        }

        mSelSong = song;

        // The popup is themed from the action bar's context, so without an action bar no menu
        // appears.
        mActionBar = mProfileActivity.getSupportActionBar();
        if (mActionBar == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(),
                view);
        popupMenu.inflate(R.menu.popup_menu);
        // Removal, rename, playlist-delete and artist entries are hidden, leaving only actions
        // that apply to one song in a genre list.
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.MORE_BY_ARTIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.ADD_TO_FAVORITES:
                    FavoritesStore.getInstance(mProfileActivity).addSong(mSelSong.getId(),
                            mSelSong.getName(), mSelSong.mAlbumName,
                            mSelSong.mArtistName, mSelSong.mDuration,
                            mProfileActivity);
                    return true;
                case R.id.ADD_TO_PLAYLIST:
                    // A second popup anchored to the same row lists the playlists built under
                    // GROUP_ID.
                    PopupMenu playlistMenu =
                            new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID,
                            playlistMenu);
                    playlistMenu
                            .setOnMenuItemClickListener(menuItem12 -> {
                                String playlistId;
                                // 4: create a new playlist, 6: add to an existing one
                                switch (menuItem12.getItemId()) {
                                    case 4:
                                        CreateNewPlaylist.getInstance(new Song[]{mSelSong})
                                                .show(mFragmentManager,
                                                        "CreatePlaylist");
                                        return true;
                                    case 6:
                                        // The chosen playlist's id travels in the menu item's
                                        // intent under the "playlist" extra.
                                        playlistId = menuItem12.getIntent()
                                                .getStringExtra("playlist");
                                        MusicUtils.addToPlaylist(
                                                mProfileActivity, new Song[]{mSelSong},
                                                playlistId);
                                        return true;
                                    default:
                                        break;
                                }
                                return false;
                            });
                    playlistMenu.show();
                    return true;
                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mProfileActivity, new Song[]{mSelSong});
                    return true;
                case R.id.PLAY_SELECTION:
                    // Plays only the selected song, starting at index 0 of a one-element array.
                    MusicUtils.playAll(new Song[]{mSelSong}, 0, false);
                    return true;
                case R.id.USE_AS_RINGTONE:
                    MusicUtils.setRingtone(mProfileActivity, mSelSong.getId());
                    return true;
                case R.id.DELETE:
                    DeleteDialog.newInstance(mSelSong.getName(), new Song[]{mSelSong}).show(
                            mFragmentManager,
                            "DeleteDialog");
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        try {
            // The full genre list is fetched again by Config.GENRE_SONG_REP and the genre id, and
            // the tapped position is the start index, e.g. tapping the third row starts at index
            // 2. Interrupted or failed fetches are ignored, so the tap then does nothing.
            MusicUtils.playAll(mMusicUtilsRepository.getSongList(Config.GENRE_SONG_REP,
                    getArguments().getString("id")), position, false);
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }

    private void loadData() {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes with it.
        final GenreSongViewModel profileGenreViewModel = ViewModelProviders.of(
                this).get(GenreSongViewModel.class);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The view model's repository is created with the genre id before getData is observed.
            profileGenreViewModel.createRepository(bundle.getString("id"));
        }

        // With this fragment as lifecycle owner, updates arrive only while it is active; each
        // update replaces the adapter contents rather than appending.
        profileGenreViewModel.getData().observe(this, songs -> {
            if (songs != null && !songs.isEmpty()) {
                mAdapter.clear();
                mAdapter.addAll(songs);
            } else {
                // A null or empty list clears the adapter, so a genre with no songs shows an empty
                // list.
                if (mAdapter != null) {
                    mAdapter.clear();
                }
            }
        });
    }

    @Override
    public void reloadData() {
        try {
            // Asks the genre repository to reload; interruptions and failures are ignored.
            mGenreSongRepository.reloadData();
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }
}
