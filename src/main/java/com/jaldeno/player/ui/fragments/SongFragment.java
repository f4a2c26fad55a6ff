/*
 * Shows every song on the device in a fast-scrolling list backed by SongAdapter, and refills that
 * list whenever the data exposed by SongViewModel changes. On attach the fragment registers itself
 * with the host BaseActivity as its MusicStateListener, so reloadData requests reach
 * SongRepository; the pager's sort menu calls reloadDataAfterSort. As the adapter's ClickListener
 * it plays the whole library from the tapped row. A row's overflow button looks the song up by id
 * and opens a popup of per-song actions. The adapter and repositories are created in onCreate,
 * before onCreateView attaches the adapter to the list.
 */
package com.jaldeno.player.ui.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.jaldeno.player.repository.SongRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.adapters.SongAdapter;
import com.jaldeno.player.ui.viewmodels.SongViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.FastScroller;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 *
 * A {@link Fragment} subclass used for showing all songs on a device.
 *
 */
public class SongFragment extends Fragment implements ClickListener, MusicStateListener {
    /**
     * Group id handed to makePlaylistForPopUpMenu when the add-to-playlist submenu is built.
     */
    private static final int GROUP_ID = 4;
    private ViewGroup mRootView;
    /**
     * Song picked through the most recent popup. The menu listeners read this field when an item
     * is chosen, so a newer popup replaces the target of an older one.
     */
    private Song mSelSong;
    private FragmentManager mFragmentManager;
    private ActionBar mActionBar;
    private HomeActivity mHomeActivity;
    private MusicUtilsRepository mMusicUtilsRepository;
    private SongAdapter mAdapter;
    private SongRepository mSongRepository;

    /**
     * The cast requires the host to be a BaseActivity; any other host throws ClassCastException
     * here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BaseActivity)context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance, so it already exists when onCreateView
        // attaches it and when the observer in loadData fills it.
        mAdapter = new SongAdapter(getActivity());
        mAdapter.setClickListener(this);
        mSongRepository = SongRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base_fastscroller, container, false);
        RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        FastScroller fastScroller = mRootView.findViewById(R.id.fastscroller);
        View fastScrollerBubbleView = mRootView.findViewById(R.id.fastscroller_bubble);

        recyclerView.setAdapter(mAdapter);
        fastScroller.setRecyclerView(recyclerView, fastScrollerBubbleView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // The floating action button belongs to the activity's window rather than this layout, so
        // it is looked up from the decor view and hidden or shown as the list scrolls; this is
        // skipped while detached.
        if (getActivity() != null) {
            CommonUtils.hideShowButtonOnScroll(recyclerView, getActivity().getWindow().getDecorView().findViewById(R.id.floating_action_button));
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Loading starts only after onCreateView, because the observer writes into views under
        // mRootView.
        loadData();
    }

    @Override
    public void onPopupMenuClick(String songID, View v, String listType) {
        if (getActivity() == null) {
            return;
        }

        mHomeActivity = (HomeActivity) getActivity();
        mFragmentManager = getActivity().getSupportFragmentManager();

        Song song;

        // songID must parse as an int. An interrupted or failed lookup, or a null result, ends the
        // method without showing a popup.
        try {
            song = mMusicUtilsRepository.getSongListById(Integer.parseInt(songID));
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            return;
        }

        if (song == null) {
            return;
        }

        mSelSong = song;

        mActionBar = mHomeActivity.getSupportActionBar();

        if (mActionBar == null) {
            return;
        }

        // Anchored to the tapped row's view and styled with the action bar's themed context;
        // creating it requires an action bar, which is why a missing one aborts the method.
        final PopupMenu popup = new PopupMenu(mActionBar.getThemedContext(), v);
        popup.inflate(R.menu.popup_menu);
        // The shared popup_menu also serves queue, playlist and favorites screens; entries that
        // only make sense there are hidden for a plain song.
        popup.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popup.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popup.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popup.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popup.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.PLAY_SELECTION:
                    MusicUtils.playAll(new Song[] {mSelSong}, 0, false);
                    return true;
                case R.id.ADD_TO_FAVORITES:
                    FavoritesStore.getInstance(mHomeActivity).addSong(mSelSong.getId(), mSelSong.getName(), mSelSong.mAlbumName, mSelSong.mArtistName, mSelSong.mDuration, mHomeActivity);
                    return true;
                case R.id.MORE_BY_ARTIST:
                    NavUtils.openArtistProfile(mHomeActivity, mSelSong.mArtistName);
                    return true;
                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mHomeActivity, new Song[] {mSelSong});
                    return true;

                case R.id.ADD_TO_PLAYLIST:
                    // The playlist chooser is a second popup anchored to the same row view and
                    // filled by makePlaylistForPopUpMenu.
                    PopupMenu mPopupMenuAddPlaylist = new PopupMenu(mActionBar.getThemedContext(), v);

                    MusicUtils.makePlaylistForPopUpMenu(mHomeActivity, GROUP_ID, mPopupMenuAddPlaylist);
                    mPopupMenuAddPlaylist.setOnMenuItemClickListener(musicItem -> {
                        switch (musicItem.getItemId()) {
                            case 4:
                                CreateNewPlaylist.getInstance(new Song[] { mSelSong }).show(mFragmentManager, "CreatePlaylist");
                                return true;
                            // Items other than the create entry carry an intent whose "playlist"
                            // extra identifies the target playlist, which is passed on to
                            // addToPlaylist.
                            case 6:
                                String playlistId = musicItem.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mHomeActivity, new Song[] { mSelSong }, playlistId);
                                return true;
                        }
                        return false;
                    });
                    mPopupMenuAddPlaylist.show();
                    return true;
                case R.id.USE_AS_RINGTONE:
                    MusicUtils.setRingtone(mHomeActivity, mSelSong.getId());
                    return true;
                case R.id.DELETE:
                    DeleteDialog.newInstance(mSelSong.getName(), new Song[]{mSelSong}).show(mFragmentManager, "DeleteDialog");
                    return true;
                default:
                    break;
            }
            return false;
        });

        popup.show();
    }

    @Override
    public void onItemClick(int position) {
        try {
            // The adapter position is used directly as the start index into the SONG_REP list,
            // so that list has to be in the same order as the rows. If the fetch is interrupted or
            // fails, nothing plays.
            MusicUtils.playAll(mMusicUtilsRepository.getSongList(Config.SONG_REP, null), position, false);
        } catch (InterruptedException | ExecutionException e) {
            // No need to handle this
        }
    }

    private void loadData() {
        // The observer is bound to this fragment's lifecycle. Each emission replaces the adapter
        // contents completely.
        ViewModelProviders.of(this).get(SongViewModel.class).getData().observe(this, (@Nullable List<Song> songs) -> {
            TextView empty = mRootView.findViewById(R.id.empty);
            // A null or empty result clears any rows shown earlier and displays the empty-library
            // message instead.
            if (songs == null || songs.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                empty.setText(getString(R.string.empty_music));
                empty.setVisibility(View.VISIBLE);
                return;
            }
            empty.setVisibility(View.GONE);
            // Clearing before addAll makes each emission a full replacement rather than an append.
            mAdapter.clear();
            mAdapter.addAll(songs);
        });
    }

    @Override
    public void reloadData() {
        // Called through MusicStateListener when the host activity asks its pages to refresh.
        mSongRepository.reloadData();
    }

    public void reloadDataAfterSort() {
        // Blocks the calling thread for 10 ms, then asks the repository to load again, which
        // reaches the list through the observer set up in loadData.
        SystemClock.sleep(10);
        mSongRepository.loadData();
    }
}
