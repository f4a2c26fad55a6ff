/*
 * Service that owns one MediaPlayer and a queue of media store audio ids, and plays the song at
 * the play position. Clients call in through the binder, and notification or widget buttons
 * through onStartCommand actions; both lead to the same private methods, most of them synchronized
 * on the service. Every song change goes through openCurrent, which reads the song's tags and
 * prepares the player. Each change of song or play state is broadcast to the app, passed to the
 * widget and, while the app is in the background, shown in the notification. A handler runs the
 * sleep timer, which stops playback when it fires.
 */
package com.jaldeno.player.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.jaldeno.player.appwidgets.AppWidgetLarge;
import com.jaldeno.player.helpers.NotificationHelper;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.utils.BitmapUtils;
import com.jaldeno.player.utils.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Plays a queue of library songs with MediaPlayer, tells the app's screens, the widget and the
 * notification what plays, and runs the sleep timer.
 */
public class PlaybackService extends Service {
    /**
     * Broadcast by notifyChange: META_CHANGED when the loaded song changes, PLAYSTATE_CHANGED when
     * playing starts or stops.
     */
    public static final String META_CHANGED = "com.jaldeno.player.event.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "com.jaldeno.player.event.PLAYSTATE_CHANGED";
    /**
     * Actions that onStartCommand handles.
     */
    public static final String TOGGLEPAUSE_ACTION = "com.jaldeno.player.action.player.TOGGLEPAUSE";
    public static final String NEXT_ACTION = "com.jaldeno.player.action.player.NEXT";
    public static final String PREVIOUS_ACTION = "com.jaldeno.player.action.player.PREVIOUS";
    public static final String STOP_ACTION = "com.jaldeno.player.action.player.STOP";
    /**
     * Broadcast action whose receiver in this service redraws the large widget for the ids in its
     * extra.
     */
    public static final String APPWIDGET_UPDATE = "com.jaldeno.player.action.appwidget.UPDATE";
    /**
     * Boolean extra telling whether the app is in the foreground, which decides whether the
     * notification is shown.
     */
    public static final String FOREGROUND_STATE = "notificationForegroundState";

    /**
     * Audio ids in play order; mPlayPos indexes into it and is -1 when nothing is loaded.
     */
    private final List<Long> mQueue = Lists.newArrayList();
    private int mPlayPos = -1;
    private boolean mIsPlaying;
    /**
     * Set once the loaded song has started and its play has been counted; openCurrent and stop
     * clear it.
     */
    private boolean mPlayCounted;
    private boolean mAppInForeground;
    private MediaPlayer mPlayer;
    private NotificationHelper mNotificationHelper;
    private final Handler mHandler = new Handler();
    /**
     * Elapsed-realtime moment when the sleep timer fires, or 0 when no timer is pending.
     */
    private long mSleepTimerEnd;

    /**
     * Id of the song loaded in the player, or -1 when none; play, duration and position check it.
     */
    private long mAudioId = -1;
    private String mTrackName;
    private String mArtistName;
    private String mAlbumName;
    private String mAlbumId;

    /**
     * The end time is cleared before stop, so getSleepTimerRemaining reports 0 once the timer has
     * fired.
     */
    private final Runnable mSleepTimerRunnable = () -> {
        mSleepTimerEnd = 0;
        stop();
    };

    private final BroadcastReceiver mWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppWidgetLarge.getInstance().performUpdate(PlaybackService.this,
                    intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationHelper = new NotificationHelper(this);
        mPlayer = new MediaPlayer();
        // When a song finishes, playback moves on exactly as if next had been pressed.
        mPlayer.setOnCompletionListener(mp -> goToNext());
        registerReceiver(mWidgetReceiver, new IntentFilter(APPWIDGET_UPDATE));
    }

    @Override
    public void onDestroy() {
        // The pending sleep timer is removed so it cannot call stop on a released player.
        unregisterReceiver(mWidgetReceiver);
        mHandler.removeCallbacks(mSleepTimerRunnable);
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart this sticky service with a null intent; in that case nothing is
        // done.
        if (intent != null) {
            if (intent.hasExtra(FOREGROUND_STATE)) {
                setAppInForeground(intent.getBooleanExtra(FOREGROUND_STATE, false));
            }
            final String action = intent.getAction();
            if (TOGGLEPAUSE_ACTION.equals(action)) {
                if (mIsPlaying) {
                    pause();
                } else {
                    play();
                }
            } else if (NEXT_ACTION.equals(action)) {
                goToNext();
            } else if (PREVIOUS_ACTION.equals(action)) {
                prev();
            } else if (STOP_ACTION.equals(action)) {
                stop();
                // Stop from the notification also removes the notification, which stop alone does
                // not do.
                mNotificationHelper.killNotification();
            }
        }
        return START_STICKY;
    }

    /**
     * In the foreground the notification is removed; in the background it is rebuilt only while a
     * song plays.
     */
    private synchronized void setAppInForeground(boolean inForeground) {
        mAppInForeground = inForeground;
        if (inForeground) {
            mNotificationHelper.killNotification();
        } else if (mIsPlaying) {
            buildNotification(META_CHANGED);
        }
    }

    private void buildNotification(String what) {
        // The collapsed view shows the track above the artist, the expanded one adds the album.
        mNotificationHelper.buildNotification(mAlbumName, mArtistName, mTrackName, getAlbumArt(),
                mIsPlaying, what);
    }

    /**
     * Replaces the queue and loads a song without starting it. With shuffle, the order is
     * randomised and the given position is ignored in favour of the first song. Otherwise the
     * position is clamped: with 5 ids, 7 gives 4 and -2 gives 0. An empty list gives max(0, min(p,
     * -1)) = 0, which openCurrent treats as out of range and so unloads.
     */
    private synchronized void open(long[] list, int position, boolean shuffle) {
        mQueue.clear();
        for (long id : list) {
            mQueue.add(id);
        }
        if (shuffle) {
            Collections.shuffle(mQueue);
            position = 0;
        }
        mPlayPos = Math.max(0, Math.min(position, mQueue.size() - 1));
        openCurrent();
    }

    /**
     * Appends the ids; if nothing was loaded, the song at index 0 is loaded but not played.
     */
    private synchronized void enqueue(long[] list) {
        for (long id : list) {
            mQueue.add(id);
        }
        if (mPlayPos < 0) {
            mPlayPos = 0;
            openCurrent();
        }
    }

    /**
     * Loads the song at the play position into the player; a song that cannot be opened is
     * skipped.
     */
    private void openCurrent() {
        // reset returns the player to idle so setDataSource can be called again, and the play
        // count for the new song starts afresh.
        mPlayer.reset();
        mPlayCounted = false;
        // With no valid position, the song fields are cleared and listeners are told, so screens
        // show that nothing is playing.
        if (mPlayPos < 0 || mPlayPos >= mQueue.size()) {
            mAudioId = -1;
            mTrackName = mArtistName = mAlbumName = mAlbumId = null;
            notifyChange(META_CHANGED);
            return;
        }
        mAudioId = mQueue.get(mPlayPos);
        final Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(mAudioId)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Columns are read by index in the order of the projection above.
            mTrackName = cursor.getString(0);
            mArtistName = cursor.getString(1);
            mAlbumName = cursor.getString(2);
            mAlbumId = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        // If opening fails in any of the three caught ways, the player is reset to idle while
        // mAudioId keeps the new id; listeners are told about the change either way.
        try {
            mPlayer.setDataSource(this, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAudioId));
            mPlayer.prepare();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            mPlayer.reset();
        }
        notifyChange(META_CHANGED);
    }

    private synchronized void play() {
        // With nothing loaded there is nothing to start.
        if (mAudioId < 0) {
            return;
        }
        try {
            mPlayer.start();
        } catch (IllegalStateException e) {
            return;
        }
        // A play counts once each time the song starts from its beginning, not on resume.
        if (!mPlayCounted) {
            mPlayCounted = true;
            FavoritesStore.getInstance(this).setPlayCount(String.valueOf(mAudioId));
        }
        setPlaying(true);
    }

    private synchronized void pause() {
        if (mIsPlaying) {
            mPlayer.pause();
            setPlaying(false);
        }
    }

    private synchronized void stop() {
        // Unlike pause, stop rewinds to the start when a song is loaded, so the next play is
        // counted again.
        if (mIsPlaying) {
            mPlayer.pause();
        }
        if (mAudioId >= 0) {
            mPlayer.seekTo(0);
            mPlayCounted = false;
        }
        setPlaying(false);
    }

    /**
     * Goes on to the next song; after the last one the queue starts over at its first song,
     * paused.
     */
    private synchronized void goToNext() {
        if (mQueue.isEmpty()) {
            return;
        }
        // With 3 songs, position 2 wraps to 0 and stays paused; position 0 moves to 1 and plays.
        final boolean atEnd = mPlayPos >= mQueue.size() - 1;
        mPlayPos = atEnd ? 0 : mPlayPos + 1;
        openCurrent();
        if (atEnd) {
            setPlaying(false);
        } else {
            play();
        }
    }

    private synchronized void prev() {
        if (mQueue.isEmpty()) {
            return;
        }
        // At the first song, prev reloads it from the start instead of wrapping: position 0 stays
        // 0 and plays again.
        mPlayPos = Math.max(0, mPlayPos - 1);
        openCurrent();
        play();
    }

    private synchronized void setQueuePosition(int index) {
        if (index < 0 || index >= mQueue.size()) {
            return;
        }
        mPlayPos = index;
        openCurrent();
        play();
    }

    private synchronized void moveQueueItem(int from, int to) {
        if (from < 0 || from >= mQueue.size() || to < 0 || to >= mQueue.size()) {
            return;
        }
        // remove shifts the later items down before add inserts, so to is the moved id's final
        // index.
        mQueue.add(to, mQueue.remove(from));
        // The playing song keeps playing; only its place in the queue moves.
        if (mPlayPos == from) {
            mPlayPos = to;
        } else if (from < mPlayPos && to >= mPlayPos) {
            mPlayPos--;
        } else if (from > mPlayPos && to <= mPlayPos) {
            mPlayPos++;
        }
    }

    private synchronized void removeTrack(long id) {
        // The loop walks backwards so a removal does not shift indexes still to be visited; every
        // occurrence of the id is removed.
        for (int i = mQueue.size() - 1; i >= 0; i--) {
            if (mQueue.get(i) != id) {
                continue;
            }
            mQueue.remove(i);
            // A removal before the play position shifts it down, so it still points at the same
            // song.
            if (i < mPlayPos) {
                mPlayPos--;
            } else if (i == mPlayPos) {
                // The removed song was playing: the one after it takes its place.
                final boolean wasPlaying = mIsPlaying;
                // If the removed song was last, play wraps to the first song, or to -1 when the
                // queue is now empty, which openCurrent unloads.
                if (mPlayPos >= mQueue.size()) {
                    mPlayPos = mQueue.isEmpty() ? -1 : 0;
                }
                // The state is set to stopped before loading, and play restores it only if the
                // removed song had been playing.
                setPlaying(false);
                openCurrent();
                if (wasPlaying) {
                    play();
                }
            }
        }
    }

    private synchronized void clearQueue() {
        // With the queue empty and the position at -1, openCurrent clears the song fields and
        // sends META_CHANGED.
        mQueue.clear();
        mPlayPos = -1;
        setPlaying(false);
        openCurrent();
        mNotificationHelper.killNotification();
    }

    private void setPlaying(boolean playing) {
        // Only a real change is broadcast, so repeated pauses send a single PLAYSTATE_CHANGED.
        if (mIsPlaying == playing) {
            return;
        }
        mIsPlaying = playing;
        notifyChange(PLAYSTATE_CHANGED);
    }

    private void notifyChange(String what) {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(new Intent(what).setPackage(getPackageName()));
        AppWidgetLarge.getInstance().notifyAppWidgetAboutChange(this, what);
        // While a screen is in the foreground, no notification is built or updated.
        if (mAppInForeground) {
            return;
        }
        // While playing, the notification is rebuilt with the current song; otherwise only its
        // play state is switched to paused.
        if (mIsPlaying) {
            buildNotification(what);
        } else {
            mNotificationHelper.updatePlayState(false);
        }
    }

    private synchronized long[] getQueue() {
        // Copies into a new array so callers get a snapshot instead of the live list.
        final long[] queue = new long[mQueue.size()];
        for (int i = 0; i < queue.length; i++) {
            queue[i] = mQueue.get(i);
        }
        return queue;
    }

    private synchronized void startSleepTimer(long millis) {
        mHandler.removeCallbacks(mSleepTimerRunnable);
        // Elapsed realtime keeps the end time from moving when the wall clock is changed.
        mSleepTimerEnd = SystemClock.elapsedRealtime() + millis;
        mHandler.postDelayed(mSleepTimerRunnable, millis);
    }

    private synchronized void stopSleepTimer() {
        mHandler.removeCallbacks(mSleepTimerRunnable);
        mSleepTimerEnd = 0;
    }

    private synchronized long getSleepTimerRemaining() {
        // For example, a 60000 ms timer started 15000 ms ago returns 45000; past its end it
        // returns 0, as it does with no timer.
        return mSleepTimerEnd == 0 ? 0 : Math.max(0, mSleepTimerEnd - SystemClock.elapsedRealtime());
    }

    public String getTrackName() {
        return mTrackName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public Bitmap getAlbumArt() {
        // Looked up afresh on each call from the album id of the loaded song.
        return BitmapUtils.getInstance().getArtworkFromFile(mAlbumId);
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Most calls forward to the synchronized service methods, so queue changes do not interleave
     * with onStartCommand or the completion callback.
     */
    private final IPlaybackService.Stub mBinder = new IPlaybackService.Stub() {
        @Override
        public void open(long[] list, int position, boolean shuffle) {
            PlaybackService.this.open(list, position, shuffle);
        }

        @Override
        public void enqueue(long[] list) {
            PlaybackService.this.enqueue(list);
        }

        @Override
        public void play() {
            PlaybackService.this.play();
        }

        @Override
        public void pause() {
            PlaybackService.this.pause();
        }

        @Override
        public void stop() {
            PlaybackService.this.stop();
        }

        @Override
        public void next() {
            goToNext();
        }

        @Override
        public void prev() {
            PlaybackService.this.prev();
        }

        @Override
        public boolean isPlaying() {
            return mIsPlaying;
        }

        @Override
        public long duration() {
            // With nothing loaded, duration and position report 0 without asking the player.
            return mAudioId < 0 ? 0 : mPlayer.getDuration();
        }

        @Override
        public long position() {
            return mAudioId < 0 ? 0 : mPlayer.getCurrentPosition();
        }

        @Override
        public long getAudioId() {
            return mAudioId;
        }

        @Override
        public long[] getQueue() {
            return PlaybackService.this.getQueue();
        }

        @Override
        public void setQueuePosition(int index) {
            PlaybackService.this.setQueuePosition(index);
        }

        @Override
        public void moveQueueItem(int from, int to) {
            PlaybackService.this.moveQueueItem(from, to);
        }

        @Override
        public void removeTrack(long id) {
            PlaybackService.this.removeTrack(id);
        }

        @Override
        public void clearQueue() {
            PlaybackService.this.clearQueue();
        }

        @Override
        public void startSleepTimer(long millis) {
            PlaybackService.this.startSleepTimer(millis);
        }

        @Override
        public void stopSleepTimer() {
            PlaybackService.this.stopSleepTimer();
        }

        @Override
        public long getSleepTimerRemaining() {
            return PlaybackService.this.getSleepTimerRemaining();
        }
    };
}
