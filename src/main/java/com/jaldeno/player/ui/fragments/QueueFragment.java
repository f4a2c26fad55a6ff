/*
 * Shows the current play queue, marks and scrolls to the now playing track, supports drag
 * reordering through an ItemTouchHelper and offers a popup menu of song actions for each row.
 * refreshQueue rebuilds the list from MusicUtils each time it runs; it is called when the activity
 * is created, after menu actions, and on onMetaChanged, and the host AudioPlayerActivity gets this
 * fragment as listener in onAttach. After each rebuild, setEmptyListItems pads the bottom of the
 * list so the playing row can scroll to the top even near the end of the queue. A popup click
 * stores the chosen song and action bar in fields that the menu lambdas read later.
 */
package com.jaldeno.player.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.EventPlayStateListener;
import com.jaldeno.player.helpers.ItemTouchCallbackHelper;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.helpers.QueueStateListener;
import com.jaldeno.player.helpers.StartDragListener;
import com.jaldeno.player.menu.CreateNewPlaylist;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.ui.activities.AudioPlayerActivity;
import com.jaldeno.player.ui.adapters.QueueAdapter;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.NavUtils;

import java.util.concurrent.ExecutionException;

@SuppressWarnings("ConstantConditions")
public class QueueFragment extends Fragment implements ClickListener, QueueStateListener,
        EventPlayStateListener, MusicStateListener, StartDragListener {

    // Menu group id for the playlist submenu
    private static final int GROUP_ID = 13;
    // Scrolls the now playing item to the top of the list
    private RecyclerView.SmoothScroller mSmoothScroller;

    private ActionBar mActionBar;

    // mListItemHeight is used to calculate the bottom padding of the list
    private int mListItemHeight;
    private QueueAdapter mAdapter;
    private ViewGroup mRootView;

    private FragmentManager mFragmentManager;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * This is the same LinearLayoutManager set on the list in onCreateView, kept so the smooth
     * scroll can be started.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * This is the song of the last opened popup; the menu lambdas read it only when an item is
     * chosen.
     */
    private Song mSelSong;
    private AudioPlayerActivity mAudioPlayerActivity;
    private MusicUtilsRepository mMusicUtilsRepository;

    public QueueFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an AudioPlayerActivity, which
        // receives this fragment as its play state, music state and queue state listener.
        final AudioPlayerActivity baseActivity = (AudioPlayerActivity) context;
        baseActivity.setEventPlayStateListener(this);
        baseActivity.setMusicStateListener(this);
        baseActivity.setQueueStateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here so that the touch helper and refreshQueue find it ready once
        // the view is built.
        mAdapter = new QueueAdapter(getActivity(), this);
        mAdapter.setClickListener(this);
        mMusicUtilsRepository = MusicUtilsRepository.getInstance();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.list_base, container, false);

        mRecyclerView = mRootView.findViewById(R.id.list_base);

        // The callback wraps the adapter; onStartDrag later starts drags through the helper
        // attached here.
        ItemTouchCallbackHelper mItemTouchCallbackHelper = new ItemTouchCallbackHelper(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallbackHelper);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);
        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                mLinearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // setEmptyListItems assumes every row has this one height when it computes the padding.
        mListItemHeight = (int) getActivity().getResources().getDimension(R.dimen.item_normal_height);
        // SNAP_TO_START aligns the target row with the top of the list instead of only bringing it
        // into view.
        mSmoothScroller = new LinearSmoothScroller(getActivity()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        mLayoutManager = mLinearLayoutManager;
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The queue is first loaded here, once mRootView and mRecyclerView exist.
        refreshQueue();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.queue, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear_queue:
                // With an empty queue nothing is cleared and the item is reported as not handled.
                if (MusicUtils.getQueue().length == 0) {
                    return false;
                }
                if (getActivity() != null) {
                    MusicUtils.clearQueue(getActivity());
                }
                // The refresh afterwards shows the empty queue tip.
                refreshQueue();
                return true;
            case R.id.menu_save_queue:
                if (MusicUtils.getQueue().length == 0) {
                    return false;
                }
                if (getFragmentManager() != null) {
                    // The current queue array is handed to the new playlist dialog.
                    CreateNewPlaylist.getInstance(MusicUtils.getQueue()).show(getFragmentManager(), "CreatePlaylist");
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPopupMenuClick(String key, View view, String listTypeID) {
        mAudioPlayerActivity = (AudioPlayerActivity) getActivity();
        if (this.getActivity() == null) {
            return;
        }
        mFragmentManager = this.getActivity().getSupportFragmentManager();

        final int listItemId = Integer.parseInt(key);
        Song song = null;
        // Interruption, failure or a NullPointerException during the lookup all leave song null,
        // and then no menu is shown.
        try {
            song = mMusicUtilsRepository.getSongListById(listItemId);
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            /* Ignored */
        }

        if (song == null) {
            return;
        }

        // The song is kept in a field because the menu lambdas run after this method has returned.
        mSelSong = song;

        mActionBar = mAudioPlayerActivity.getSupportActionBar();
        if (mActionBar == null) {
            return;
        }
        final PopupMenu popupMenu = new PopupMenu(mActionBar.getThemedContext(), view);
        popupMenu.inflate(R.menu.popup_menu);

        // These actions are hidden for a queued song, leaving favorites, add to playlist,
        // ringtone, more by artist, delete and remove from queue.
        popupMenu.getMenu().findItem(R.id.PLAY_SELECTION).setVisible(false);
        popupMenu.getMenu().findItem(R.id.ADD_TO_QUEUE).setVisible(false);
        popupMenu.getMenu().findItem(R.id.RENAME_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_FAVORITES).setVisible(false);
        popupMenu.getMenu().findItem(R.id.REMOVE_FROM_PLAYLIST).setVisible(false);
        popupMenu.getMenu().findItem(R.id.DELETE_PLAYLIST).setVisible(false);

        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.ADD_TO_FAVORITES:
                    FavoritesStore.getInstance(mAudioPlayerActivity).addSong(mSelSong.getId(),
                            mSelSong.getName(), mSelSong.mAlbumName, mSelSong.mArtistName, mSelSong.mDuration,
                            mAudioPlayerActivity);

                    return true;
                case R.id.ADD_TO_PLAYLIST:
                    // The playlist submenu is anchored to the same row view and filled by
                    // MusicUtils with the GROUP_ID group.
                    PopupMenu subMenu = new PopupMenu(mActionBar.getThemedContext(), view);
                    MusicUtils.makePlaylistForPopUpMenu(mAudioPlayerActivity, GROUP_ID, subMenu);
                    subMenu.setOnMenuItemClickListener(subItem -> {
                        switch (subItem.getItemId()) {
                            case 4://New playlist
                                CreateNewPlaylist.getInstance(new Song[]{mSelSong}).show(mFragmentManager,
                                        "CreatePlaylist");
                                return true;
                            case 6:// for playlist
                                // The target playlist's id travels in the "playlist" extra of the
                                // submenu item's intent.
                                final String playlistId = subItem.getIntent().getStringExtra("playlist");
                                MusicUtils.addToPlaylist(mAudioPlayerActivity, new Song[]{mSelSong}, playlistId);
                                return true;
                            default:
                                return false;
                        }
                    });
                    subMenu.show();
                    return true;
                case R.id.USE_AS_RINGTONE:
                    MusicUtils.setRingtone(mAudioPlayerActivity, mSelSong.getId());
                    return true;
                case R.id.MORE_BY_ARTIST:
                    NavUtils.openArtistProfile(mAudioPlayerActivity, mSelSong.mArtistName);
                    return true;
                case R.id.DELETE:
                    DeleteDialog.newInstance(mSelSong.getName(),
                            new Song[]{mSelSong}).show(mFragmentManager, "DeleteDialog");
                    return true;
                case R.id.REMOVE_FROM_QUEUE:
                    // The queue refresh on the activity follows the removal so the list reflects
                    // the new queue.
                    MusicUtils.removeTrack(mSelSong);
                    MusicUtils.refreshQueue(mAudioPlayerActivity);
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(int position) {
        // Adapter positions equal queue indexes because refreshQueue adds the queue array in
        // order.
        MusicUtils.setQueuePosition(position);
    }

    @Override
    public void onPlayStateChanged() {
        // Every row is redrawn so the now playing mark follows the play state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void refreshQueue() {
        // isAdded skips calls that arrive while the fragment is not attached, when getString and
        // the views are not available.
        if (isAdded()) {
            final TextView mEmptyMessage = mRootView.findViewById(R.id.empty);
            // The adapter is cleared before the empty check so an empty queue leaves no stale
            // rows.
            mAdapter.clear();
            final Song[] queue = MusicUtils.getQueue();
            if (queue == null || queue.length == 0) {
                mEmptyMessage.setText(getString(R.string.empty_track_queue_long_tip));
                mEmptyMessage.setVisibility(View.VISIBLE);
                return;
            } else {
                mEmptyMessage.setVisibility(View.GONE);
            }
            mAdapter.addAll(queue);
            // This is called after addAll, and setEmptyListItems later reads
            // getNowPlayingPosition.
            mAdapter.providePlayingPosition();
            // Posting defers the padding until after layout, so getMeasuredHeight returns the
            // list's real height.
            mRecyclerView.post(this::setEmptyListItems);
        }
    }

    @Override
    public void onMetaChanged() {
        refreshQueue();
    }

    /**
     * For example, with a list 1000 px high and 150 px rows, totalItems is ceil(6.67) = 7,
     * maxItems is 6 and the leftover is 1000 - 900 = 100. With 10 items and the track at position
     * 7 playing, mCount is 3, so the padding becomes 100 + (6 - 3) * 150 = 550. The three rows
     * below plus the padding fill exactly 1000 px, letting row 7 snap to the top.
     */
    private void setEmptyListItems() {
        final int totalListHeight = mRecyclerView.getMeasuredHeight();
        final int totalItems = (int) Math.ceil(((float) totalListHeight / mListItemHeight));
        final int maxItems = Math.max(0, totalItems - 1);
        int mLeftOverPadding = totalListHeight - mListItemHeight * maxItems;
        // This is the number of rows from the now playing track to the end of the queue, counting
        // that track.
        final int mCount = mAdapter.getItemCount() - mAdapter.getNowPlayingPosition();

        mRecyclerView.setPadding(0, 0, 0, 0); // reset padding
        /**
         * Check if the now playing track is within max
         * If it is then add spacing based on its distance to max
         * */
        if (mAdapter.getItemCount() > 1 && mCount <= maxItems) {
            boolean found = false;
            for (int counter = 1; counter <= maxItems; counter++) {
                if (mCount != counter) {
                    continue;
                }
                found = true;
                if (maxItems != counter) { // do not padd the last item
                    mLeftOverPadding = mLeftOverPadding + ((maxItems - counter) * mListItemHeight);
                }
                break; // break after the padding value is given
            }
            // mCount is not found only when it is below 1, and then no padding is needed.
            if (!found) {
                mLeftOverPadding = 0;
            }
        } else {
            mLeftOverPadding = 0;
        }
        // When the padding stays 0, enough rows follow the playing track for it to reach the top
        // without extra space.
        mRecyclerView.setPadding(0, 0, 0, mLeftOverPadding);
        // The scroller snaps to start, so the now playing row ends at the top of the list.
        mSmoothScroller.setTargetPosition(mAdapter.getNowPlayingPosition());
        mLayoutManager.startSmoothScroll(mSmoothScroller);
    }
}
