/*
 * Player screen built on the base activity: it adds play state and queue events to the base events
 * and passes them to its play/pause button and to listeners its pages register. When launched with
 * ACTION_VIEW, onCreate looks up the songs matching the opened file's name and holds them until
 * the service connects, then plays them from the first. Each connection also refreshes the title
 * and subtitle as if the song had changed.
 */
package com.jaldeno.player.ui.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.EventPlayStateListener;
import com.jaldeno.player.helpers.QueueStateListener;
import com.jaldeno.player.menu.CircularTimerDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.SongRepository;
import com.jaldeno.player.service.PlaybackService;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.widgets.PlayerPlayPauseButton;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * The player screen: what plays, its play/pause button and the queue. It also plays an audio file
 * that another app opens with it.
 */
public class AudioPlayerActivity extends BaseActivity {
    private EventPlayStateListener mEventPlayStateListener;
    private QueueStateListener mQueueStateListener;
    private PlayerPlayPauseButton mPlayPauseButton;
    /**
     * The songs of an opened audio file, played once the service is bound.
     */
    private Song[] mSongsToOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mThemeUtils.themeActionBar(this, getSupportActionBar(), null);
        mPlayPauseButton = findViewById(R.id.player_play_pause);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            // The content URI is turned into a file path when possible, otherwise the URI's own
            // path is used; only the file name drives the lookup.
            final String path = SongRepository.getRealPathFromURI(this, getIntent().getData());
            final String fileName = new File(path != null ? path : getIntent().getData().getPath()).getName();
            try {
                // If the lookup is interrupted or fails, mSongsToOpen stays null and nothing is
                // opened.
                mSongsToOpen = MusicUtilsRepository.getInstance().getSongAfterFileClicked(fileName);
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
    }

    @Override
    public int setContentView() {
        return R.layout.activity_audio_player;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Cleared after playing, so a later reconnection does not start the same songs again.
        if (mSongsToOpen != null) {
            MusicUtils.playAll(mSongsToOpen, 0, false);
            mSongsToOpen = null;
        }
        // Updates the title, button and base listeners now that the service can be asked what is
        // loaded.
        onEvent(PlaybackService.META_CHANGED);
    }

    @Override
    protected String[] getEvents() {
        return new String[]{PlaybackService.META_CHANGED, PlaybackService.PLAYSTATE_CHANGED,
                MusicUtils.REFRESH, MusicUtils.REFRESH_QUEUE};
    }

    @Override
    protected void onEvent(String action) {
        // A play state change updates only the button and the play state listener, then returns
        // without reaching the base class.
        if (PlaybackService.PLAYSTATE_CHANGED.equals(action)) {
            mPlayPauseButton.updateState();
            if (mEventPlayStateListener != null) {
                mEventPlayStateListener.onPlayStateChanged();
            }
            return;
        }
        // Both a queue refresh and a full refresh reload the queue. A queue refresh stops there,
        // while REFRESH goes on to the base class to reload the pages.
        if ((MusicUtils.REFRESH_QUEUE.equals(action) || MusicUtils.REFRESH.equals(action))
                && mQueueStateListener != null) {
            mQueueStateListener.refreshQueue();
        }
        if (MusicUtils.REFRESH_QUEUE.equals(action)) {
            return;
        }
        // META_CHANGED updates the title here and then reaches the base listeners through super.
        if (PlaybackService.META_CHANGED.equals(action)) {
            updateNowPlaying();
        }
        super.onEvent(action);
    }

    private void updateNowPlaying() {
        mPlayPauseButton.updateState();
        // With no song loaded the id is null, and the title and subtitle stay as they were.
        final String id = MusicUtils.getCurrentAudioId();
        Song song = null;
        try {
            song = id == null ? null : MusicUtilsRepository.getInstance().getSongListById(Integer.parseInt(id));
        } catch (InterruptedException | ExecutionException ignored) {
        }
        if (song != null) {
            mThemeUtils.setTitle(this, song.getName());
            mThemeUtils.setSubtitle(this, song.mArtistName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sleep timer item opens the timer dialog; other items fall through to the base menu.
        if (item.getItemId() == R.id.menu_sleep_timer) {
            CircularTimerDialog.getInstance().show(getSupportFragmentManager(), "CircularTimerDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of these two listeners is a single slot, so setting another replaces the previous one.
     */
    public void setEventPlayStateListener(EventPlayStateListener listener) {
        mEventPlayStateListener = listener;
    }

    public void setQueueStateListener(QueueStateListener listener) {
        mQueueStateListener = listener;
    }
}
