/*
 * Shows the playlist list in a RecyclerView fed by a PlaylistViewModel, opens a ProfileActivity
 * for a tapped row and builds a popup menu per row for playing, queueing, renaming and deleting.
 * Rows 0 and 1 are the built-in favorites and last added lists, and later rows are user playlists.
 * A popup click stores the row's playlist, list type and fragment manager in fields, and the
 * menu's click lambda and the delete dialog read them later. Reload requests go to
 * PlaylistRepository, and the new data reaches the adapter only through the view model observer
 * set up in loadData.
 */
package com.jaldeno.player.ui.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.LastAddedStateListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.RenamePlaylist;
import com.jaldeno.player.model.Playlist;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.PlaylistRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.PlaylistAdapter;
import com.jaldeno.player.ui.viewmodels.PlaylistViewModel;
import com.jaldeno.player.utils.MusicUtils;

import java.util.concurrent.ExecutionException;

/**
 * Acts as click listener for its own adapter and as music state and last added state listener for
 * the host activity, so both row events and activity-driven refreshes arrive here.
 */
@SuppressWarnings("ConstantConditions")
public class PlaylistFragment extends Fragment implements ClickListener, MusicStateListener,
        LastAddedStateListener {

    // variables
    private PlaylistAdapter mAdapter;

    /**
     * These fields are overwritten on every popup click and read later when a menu item is chosen,
     * so they always describe the most recently opened popup.
     */
    private HomeActivity mHomeActivity;
    private Playlist mPlaylist;
    /**
     * Stays -1 until a key parses as an int; a key that fails to parse leaves the earlier value in
     * place.
     */
    private int mItemId = -1;
    /**
     * 0 and 1 pick the song sources of the two built-in lists in the menu switches below, and any
     * other value picks the songs of mPlaylist.
     */
    private int mListTypeId;
    private FragmentManager mFragmentManager;

    private PlaylistRepository mPlaylistRepository;
    private MusicUtilsRepository mMusicUtilsRepository;

    public PlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a BaseActivity; registration hands
        // this fragment to the activity as its listener.
        final BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.setMusicStateListener(this);
        baseActivity.setLastAddedStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made here, before onCreateView binds it to the list and before the
        // observer fills it.
        mAdapter = new PlaylistAdapter(getActivity());
        mAdapter.setClickListener(this);
        mPlaylistRepository = PlaylistRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.list_base);
        recyclerView.setAdapter(mAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data loading starts only here, after the view exists, so the observer's first delivery
        // lands in an adapter that is already attached to the RecyclerView.
        setHasOptionsMenu(true);
        loadData();
    }

    @Override
    public void onPopupMenuClick(String key, View view, String listTypeID) {
        mHomeActivity = (HomeActivity) getActivity();
        if (this.getActivity() != null) {
            mFragmentManager = this.getActivity().getSupportFragmentManager();
        }

        try {
            // A non-numeric key is swallowed, so only the list type below decides which actions
            // apply.
            mItemId = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            /* Ignored */
        }
        mListTypeId = Integer.parseInt(listTypeID);

        // A Playlist is looked up only for a valid id; the rename, delete and playlist-play
        // actions later dereference mPlaylist.
        if (mItemId != -1) {
            mPlaylist = mPlaylistRepository.getPlaylistById(mHomeActivity, mItemId);
        }

        // No popup is shown without an action bar, because its themed context styles the menu.
        final ActionBar mActionBar = mHomeActivity.getSupportActionBar();
        if (mActionBar == null) {
            return;
        }
        final PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
        popupMenu.inflate(R.menu.popup_menu);

        // Types 0 and 1 hide everything except play, queue and any items not listed; type 2 also
        // keeps rename and delete; any other type hides nothing.
        switch (mListTypeId) {
            case 0:
            case 1:
                popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
                popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
                popupMenu.getMenu().findItem(R.id.ADD_TO_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
                popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.MORE_BY_ARTIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.USE_AS_RINGTONE).setVisible(false);
                popupMenu.getMenu().findItem(R.id.DELETE).setVisible(false);
                break;
            case 2:
                popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
                popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
                popupMenu.getMenu().findItem(R.id.ADD_TO_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
                popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.MORE_BY_ARTIST).setVisible(false);
                popupMenu.getMenu().findItem(R.id.USE_AS_RINGTONE).setVisible(false);
                break;
        }

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.PLAY_SELECTION:
                    Song[] selectionList;
                    // Type 0 plays the favorites and type 1 the last added songs; every other type
                    // plays the songs of the stored playlist.
                    if (mListTypeId == 0) {
                        selectionList = getDataForPopUpMenu(Config.FAVORITE_REP, null);
                    } else if (mListTypeId == 1) {
                        selectionList = getDataForPopUpMenu(Config.LAST_ADDED_REP, null);
                    } else {
                        selectionList = getDataForPopUpMenu(Config.PLAYLIST_SONG_REP, mPlaylist.getId());
                    }
                    // A null result means the repository load failed or was interrupted, so
                    // nothing is played.
                    if (selectionList != null) {
                        // The built-in lists start playback at index 0, and user playlists pass -1
                        // as the start index.
                        if (mListTypeId == 0 || mListTypeId == 1) {
                            MusicUtils.playAll(selectionList, 0, false);
                        } else {
                            MusicUtils.playAll(selectionList, -1, false);
                        }
                    }
                    return true;
                case R.id.ADD_TO_QUEUE:
                    final Song[] selection_queue;
                    if (mListTypeId == 0) {
                        selection_queue = getDataForPopUpMenu(Config.FAVORITE_REP, null);
                    } else if (mListTypeId == 1) {
                        selection_queue = getDataForPopUpMenu(Config.LAST_ADDED_REP, null);
                    } else {
                        selection_queue = getDataForPopUpMenu(Config.PLAYLIST_SONG_REP, mPlaylist.getId());
                    }
                    if (selection_queue != null) {
                        MusicUtils.addToQueue(mHomeActivity, selection_queue);
                    }
                    return true;
                case R.id.RENAME_PLAYLIST:
                    // The dialog is shown on the fragment manager captured when the popup opened.
                    RenamePlaylist.getInstance(mPlaylist.getId()).show(mFragmentManager, "RenameDialog");
                    return true;
                case R.id.DELETE:
                    buildDeleteDialog(mHomeActivity);
                    return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {

        String name;
        final Bundle bundle = new Bundle();
        // The row's Playlist is stored even for rows 0 and 1, where only the position decides the
        // extras.
        mPlaylist = mAdapter.getItem(position);
        if (position == 0) {
            name = this.getString(R.string.playlist_favorites);
            bundle.putString("mime_type", this.getString(R.string.playlist_favorites));
        } else if (position == 1) {
            name = this.getString(R.string.playlist_last_added);
            bundle.putString("mime_type", this.getString(R.string.playlist_last_added));
        } else {
            name = mPlaylist.getName();
            bundle.putString("mime_type", MediaStore.Audio.Playlists.CONTENT_TYPE);
            // The "id" extra is added only for a playlist with a non-null id.
            if (mPlaylist.getId() != null) {
                bundle.putString("id", mPlaylist.getId());
            }
        }
        bundle.putString(MediaStore.Audio.PlaylistsColumns.NAME, name);
        Intent eventIntent = new Intent(getActivity(), ProfileActivity.class);
        eventIntent.putExtras(bundle);
        startActivity(eventIntent);
    }

    private void loadData() {
        final PlaylistViewModel viewModel = ViewModelProviders.of(this).get(PlaylistViewModel.class);
        // Only a non-empty list replaces the adapter contents; a null or empty delivery leaves the
        // rows shown before.
        viewModel.getData().observe(this, songList -> {
            if (songList != null && !songList.isEmpty()) {
                mAdapter.clear();
                mAdapter.addAll(songList);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reloadData() {
        // This only asks the repository to reload; the result reaches the adapter through the
        // observer in loadData.
        mPlaylistRepository.loadData();
    }

    /**
     * To refresh only the last added playlist
     */
    @Override
    public void refreshLastAdded() {
        // Blocks the calling thread for 10 ms and then reloads every playlist through the same
        // repository call as reloadData.
        SystemClock.sleep(10);
        mPlaylistRepository.loadData();
    }


    // Load a playlist into a list
    @Nullable
    private Song[] getDataForPopUpMenu(int type, String playlistID) {

        Song[] songList = null;
        try {
            // Interruption or failure of the repository's load yields null, and every caller
            // checks for null before playing or queueing.
            songList = mMusicUtilsRepository.getSongList(type, playlistID);
        } catch (InterruptedException | ExecutionException e) {
            // Ignored
        }
        return songList;
    }

    private void buildDeleteDialog(@NonNull final HomeActivity mHomeActivity) {
        final String message = mHomeActivity.getString(R.string.delete_the_playlist);
        final AlertDialog mDeleteDialog = new AlertDialog.Builder(mHomeActivity).create();
        // The title is formatted with the name of the playlist stored at popup time.
        mDeleteDialog.setTitle(mHomeActivity.getString(R.string.delete_dialog_title, mPlaylist.getName()));
        // mPlaylist is read when the button is pressed, and its string id must parse as a long to
        // build the MediaStore playlist URI.
        mDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, mHomeActivity.getString(R.string.context_menu_delete),
                (dialogInterface, i) -> {
                    // Delete the selected playlist
                    final Uri mPlaylistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            Long.valueOf(mPlaylist.getId()));
                    mHomeActivity.getContentResolver().delete(mPlaylistUri, null, null);
                    // The refresh follows the content resolver delete so the removed playlist
                    // drops out of the shown data.
                    MusicUtils.refresh(mHomeActivity);

                    Toast.makeText(mHomeActivity, R.string.playlist_was_deleted, Toast.LENGTH_SHORT).show();
                });
        mDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mHomeActivity.getString(R.string.dismiss),
                (dialogInterface, i) -> dialogInterface.dismiss());
        mDeleteDialog.setMessage(message);
        mDeleteDialog.show();
    }
}
