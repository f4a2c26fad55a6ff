/*
 * Shows the play queue as draggable rows, each with a handle, title, artist and duration. The row
 * whose song id equals MusicUtils' current audio id shows a progress view, and the adapter keeps
 * that row's circular bar so a self-rescheduling Runnable can keep writing the playback position
 * into it. Drags and swipes change the local list first, then the player's queue through
 * MusicUtils. providePlayingPosition scans the list to record the current song's index, which
 * getNowPlayingPosition returns.
 */
package com.jaldeno.player.ui.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.ClickListener;
import com.jaldeno.player.helpers.ItemTouchListener;
import com.jaldeno.player.helpers.StartDragListener;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.CircularProgressBar;

public class QueueAdapter extends ArrayAdapter<Song, ContentHolder> implements ItemTouchListener {
    private Context mContext;
    private StartDragListener mStartDragListener;
    private ClickListener mClickListener;
    /**
     * Bar of the most recently bound current-song row; updateCircularProgressBar and the Runnable
     * both write to it, so the playing row must have been bound before either runs.
     */
    private CircularProgressBar mCircularProgressBar;
    /**
     * Starting from 0, each run lowers it to -1 and, while playing, raises it back to 0 as it
     * reposts.
     */
    private int overFlowCounter = 0;
    /**
     * Stays 0 until providePlayingPosition finds the current song in the list.
     */
    private int nowPlayingPosition = 0;

    public QueueAdapter(Context mContext, StartDragListener startDragListener) {
        super();
        this.mContext = mContext;
        mStartDragListener = startDragListener;
    }

    @NonNull
    @Override
    public ContentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_queue, parent, false), mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull ContentHolder holder, int position) {

        Song item = getItem(position);

        // Every queue row shows a drag handle, and the touch listener below calls
        // mStartDragListener without a null check, so the constructor needs a non-null listener.
        holder.mListItemHandle.get().setVisibility(View.VISIBLE);

        // The current id is checked for null before equals, so with no current track every row
        // hides its progress view.
        if (MusicUtils.getCurrentAudioId() != null &&
                MusicUtils.getCurrentAudioId().equals(item.getId())) {
            holder.mListProgressBar.get().setVisibility(View.VISIBLE);
            // Binding the playing row points the shared bar field at this row's bar and restarts
            // the update chain on it.
            mCircularProgressBar = holder.mCircularProgressBar.get();
            updateCircularProgressBar();
        } else {
            // GONE is set explicitly because a recycled holder may still show the bar from an
            // earlier playing row.
            holder.mListProgressBar.get().setVisibility(View.GONE);
        }

        holder.mLineOne.get().setText(item.getName());
        holder.mLineTwo.get().setText(item.mArtistName);
        holder.mLineFour.get().setText(MusicUtils.makeTimeString(mContext, item.mDuration));


        holder.mListItemHandle.get().setTag(position);

        holder.mListItemHandle.get().setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mStartDragListener.onStartDrag(holder);
            }
            return false;
        });

        if (mClickListener == null) {
            return;
        }

        holder.mListItemContainer.get().setTag(position);
        // getAdapterPosition is read at click time, so the listener gets the row's index after any
        // drags since binding.
        holder.mListItemContainer.get().setOnClickListener(view -> mClickListener.onItemClick(holder.getAdapterPosition()));

        holder.mPopupMenuBtn.get().setTag(position);
        holder.mPopupMenuBtn.get().setOnClickListener(view -> mClickListener.onPopupMenuClick(item.getId(), view, null));
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        moveItem(fromPosition, toPosition);
        // The queue move in MusicUtils runs in the background after the list has already been
        // reordered, one move after another in the order they were made.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> MusicUtils.moveQueueItem(fromPosition, toPosition));
    }

    @Override
    public void onItemDismiss(int position) {
        Song item = getItem(position);
        removeItem(position);
        MusicUtils.removeTrack(item);
        // Once the last row is removed, the queue is refreshed through MusicUtils.
        if (getItemCount() == 0) {
            MusicUtils.refreshQueue(mContext);
        }
    }

    @Override
    public void onClearView() {
        notifyDataSetChanged();
    }

    public void providePlayingPosition() {
        // The loop does not stop at a match, so if the current id appears more than once the last
        // matching index wins; with no match the previous value stays.
        for (int i = 0; i < getItemCount(); i++) {
            Song item = getItem(i);
            if (MusicUtils.getCurrentAudioId() != null &&
                    MusicUtils.getCurrentAudioId().equals(item.getId())) {
                this.nowPlayingPosition = i;
            }
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void updateCircularProgressBar() {
        // The maximum is the track duration cast to int, on the same scale as the positions
        // written by the Runnable.
        mCircularProgressBar.setMax((int)MusicUtils.duration());
        // Removing a pending post first keeps a single update chain; the first update then follows
        // 10 ms later.
        if(mUpdateCircularProgressBar!=null){
            mCircularProgressBar.removeCallbacks(mUpdateCircularProgressBar);
        }
        mCircularProgressBar.postDelayed(mUpdateCircularProgressBar, 10);
    }

    private Runnable mUpdateCircularProgressBar = new Runnable() {

        @Override
        public void run() {
            long next;
            long pos = MusicUtils.position();
            mCircularProgressBar.setProgress((int)pos);

            /**While playing, the next update is scheduled half a second
             * past the next full second of playback; the counter keeps
             * at most one pending update chain.**/
            overFlowCounter --;
            // When playback is paused, nothing is reposted and the chain stops until
            // updateCircularProgressBar runs again.
            if (MusicUtils.isPlaying()) {
                // For pos = 2300 ms, next = 1500 - 300 = 1200, so the next update lands at 3500
                // ms, half a second past the next whole second.
                next = 1500L - (pos%1000);
                if (overFlowCounter<0) {
                    overFlowCounter++;
                    mCircularProgressBar.postDelayed(mUpdateCircularProgressBar, next);
                }
            }
        }
    };

    public int getNowPlayingPosition(){
        return nowPlayingPosition;
    }
}
