/*
 * Base for screens that bind the playback service and react to app broadcasts. onCreate sets the
 * subclass's layout, binds the service and registers one receiver for the actions getEvents lists;
 * onDestroy undoes both. Received actions go to onEvent, which subclasses extend, and from there
 * to the registered music state listeners or the single last-added listener. onStart and onStop
 * tell the service whether the app is visible, which decides whether it shows a notification.
 */
package com.jaldeno.player.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldeno.player.R;
import com.jaldeno.player.helpers.LastAddedStateListener;
import com.jaldeno.player.helpers.MusicStateListener;
import com.jaldeno.player.menu.DeleteDialog;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.service.PlaybackService;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.MusicUtils;
import com.jaldeno.player.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens that show the library: binds the playback service and hands the app's events on to
 * the listeners that the screen and its pages register.
 */
public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection,
        DeleteDialog.DeleteDialogCallback {
    /**
     * Action of the broadcast that asks the last-added listener to reload.
     */
    public static final String REFRESH_LAST_ADDED_REQUESTED =
            "com.jaldeno.player.event.REFRESH_LAST_ADDED_REQUESTED";

    protected ThemeUtils mThemeUtils;
    private MusicUtils.ServiceToken mToken;
    /**
     * A listener added twice is kept once.
     */
    private final List<MusicStateListener> mMusicStateListeners = Lists.newArrayList();
    private LastAddedStateListener mLastAddedStateListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEvent(intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThemeUtils = new ThemeUtils(this);
        // The subclass's setContentView() returns a layout id, which is then passed to the
        // framework's int overload.
        setContentView(setContentView());
        // This activity is its own ServiceConnection, so a subclass's onServiceConnected runs once
        // binding completes.
        mToken = MusicUtils.bindToService(this, this);
        final IntentFilter filter = new IntentFilter();
        // getEvents is called here, during onCreate, so an override must not rely on fields the
        // subclass sets after calling super.onCreate.
        for (String action : getEvents()) {
            filter.addAction(action);
        }
        registerReceiver(mReceiver, filter);
    }

    /**
     * The events this screen listens for while it lives.
     */
    protected String[] getEvents() {
        return new String[]{PlaybackService.META_CHANGED, MusicUtils.REFRESH, REFRESH_LAST_ADDED_REQUESTED};
    }

    protected void onEvent(String action) {
        if (PlaybackService.META_CHANGED.equals(action)) {
            // A copy is iterated, so a listener that registers another during the callback does
            // not break the loop.
            for (MusicStateListener listener : new ArrayList<>(mMusicStateListeners)) {
                listener.onMetaChanged();
            }
        } else if (MusicUtils.REFRESH.equals(action)) {
            for (MusicStateListener listener : new ArrayList<>(mMusicStateListeners)) {
                listener.reloadData();
            }
        } else if (REFRESH_LAST_ADDED_REQUESTED.equals(action) && mLastAddedStateListener != null) {
            mLastAddedStateListener.refreshLastAdded();
        }
    }

    /**
     * Songs were deleted: the screen's lists reload at once.
     */
    @Override
    public void onDelete(Song[] songs) {
        // onEvent is called directly instead of broadcasting, so this screen's listeners reload
        // without other screens being told.
        onEvent(MusicUtils.REFRESH);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MusicUtils.notifyForegroundStateChanged(this, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MusicUtils.notifyForegroundStateChanged(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and the binding made in onCreate are released here, and the token is
        // cleared.
        unregisterReceiver(mReceiver);
        MusicUtils.unbindFromService(mToken);
        mToken = null;
    }

    /**
     * Empty here; subclasses that need the service override these.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search and settings open their screens, and refresh asks the app to reload through
        // MusicUtils.
        switch (item.getItemId()) {
            case R.id.menu_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.menu_refresh:
                MusicUtils.refresh(this);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsDataActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The layout that onCreate sets.
     */
    public abstract int setContentView();

    public void setMusicStateListener(MusicStateListener listener) {
        if (!mMusicStateListeners.contains(listener)) {
            mMusicStateListeners.add(listener);
        }
    }

    /**
     * Only one last-added listener is kept; a new one replaces the old.
     */
    public void setLastAddedStateListener(LastAddedStateListener listener) {
        mLastAddedStateListener = listener;
    }
}
