/*
 * Lists albums from an AlbumViewModel in a fast-scroll list and acts on them. A row tap opens that
 * album's profile; the row's popup first loads the album's songs synchronously from
 * MusicUtilsRepository, then offers play, artist, playlist, queue and delete actions on that song
 * array. The fragment registers itself as the host activity's music state listener on attach, so
 * the activity can call reloadData, which asks AlbumRepository to reload; the observed LiveData
 * then refills the adapter. The adapter and repositories are made in onCreate, before onCreateView
 * attaches the adapter and onActivityCreated starts observing.
 */
package com.jaldeno.player.ui.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.jaldeno.player.model.Album;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.AlbumRepository;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.ui.activities.BaseActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.adapters.AlbumAdapter;
import com.jaldeno.player.ui.viewmodels.AlbumViewModel;
import com.jaldeno.player.utils.CommonUtils;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;
import com.jaldeno.player.widgets.recyclerviewfastscroller.FastScroller;

import java.util.concurrent.ExecutionException;

public class AlbumFragment extends Fragment implements ClickListener, MusicStateListener {

    private static final int HOME_ID = 0;
    /**
     * Passed to makePlaylistForPopUpMenu when it fills the playlist sub-menu.
     */
    private static final int GROUP_ID = 3;
    private AlbumAdapter mAdapter;
    /**
     * Songs of the album whose popup opened last; the menu callbacks read this field at the moment
     * a choice is made.
     */
    private Song[] mAlbumList;
    private HomeActivity mHomeActivity;
    private ViewGroup mRootView;
    private AlbumRepository mAlbumRepository;
    private MusicUtilsRepository mMusicUtilsRepository;

    private FragmentManager mFragmentManager;
    private ActionBar mActionBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((BaseActivity) context).setMusicStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        // Created here so the adapter exists before onCreateView attaches it and before any data
        // arrives; its clicks come back to this fragment.
        mAdapter = new AlbumAdapter(getActivity());
        mAdapter.setClickListener(this);
        mAlbumRepository = AlbumRepository.getInstance();
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base_fastscroller, container, false);

        final RecyclerView recyclerView = mRootView.findViewById(R.id.list_base);
        final FastScroller fastScroller = mRootView.findViewById(R.id.fastscroller);
        final View bubble = mRootView.findViewById(R.id.fastscroller_bubble);

        recyclerView.setAdapter(mAdapter);
        fastScroller.setRecyclerView(recyclerView, bubble);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        // With an activity present, scrolling the list hides or shows the activity's floating
        // action button.
        if (getActivity() != null) {
            CommonUtils.hideShowButtonOnScroll(recyclerView,
                    getActivity().getWindow().getDecorView()
                            .findViewById(R.id.floating_action_button));
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceStates) {
        super.onActivityCreated(savedInstanceStates);
        setHasOptionsMenu(true);
        // Observation starts only here, after onCreateView has set mRootView, because the observer
        // looks up the empty-text view inside it.
        loadData();
    }

    @Override
    public void onPopupMenuClick(String albumId, View view, String listType) {

        // A null activity casts to null without error, and the check below then ends the method.
        mHomeActivity = (HomeActivity) getActivity();

        if (getActivity() == null)
            return;

        mFragmentManager = getActivity().getSupportFragmentManager();

        try {
            // This blocks until the album's songs are loaded; on interruption or failure no popup
            // shows, so no action takes the list from the previous popup.
            mAlbumList = mMusicUtilsRepository.getSongList(Config.ALBUM_SONG_REP, albumId);
        } catch (InterruptedException | ExecutionException ignored) {
            return;
        }
        mActionBar = mHomeActivity.getSupportActionBar();

        if (mActionBar == null)
            return;

        // Only actions that fit a whole album stay visible; favorite, queue-removal,
        // playlist-management, delete-playlist and ringtone entries are hidden.
        final PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.getMenu().findItem(R.id.ADD_TO_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.USE_AS_RINGTONE).setVisible(false);

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {

                case R.id.PLAY_SELECTION:

                    // Plays the album's songs starting from the first one, index 0.
                    MusicUtils.playAll(mAlbumList, 0, false);
                    return true;

                case R.id.MORE_BY_ARTIST:

                    // The first song's artist name is taken as the album's artist, so this needs
                    // the loaded array to hold at least one song.
                    NavUtils.openArtistProfile(mHomeActivity, mAlbumList[0].mArtistName);
                    return true;

                case R.id.ADD_TO_PLAYLIST:
                    // Choosing a playlist opens a second popup anchored on the same view.
                    final PopupMenu playlistMenu = new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mHomeActivity, GROUP_ID, playlistMenu);

                    playlistMenu.setOnMenuItemClickListener(item -> {
                        final int id = item.getItemId();
                        // Item ids assigned by makePlaylistForPopUpMenu: 4 = new playlist, 6 = existing playlist
                        switch (id) {
                            case 4:
                                CreateNewPlaylist.getInstance(mAlbumList).show(mFragmentManager, "CreatePlaylist");
                                return true;
                            case 6:
                                // The chosen playlist's id comes from the "playlist" string extra
                                // on the menu item's intent.
                                final String playlistId = item.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mHomeActivity, mAlbumList, playlistId);
                                return true;
                            default:
                                return false;
                        }
                    });
                    playlistMenu.show();
                    return true;

                case R.id.ADD_TO_QUEUE:
                    MusicUtils.addToQueue(mHomeActivity, mAlbumList);
                    return true;

                case R.id.DELETE:
                    // The dialog is titled with the first song's album name and gets every song of
                    // the album.
                    DeleteDialog.newInstance(mAlbumList[0].mAlbumName, mAlbumList)
                            .show(mFragmentManager, "DeleteDialog");
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        Album album = mAdapter.getItem(position);
        // Opens the album profile with the tapped album's name, artist and id.
        NavUtils.openAlbumProfile(getActivity(),
                album.getName(), album.mArtistName, album.getId(), HOME_ID);
    }

    private void loadData() {
        final AlbumViewModel dataModel =
                ViewModelProviders.of(this).get(AlbumViewModel.class);
        // The observer is tied to this fragment's lifecycle, so updates arrive only while the
        // fragment is at least started and stop once it is destroyed.
        dataModel.getData().observe(this, albums -> {
            TextView empty = mRootView.findViewById(R.id.empty);
            // A null or empty result empties the adapter and shows the empty-music text; otherwise
            // the text is hidden and the list is replaced whole by clear followed by addAll.
            if (albums == null || albums.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                empty.setText(getString(R.string.empty_music));
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
                mAdapter.clear();
                mAdapter.addAll(albums);
            }
        });
    }

    @Override
    public void reloadData() {
        // Only asks the repository to reload; the new albums reach the adapter through the
        // observer in loadData.
        mAlbumRepository.reloadData();
    }

    public void reloadDataAfterSort() {
        // Waits 10 ms on the calling thread, then has the repository load again; the sorted result
        // arrives through the loadData observer.
        SystemClock.sleep(10);
        mAlbumRepository.loadData();
    }

}
