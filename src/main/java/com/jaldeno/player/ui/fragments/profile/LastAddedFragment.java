/*
 * Shows the recently added songs as a list, with an empty message when there are none, and lets
 * the user play them or act on one through a popup menu. On attach the fragment registers as the
 * host BaseActivity's music state listener, and its reloadData refreshes the last-added
 * repository. The adapter is built in onCreate, attached to the list in onCreateView and filled
 * from onActivityCreated by observing the view model. A tapped row plays the whole last-added list
 * from that position. The popup menu looks up one song by id, keeps it in mSelSong and offers
 * favorites, playlist, queue, play, ringtone, delete and artist actions.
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
import android.widget.TextView;

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.LastAddedRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.ui.viewmodels.profile.LastAddedViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;

import java.util.concurrent.ExecutionException;

public class LastAddedFragment extends Fragment implements ClickListener,
        MusicStateListener {

    /**
     * Shared instance used to look up one song by id and to fetch the whole last-added list for
     * playback.
     */
    private MusicUtilsRepository mMusicUtilsRepository;
    private LastAddedRepository mLastAddedRepository;

    private ProfileSongAdapter mAdapter;

    private ProfileActivity mProfileActivity;
    private ActionBar mActionBar;
    private FragmentManager mFragmentManager;

    /**
     * Song the popup menu was last opened for; menu listeners read it at click time.
     */
    private Song mSelSong;

    /**
     * Kept so the view model observer can reach the empty-state text view after onCreateView
     * returns.
     */
    private ViewGroup mRootView;

    /**
     * Group id handed to MusicUtils.makePlaylistForPopUpMenu when building the playlist submenu.
     */
    private static final int GROUP_ID = 7;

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

        // The adapter exists before the view so onCreateView can attach it; row taps and menu
        // requests come back to this fragment.
        mAdapter = new ProfileSongAdapter(getActivity(),
                ProfileSongAdapter.DISPLAY_LAST_ADDED_FRAGMENT_SETTING, null, null);
        mAdapter.setClickListener(this);

        // The last-added repository takes no key, so no arguments are read.
        mLastAddedRepository = LastAddedRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        recyclerView.setAdapter(mAdapter);
        final LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                recyclerView.getContext(), lm.getOrientation()));
        // The floating action button is found through the activity window's decor view and hidden
        // or shown as the list scrolls.
        if (getActivity() != null) {
            CommonUtils.hideShowButtonOnScroll(recyclerView, getActivity()
                    .getWindow().getDecorView().findViewById(R.id.floating_action_button));
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // loadData runs after onCreateView, so mRootView is already set when the observer first
        // fires.
        loadData();
    }

    @Override
    public void onPopupMenuClick(String id, View view, String listType) {
        // Without an activity there is nothing to host the menu, so the request is ignored.
        if (getActivity() == null) {
            return;
        }
        mProfileActivity = (ProfileActivity) getActivity();
        mFragmentManager = getActivity().getSupportFragmentManager();
        // The string id is parsed to the int key the repository lookup expects.
        int songId = Integer.parseInt(id);

        Song song = null;
        // Lookup failures, including a NullPointerException, leave song null and no menu is shown.
        try {
            song = mMusicUtilsRepository.getSongListById(songId);
        } catch (InterruptedException | ExecutionException | NullPointerException ignored) {
        }
        if (song == null) {
            return;
        }

        mSelSong = song;

        // The popup takes its theme from the action bar's context; without one no menu appears.
        mActionBar = mProfileActivity.getSupportActionBar();
        if (mActionBar == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(),
                view);
        popupMenu.inflate(R.menu.popup_menu);
        // Only removal, rename and playlist-delete entries are hidden; MORE_BY_ARTIST stays
        // visible here.
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.ADD_TO_FAVORITES:
                    FavoritesStore favoritesStore = FavoritesStore
                            .getInstance(mProfileActivity);
                    favoritesStore.addSong(mSelSong.getId(),
                            mSelSong.getName(), mSelSong.mAlbumName,
                            mSelSong.mArtistName, mSelSong.mDuration,
                            mProfileActivity);
                    return true;
                case R.id.ADD_TO_PLAYLIST:
                    // A second popup anchored to the same row lists playlists built under
                    // GROUP_ID.
                    PopupMenu playlistMenu =
                            new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID,
                            playlistMenu);
                    playlistMenu
                            .setOnMenuItemClickListener(menuItem1 -> {
                                String playlistId;
                                // 4: create a new playlist, 6: add to an existing one
                                switch (menuItem1.getItemId()) {
                                    case 4:
                                        CreateNewPlaylist.getInstance(new Song[]{mSelSong})
                                                .show(mFragmentManager,
                                                        "CreatePlaylist");
                                        return true;
                                    case 6:
                                        // The chosen playlist's id is read from the menu item's
                                        // intent under the "playlist" extra.
                                        playlistId = menuItem1.getIntent()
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
                    // Plays just the selected song as a one-element queue starting at index 0.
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
                case R.id.MORE_BY_ARTIST:
                    // The artist profile is opened by the song's artist name.
                    NavUtils.openArtistProfile(mProfileActivity, mSelSong.mArtistName);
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
            // The last-added list needs no key, so null is passed; the tapped position is the
            // start index, e.g. the first row starts at 0 and plays on through the list. Fetch
            // errors are ignored and the tap does nothing.
            MusicUtils.playAll(mMusicUtilsRepository.getSongList(Config.LAST_ADDED_REP, null),
                    position, false);
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }

    private void loadData() {
        // ViewModelProviders.of(this) scopes the view model to this fragment.
        final LastAddedViewModel lastAddedViewModel = ViewModelProviders.of(
                this).get(LastAddedViewModel.class);

        // Each update replaces the adapter contents; updates arrive only while the fragment is
        // active.
        lastAddedViewModel.getData().observe(this, songs -> {
            // The empty view is looked up from the saved root on every update.
            final TextView emptyView = mRootView.findViewById(R.id.empty);
            if (songs != null && !songs.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                mAdapter.clear();
                mAdapter.addAll(songs);
            } else {
                // A null or empty list clears old rows and shows the empty-last-added message in
                // their place.
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                emptyView.setText(getString(R.string.empty_last_added));
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void reloadData() {
        try {
            // Asks the last-added repository to reload; interruptions and failures are ignored.
            mLastAddedRepository.reloadData();
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }
}
