/*
 * Shows the user's favorite songs in a divided vertical list, with per-song actions in a popup
 * menu. On attach it registers itself as the music-state listener of the hosting BaseActivity,
 * which lets the host call reloadData to make the shared FavoriteRepository load again.
 * Separately, loadData observes the FavoriteViewModel's data and replaces the adapter's rows on
 * every emission, showing an empty-state message when there are no songs. Each popup first looks
 * the song up again by id and stores it in mSelSong, which the menu listeners read when an item is
 * chosen.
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
import com.jaldeno.player.repository.profile.FavoriteRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;
import com.jaldeno.player.ui.adapters.ProfileSongAdapter;
import com.jaldeno.player.ui.viewmodels.profile.FavoriteViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;

import java.util.concurrent.ExecutionException;

public class FavoriteFragment extends Fragment implements ClickListener, MusicStateListener{

	private ProfileSongAdapter		mAdapter;
	private FavoriteRepository      mFavoriteRepository;

    /**
     * The song the open popup acts on; it is reset each time onPopupMenuClick finds a song, and
     * the listeners read it at click time.
     */
    private Song 					mSelSong;
    private ProfileActivity 		mProfileActivity;
    private FragmentManager			mFragmentManager;
    private ActionBar 				mActionBar;
    private MusicUtilsRepository    mMusicUtilsRepository;
    private ViewGroup				mRootView;

    /**
     * Group id handed to makePlaylistForPopUpMenu when building the playlist submenu for this
     * list.
     */
    private static final int		GROUP_ID = 6;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BaseActivity)context).setMusicStateListener(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance in onCreate, so every view that
        // onCreateView builds attaches this same adapter.
        mAdapter = new ProfileSongAdapter(getActivity(),
                ProfileSongAdapter.DISPLAY_FAVORITE_FRAGMENT_SETTING, null, null);
        mAdapter.setClickListener(this);
        mFavoriteRepository = FavoriteRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the observer set up in loadData looks up the empty-state view
        // inside it.
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        recyclerView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
				layoutManager.getOrientation()));

        // getActivity is null while detached; otherwise the activity's floating action button is
        // tied to this list's scrolling through CommonUtils.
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
		// loadData runs here, after onCreateView, because its observer uses mRootView.
		loadData();
	}

    @Override
    public void onPopupMenuClick(String id, View v, String listType) {

        if (getActivity() == null) return;

        // Assumes the host is a ProfileActivity; its fragment manager later shows the playlist and
        // delete dialogs.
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
        // The popup uses the action bar's themed context, so without an action bar no menu is
        // shown.
        mActionBar = mProfileActivity.getSupportActionBar();
        if (mActionBar == null)
            return;
        final PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), v);
        popupMenu.inflate(R.menu.popup_menu);

        // Hides actions that make no sense for a favorite song: adding it to favorites again and
        // the queue and playlist edits.
        popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);

        // The listener reads mSelSong when it runs, not the local song, so it acts on the song of
        // the most recent popup.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.PLAY_SELECTION:
                    MusicUtils.playAll(new Song[]{mSelSong}, 0, false);
                    return true;
                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mProfileActivity, new Song[]{mSelSong});
                    return true;
                case R.id.ADD_TO_PLAYLIST:
                    final PopupMenu subMenuPlaylist = new PopupMenu(mActionBar.getThemedContext(), v);
                    // The submenu is filled with GROUP_ID and the existing playlists, then handled
                    // by the nested listener below.
                    MusicUtils.makePlaylistForPopUpMenu(mProfileActivity, GROUP_ID, subMenuPlaylist);
                    // Item 4 creates a new playlist, item 6 is an existing playlist
                    subMenuPlaylist.setOnMenuItemClickListener(item1 -> {
                        switch (item1.getItemId()) {
                            case 4:
                                CreateNewPlaylist.getInstance(new Song[]{mSelSong}).show(mFragmentManager, "CreatePlaylist");
                                return true;
                            case 6:
                                // The chosen playlist's id travels in the menu item's intent
                                // under the "playlist" extra.
                                String playlistId = item1.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mProfileActivity, new Song[]{mSelSong}, playlistId);
                                return true;
                        }
                        return false;
                    });
                    subMenuPlaylist.show();
                    return true;
                case R.id.USE_AS_RINGTONE:
                    MusicUtils.setRingtone(mProfileActivity, mSelSong.getId());
                    return true;
                case R.id.MORE_BY_ARTIST:
                    NavUtils.openArtistProfile(mProfileActivity, mSelSong.mArtistName);
                    return true;
                case R.id.DELETE:
                    DeleteDialog.newInstance(mSelSong.getName(), new Song[]{mSelSong}).show(mFragmentManager, "DeleteDialog");
                    return true;
                case R.id.REMOVE_FROM_FAVORITES:
                    // The song is removed from the store before MusicUtils.refresh runs, so the
                    // refresh sees the store without it.
                    FavoritesStore.getInstance(mProfileActivity).removeSong(mSelSong.getId());
                    MusicUtils.refresh(mProfileActivity);
                    return true;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        // If fetching the list fails, the exception is swallowed and nothing plays.
        try {
            // Position indexes the list of favorites fetched here, so it only plays the tapped song
            // while that list is in the same order as the adapter rows.
            MusicUtils.playAll(mMusicUtilsRepository.getSongList(Config.FAVORITE_REP, null), position, false);
        } catch (InterruptedException | ExecutionException e) {
        }
    }

	private void loadData() {
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment, and observe(this)
        // delivers data only while the fragment is active.
        FavoriteViewModel viewModel = ViewModelProviders.of(this).get(FavoriteViewModel.class);
		viewModel.getData().observe(this, songs -> {
            TextView emptyView = mRootView.findViewById(R.id.empty);
            // Null and empty are handled alike: the old rows are cleared so none stay visible, and
            // the empty-favorites text is shown.
            if (songs == null || songs.isEmpty()) {
                if (mAdapter != null)
                    mAdapter.clear();
                emptyView.setText(getString(R.string.empty_favorite));
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                // Rows are replaced wholesale; for example, 3 rows followed by an emission of 5
                // songs leaves exactly 5 rows.
                mAdapter.clear();
                mAdapter.addAll(songs);
            }
        });
	}

    @Override
    public void reloadData() {
        try {
            // Load failures are swallowed, so the list keeps its current contents.
            mFavoriteRepository.loadData();
        } catch (InterruptedException | ExecutionException e) {
        }
    }
}
