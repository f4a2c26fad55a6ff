/*
 * Lists the songs of one folder, whose path arrives as the "folder_full_path" argument, with
 * per-song actions in a popup menu. onCreate gets a FolderSongRepository for that path, and
 * loadData asks the FolderSongViewModel to create its repository for the same path, then refills
 * the adapter from its data. On attach the fragment registers as the host's music-state listener,
 * so the host can call reloadData, and reloadDataAfterSort reloads the repository again. The
 * arguments are also copied into the saved state, and every popup action works on mSelSong, which
 * is looked up by id when the menu opens.
 */
package com.jaldeno.player.ui.fragments.profile;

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

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.profile.FolderSongRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.ui.viewmodels.profile.FolderSongViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;

import java.util.concurrent.ExecutionException;

public class FolderSongFragment extends Fragment implements ClickListener, MusicStateListener {

	private ProfileSongAdapter	mAdapter;
	private FolderSongRepository mFolderSongRepository;

    /**
     * Set by onPopupMenuClick and read by the menu listeners when an item is clicked, so the
     * latest popup decides which song is used.
     */
    private Song 				mSelSong;
    private ProfileActivity 	mProfileActivity;
    private FragmentManager		mFragmentManager;
    private ActionBar 			mActionBar;
    private MusicUtilsRepository mMusicUtilsRepository;

    /**
     * Group id passed to makePlaylistForPopUpMenu for this list's playlist submenu.
     */
    private static final int	GROUP_ID = 15;

    @Override
    public void onAttach(Context context) {
        // The host must be a BaseActivity or the cast throws; the registration is what lets it
        // call reloadData.
        super.onAttach(context);
        ((BaseActivity)context).setMusicStateListener(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once per fragment instance, so a recreated view reattaches the same adapter and
		// its rows.
		mAdapter = new ProfileSongAdapter(getActivity(),
				ProfileSongAdapter.DISPLAY_FOLDER_SONG_FRAGMENT_SETTING, null, null);
		mAdapter.setClickListener(this);

        // reloadData and reloadDataAfterSort both use this repository, so both depend on the
        // arguments carrying the folder path.
        final Bundle bundle = getArguments();
        if (bundle != null)
            mFolderSongRepository = FolderSongRepository.getInstance(bundle.getString("folder_full_path"));

        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A local variable here, since the observer in loadData shows no empty-state view and does
        // not need the root view.
        ViewGroup mRootView = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        recyclerView.setAdapter(mAdapter);

        // Declared as the general LayoutManager type, so the divider code casts it back to
        // LinearLayoutManager to read the orientation.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
				((LinearLayoutManager) layoutManager).getOrientation()));

		// Skipped while detached; otherwise the activity-wide floating action button is linked to
		// this list's scrolling.
		if (getActivity() != null) {
            FloatingActionButton floatingActionButton = getActivity().getWindow().getDecorView().findViewById(R.id.floating_action_button);
            CommonUtils.hideShowButtonOnScroll(recyclerView, floatingActionButton);
        }

		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
		// Runs after onCreateView, so the adapter is already attached when the first data arrives.
		loadData();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the fragment arguments, including the folder path, into the saved state; with no
        // arguments an empty bundle adds nothing.
        outState.putAll(getArguments() != null ? getArguments() : new Bundle());
    }

    @Override
    public void onPopupMenuClick(String id, View v, String listType) {

        // parseInt throws on a non-numeric id, which is not caught; lookup failures are swallowed
        // and leave song null, so no menu is shown.
        if (getActivity() == null) return;

        mProfileActivity = (ProfileActivity) getActivity();
        mFragmentManager = mProfileActivity.getSupportFragmentManager();

        Song song = null;
        int mId = Integer.parseInt(id);
        try {
            song = mMusicUtilsRepository.getSongListById(mId);
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
        }
        if (song == null)
            return;

        mSelSong = song;
        mActionBar = mProfileActivity.getSupportActionBar();
        if (mActionBar == null)
            return;
        final PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), v);
        popupMenu.inflate(R.menu.popup_menu);

        // Unlike the favorites list, adding to favorites stays visible here, while removing from
        // favorites and more by artist are hidden with the queue and playlist edits.
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.MORE_BY_ARTIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.PLAY_SELECTION:
                    MusicUtils.playAll(new Song[]{mSelSong}, 0, false);
                    return true;
                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mProfileActivity, new Song[]{mSelSong});
                    return true;
                case R.id.ADD_TO_FAVORITES:
                    // Stores the song's id, name, album, artist and duration, passing the activity
                    // as the last argument.
                    FavoritesStore.getInstance(mProfileActivity).addSong(
                    		mSelSong.getId(), 
                    		mSelSong.getName(), 
                    		mSelSong.mAlbumName, 
                    		mSelSong.mArtistName, 
                    		mSelSong.mDuration, 
                    		mProfileActivity);
                    return true;
                case R.id.ADD_TO_PLAYLIST:
                    final PopupMenu subMenuPlaylist = new PopupMenu(mActionBar.getThemedContext(), v);
                    // Builds the playlist submenu under GROUP_ID; the nested listener then handles
                    // the chosen item.
                    MusicUtils.makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID, subMenuPlaylist);
                    // Item 4 creates a new playlist, item 6 is an existing playlist
                    subMenuPlaylist.setOnMenuItemClickListener(item1 -> {
                        switch (item1.getItemId()) {
                            case 4:
                                CreateNewPlaylist.getInstance(new Song[]{mSelSong}).show(mFragmentManager, "CreatePlaylist");
                                return true;
                            case 6:
                                // The chosen playlist's id is read from the "playlist" extra of
                                // the item's intent.
                                String playlistId = item1.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mProfileActivity, new Song[]{mSelSong}, playlistId);
                                return true;
                        }
                        return false;
                    });
                    subMenuPlaylist.show();
                    return true;
                case R.id.USE_AS_RINGTONE:
                    // Uses the song id read from mSelSong at click time.
                    MusicUtils.setRingtone(mProfileActivity, mSelSong.getId());
                    return true;
                case R.id.DELETE:
                    DeleteDialog.newInstance(mSelSong.getName(), new Song[]{mSelSong}).show(mFragmentManager, "DeleteDialog");
                    return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        try {
            // FOLDER_SONG_REP with the folder path fetches the same folder's songs; position only matches
            // if their order equals the adapter's. Missing arguments throw NullPointerException,
            // which is not caught.
            MusicUtils.playAll(mMusicUtilsRepository.getSongList(Config.FOLDER_SONG_REP, getArguments().getString("folder_full_path")),
                    position, false);
        } catch (InterruptedException | ExecutionException e) {
        }
    }

	private void loadData() {
        // createRepository is called before getData is observed; without arguments no repository
        // is created for the ViewModel.
        FolderSongViewModel folderSongViewModel = ViewModelProviders.of(this).get(FolderSongViewModel.class);
		
		// Create the repository for the folder path
		Bundle bundle = getArguments();
		if (bundle != null)
            folderSongViewModel.createRepository(bundle.getString("folder_full_path"));

        // Observe the songs of the folder
        folderSongViewModel.getData().observe(this, songs -> {
            // This list shows no empty-state text and only clears stale rows when there is nothing
            // to display.
            if (songs == null || songs.isEmpty()) {
                if (mAdapter != null)
                    mAdapter.clear();
            } else {
                // Clear then addAll replaces the rows wholesale instead of appending to them.
                mAdapter.clear();
                mAdapter.addAll(songs);
            }
        });
	}

    @Override
    public void reloadData() {
        try {
            // Calls the repository's reloadData, while reloadDataAfterSort calls loadData;
            // failures are swallowed in both cases.
            mFolderSongRepository.reloadData();
        } catch (InterruptedException | ExecutionException e) {
        }
    }

    public void reloadDataAfterSort() {
	    // Blocks the calling thread for 10 ms before loading again.
	    SystemClock.sleep(10);
        try {
            mFolderSongRepository.loadData();
        } catch (InterruptedException | ExecutionException e) {
        }
    }
}
