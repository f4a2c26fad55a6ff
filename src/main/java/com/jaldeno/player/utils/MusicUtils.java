/*
 * Static helpers that keep one shared handle to the playback service and send the app's playback,
 * queue, sleep timer, playlist, ringtone and delete actions either through that handle or to the
 * media store. bindToService starts and binds the service once per context. ServiceBinder sets
 * mService when the service connects and clears it when it disconnects, and unbindFromService
 * clears it once no context is still bound. Each method that calls the service first checks
 * mService for null and swallows RemoteException, so calls made before connecting or after
 * unbinding do nothing or return 0, false or null. Queue additions, playlist changes and deletes
 * end with a broadcast limited to the app's own package, so open screens reload. The sleep timer
 * helpers convert between milliseconds and a dial angle, where one full turn is an hour.
 */
package com.jaldeno.player.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.jaldeno.player.Config;
import com.jaldeno.player.R;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.repository.MusicUtilsRepository;
import com.jaldeno.player.repository.PlaylistRepository;
import com.jaldeno.player.service.IPlaybackService;
import com.jaldeno.player.service.PlaybackService;

import java.io.File;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;

/**
 * The app's calls to the playback service and to the media library.
 */
public final class MusicUtils {
    /**
     * Action of the broadcast sent by refresh; REFRESH_QUEUE below is the action sent by
     * refreshQueue.
     */
    public static final String REFRESH = "com.jaldeno.player.event.REFRESH";
    public static final String REFRESH_QUEUE = "com.jaldeno.player.event.REFRESH_QUEUE";
    /**
     * One turn of the sleep timer dial is an hour.
     */
    private static final long SLEEP_TIMER_TURN = 60 * 60 * 1000L;

    /**
     * One handle shared by every caller. It is null until a ServiceBinder connects, and null again
     * after a disconnect or after the last binding is removed.
     */
    public static IPlaybackService mService = null;
    /**
     * Holds one binder per bound context. The weak keys let a context that is never unbound be
     * collected. unbindFromService clears mService when this map becomes empty.
     */
    private static final WeakHashMap<Context, ServiceBinder> sConnectionMap = new WeakHashMap<>();
    /**
     * The number of screens now in front, kept by notifyForegroundStateChanged and never below
     * zero.
     */
    private static int sForegroundActivities = 0;

    /**
     * Returned by bindToService and passed back to unbindFromService, which uses its context to
     * find the binder to release.
     */
    public static final class ServiceToken {
        private final Context mContext;

        ServiceToken(Context context) {
            mContext = context;
        }
    }

    /**
     * The connection given to bindService. It updates the shared mService, then forwards each
     * event to the caller's callback, which may be null.
     */
    private static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before the callback runs, so the callback can already use the other MusicUtils
            // calls.
            mService = IPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(name);
            }
            // Cleared after the callback, so the callback still sees the handle that is going
            // away.
            mService = null;
        }
    }

    /**
     * Binding uses flags 0, which does not create the service, so startService comes first to
     * create it and keep it running while no one is bound. When bindService returns false, nothing
     * is recorded and null is returned.
     */
    public static ServiceToken bindToService(@NonNull Context context, ServiceConnection callback) {
        context.startService(new Intent(context, PlaybackService.class));
        final ServiceBinder binder = new ServiceBinder(callback);
        if (context.bindService(new Intent(context, PlaybackService.class), binder, 0)) {
            sConnectionMap.put(context, binder);
            return new ServiceToken(context);
        }
        return null;
    }

    /**
     * A null token, or a token whose context is no longer in the map, is ignored, so a second call
     * for the same token does nothing.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        final ServiceBinder binder = sConnectionMap.remove(token.mContext);
        if (binder == null) {
            return;
        }
        token.mContext.unbindService(binder);
        // Other screens share the same handle, so it is dropped only when no context is still
        // bound.
        if (sConnectionMap.isEmpty()) {
            mService = null;
        }
    }

    /**
     * Counts the app's visible screens and tells the service when the first one shows or the last
     * one goes, so the notification is shown only while no screen is in front.
     */
    public static void notifyForegroundStateChanged(@NonNull Context context, boolean inForeground) {
        final int old = sForegroundActivities;
        sForegroundActivities = Math.max(0, old + (inForeground ? 1 : -1));
        // The ternary binds last, so this reads inForeground ? old == 0 : (old > 0 && new == 0).
        // Counts 0→1 tell the service it is in front, and 1→0 tell it it is not. Counts 1→2 or 2→1
        // send nothing. A leave at 0 stays at 0 and also sends nothing.
        if (inForeground ? old == 0 : old > 0 && sForegroundActivities == 0) {
            final Intent intent = new Intent(context, PlaybackService.class);
            intent.putExtra(PlaybackService.FOREGROUND_STATE, inForeground);
            context.startService(intent);
        }
    }

    /**
     * count both picks the plural form and fills that form's format argument.
     */
    public static String makeLabel(@NonNull Context context, int pluralsId, int count) {
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    /**
     * Minutes and seconds, with hours in front from one hour on: 185000 gives "3:05".
     */
    public static String makeTimeString(@NonNull Context context, long millis) {
        // Integer division drops part-seconds, so 59999 ms shows as 0:59. For 3725000 ms: 3725 s,
        // then 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, giving 1:02:05.
        final long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Asks the open lists and counts to reload from the library.
     */
    public static void refresh(@NonNull Context context) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent(REFRESH).setPackage(context.getPackageName()));
    }

    /**
     * Asks the open player screen to reload its queue.
     */
    public static void refreshQueue(@NonNull Context context) {
        context.sendBroadcast(new Intent(REFRESH_QUEUE).setPackage(context.getPackageName()));
    }

    /**
     * Song ids are decimal strings. An id that is not numeric makes Long.parseLong throw
     * NumberFormatException, which none of the callers catch.
     */
    private static long[] getIds(@NonNull Song[] songs) {
        final long[] ids = new long[songs.length];
        for (int i = 0; i < songs.length; i++) {
            ids[i] = Long.parseLong(songs[i].getId());
        }
        return ids;
    }

    /**
     * Plays the songs from the given position (a negative one starts at the first); with
     * forceShuffle they play in random order.
     */
    public static void playAll(Song[] songs, int position, boolean forceShuffle) {
        // With no songs, or no service bound, nothing is sent and the current queue is kept.
        if (songs == null || songs.length == 0 || mService == null) {
            return;
        }
        try {
            // open loads the ids as the queue, starting at the clamped position with the given
            // shuffle choice, and play then starts it. If a RemoteException occurs, the service is
            // left in whatever state it had reached.
            mService.open(getIds(songs), Math.max(position, 0), forceShuffle);
            mService.play();
        } catch (RemoteException ignored) {
        }
    }

    public static void shuffleAll(Context context) {
        try {
            // Plays what the repository returns for Config.SONG_REP, in random order from index 0.
            // If the load is interrupted or fails, nothing plays.
            playAll(MusicUtilsRepository.getInstance().getSongList(Config.SONG_REP, null), 0, true);
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }

    /**
     * Toggles according to the service's own state, not any state cached here.
     */
    public static void playOrPause() {
        if (mService == null) {
            return;
        }
        try {
            if (mService.isPlaying()) {
                mService.pause();
            } else {
                mService.play();
            }
        } catch (RemoteException ignored) {
        }
    }

    public static boolean isPlaying() {
        try {
            // Reads false both when no service is bound and when the remote call fails.
            return mService != null && mService.isPlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    public static long duration() {
        try {
            // Gives 0 when there is no service or the call fails; position below follows the same
            // rule.
            return mService == null ? 0 : mService.duration();
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static long position() {
        try {
            return mService == null ? 0 : mService.position();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * The id of the queue's current song, or null when nothing is queued.
     */
    public static String getCurrentAudioId() {
        try {
            // With no service the id is taken as -1, which falls into the same null result as a
            // negative id reported by the service.
            final long id = mService == null ? -1 : mService.getAudioId();
            return id < 0 ? null : String.valueOf(id);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * The queue in play order; songs that left the library are passed over.
     */
    public static Song[] getQueue() {
        final List<Song> queue = Lists.newArrayList();
        try {
            if (mService != null) {
                for (long id : mService.getQueue()) {
                    // Each queued id is looked up one at a time, and a null result is skipped, so
                    // the array can be shorter than the service's queue.
                    final Song song = MusicUtilsRepository.getInstance().getSongListById((int) id);
                    if (song != null) {
                        queue.add(song);
                    }
                }
            }
        } catch (RemoteException | InterruptedException | ExecutionException ignored) {
        }
        // A failure partway keeps the songs collected so far. The result is never null; at worst
        // it is empty.
        return queue.toArray(new Song[0]);
    }

    public static void setQueuePosition(int position) {
        try {
            if (mService != null) {
                mService.setQueuePosition(position);
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * from and to are queue indexes, passed to the service unchanged.
     */
    public static void moveQueueItem(int from, int to) {
        try {
            if (mService != null) {
                mService.moveQueueItem(from, to);
            }
        } catch (RemoteException ignored) {
        }
    }

    public static void removeTrack(@NonNull Song song) {
        try {
            if (mService != null) {
                // Removes by the song's id, not by a queue position.
                mService.removeTrack(Long.parseLong(song.getId()));
            }
        } catch (RemoteException ignored) {
        }
    }

    public static void clearQueue(@NonNull Context context) {
        try {
            if (mService != null) {
                mService.clearQueue();
            }
        } catch (RemoteException ignored) {
        }
    }

    public static void addToQueue(@NonNull Context context, Song[] songs) {
        if (songs == null || songs.length == 0 || mService == null) {
            return;
        }
        try {
            mService.enqueue(getIds(songs));
        } catch (RemoteException ignored) {
            // On a remote failure it returns before the toast and refreshQueue, so the user hears
            // only about songs the service accepted.
            return;
        }
        Toast.makeText(context, context.getString(R.string.added_to_queue,
                makeLabel(context, R.plurals.Nsongs, songs.length)), Toast.LENGTH_SHORT).show();
        // Lets an open player screen show the songs just added.
        refreshQueue(context);
    }

    public static boolean isSleepTimerWorking() {
        try {
            // A timer counts as running only while the service reports time left above zero.
            return mService != null && mService.getSleepTimerRemaining() > 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * The dial angle of the time the running sleep timer has left, 0 when none runs.
     */
    public static float getSleepTimerRadian() {
        try {
            final long remaining = mService == null ? 0 : mService.getSleepTimerRemaining();
            // Example: 15 minutes left is 900000 ms, a quarter of the hour turn, so π/2. More than
            // an hour left gives more than one full turn.
            return (float) (2 * Math.PI * remaining / SLEEP_TIMER_TURN);
        } catch (RemoteException e) {
            return 0f;
        }
    }

    /**
     * The minutes that a dial angle stands for.
     */
    public static int getSleepTimerMinutes(float radian) {
        // Reverses getSleepTimerRadian, rounded to the nearest minute: π/2 is 0.25 of a turn, so
        // 0.25 × 3600000 / 60000 = 15.
        return Math.round((float) (radian / (2 * Math.PI) * SLEEP_TIMER_TURN / 60000));
    }

    public static void startSleepTimer(int minutes) {
        try {
            if (mService != null) {
                // The long literal keeps the product out of int overflow; 15 minutes becomes
                // 900000 ms.
                mService.startSleepTimer(minutes * 60000L);
            }
        } catch (RemoteException ignored) {
        }
    }

    public static void stopSleepTimer() {
        try {
            if (mService != null) {
                mService.stopSleepTimer();
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Fills the "add to playlist" menu: item 4 makes a new playlist, and each user playlist is an
     * item 6 whose intent carries the playlist's id in the extra "playlist".
     */
    public static void makePlaylistForPopUpMenu(@NonNull Context context, int groupId,
                                                @NonNull PopupMenu popupMenu) {
        final Menu menu = popupMenu.getMenu();
        // The new-playlist item is added before the query, so it is offered even when the cursor
        // is null.
        menu.add(groupId, 4, Menu.NONE, R.string.new_playlist);
        final Cursor cursor = PlaylistRepository.makePlaylistCursor(context);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            final Intent intent = new Intent();
            // Column 0 is read as the playlist id and column 1 as its title, so the projection of
            // makePlaylistCursor must keep that order.
            intent.putExtra("playlist", cursor.getString(0));
            // Every user playlist shares item id 6; the click handler tells them apart by the
            // intent's "playlist" extra.
            menu.add(groupId, 6, Menu.NONE, cursor.getString(1)).setIntent(intent);
        }
        cursor.close();
    }

    public static void addToPlaylist(@NonNull Context context, Song[] songs, String playlistId) {
        if (songs == null || songs.length == 0 || playlistId == null) {
            return;
        }
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(playlistId));
        final Cursor cursor = PlaylistRepository.makePlaylistCounterCursor(context,
                Long.parseLong(playlistId));
        // New members are numbered after the existing ones: with 5 members and 3 songs, the play
        // orders are 5, 6 and 7. A null cursor counts as an empty playlist.
        final int base = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        final ContentValues[] values = new ContentValues[songs.length];
        for (int i = 0; i < songs.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.parseLong(songs[i].getId()));
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // All rows go in through a single bulkInsert call on the playlist's members URI.
        context.getContentResolver().bulkInsert(uri, values);
        Toast.makeText(context, context.getString(R.string.added_to_playlist,
                makeLabel(context, R.plurals.Nsongs, songs.length)), Toast.LENGTH_SHORT).show();
        refresh(context);
    }

    public static void removeFromPlaylist(@NonNull Context context, String songId, String playlistId) {
        // Deletes every member row with that audio id, so a song that is in the playlist twice
        // leaves it entirely.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri(
                "external", Long.parseLong(playlistId)),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{songId});
        refresh(context);
    }

    public static void setRingtone(@NonNull Context context, String songId) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(songId));
        final ContentValues values = new ContentValues(1);
        // The song's library row is marked as a ringtone before the system setting points at its
        // content URI.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
        resolver.update(uri, values, null, null);
        Settings.System.putString(resolver, Settings.System.RINGTONE, uri.toString());
        // The id is also kept in the app's preferences.
        PreferenceUtils.getInstance(context).setRingtoneId(songId);
        Toast.makeText(context, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the songs from the library and their files, and drops them from the favourites and
     * the play queue.
     */
    public static void deleteTracks(@NonNull Context context, Song[] songs) {
        if (songs == null || songs.length == 0) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        for (Song song : songs) {
            final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    Long.parseLong(song.getId()));
            // The file path is read from the DATA column before the row is deleted, since it
            // cannot be read after the row is gone.
            final Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
                cursor.close();
            }
            // The library row is deleted even when no row or path was found for the file.
            resolver.delete(uri, null, null);
            FavoritesStore.getInstance(context).removeSong(song.getId());
            // Also removes the song from the play queue when a service is bound; with no service
            // this step does nothing.
            removeTrack(song);
        }
        Toast.makeText(context, context.getString(R.string.songs_deleted,
                makeLabel(context, R.plurals.Nsongs, songs.length)), Toast.LENGTH_SHORT).show();
        refresh(context);
    }
}
