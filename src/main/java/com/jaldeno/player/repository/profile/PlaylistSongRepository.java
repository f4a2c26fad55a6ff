/*
 * Exposes the songs of one MediaStore playlist as a LiveData list, through a process-wide
 * singleton whose playlist id is static and set by getInstance. Loading queries the playlist
 * members on a single-thread executor, blocks for the result, publishes it with setValue and
 * records its size. reloadData first runs a lighter id-only query with the same filter and repeats
 * the full load only when the member count differs from that record. onActive triggers a load
 * whenever the LiveData gains an active observer, so getInstance must have set the id before
 * observing.
 */
package com.jaldeno.player.repository.profile;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.model.SongConstructor;
import com.jaldeno.player.utils.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaylistSongRepository extends MutableLiveData<List<Song>> {

    /**
     * Both queries share this filter, joined as "is_music=1 AND title != ''", so the counting
     * query and the loading query see the same rows.
     */
    private static final String IS_MUSIC = "is_music=1";
    private static final String TITLE_NOT_EMPTY = " AND title != ''";

    private List<Song> mSongList;
    private final ExecutorService mExecutorService;
    private static String sPlaylistId;
    private final Context mContext;

    private static PlaylistSongRepository sInstance;

    private PlaylistSongRepository(){
        mExecutorService = Executors.newSingleThreadExecutor();
        mSongList = Lists.newArrayList();
        mContext = ZmmpApplication.getAppContext();
    }

    public static PlaylistSongRepository getInstance(String playlistID) {

        // The id is static and overwritten on every call, so all holders of the singleton follow
        // the most recent playlist; another playlist's count says nothing of this one's.
        if (sInstance != null && !TextUtils.equals(sPlaylistId, playlistID)) {
            sInstance.checkCursorCnt = -1;
        }
        // Set before any query runs, since both cursors read this static field rather than a
        // per-instance id.
        sPlaylistId = playlistID;
        if(sInstance == null) {
            sInstance = new PlaylistSongRepository();
        }
        return sInstance;
    }

    /**
     * Turns one full member cursor into Song objects in play order; a null or empty cursor yields
     * an empty list, never null.
     */
    private class CallableThread implements Callable<List<Song>> {

        @Override
        public List<Song> call(){

            List<Song> songList = new ArrayList<>();
            Cursor audio = makePlaylistSongCursor(mContext, sPlaylistId);


            if (audio != null && audio.moveToFirst()) {
                do {
                    // Each column looked up here is in the projection of makePlaylistSongCursor; a
                    // column removed there makes getColumnIndexOrThrow throw.
                    String currentId = audio.getString(audio.getColumnIndexOrThrow
                            (MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    Song s = new SongConstructor(currentId);

                    s.setName(audio.getString(audio.getColumnIndexOrThrow
                            (MediaStore.Audio.Playlists.Members.TITLE)));
                    s.setArtistName(audio.getString(audio.getColumnIndexOrThrow
                            (MediaStore.Audio.Playlists.Members.ARTIST)));
                    s.setAlbumName(audio.getString(audio.getColumnIndexOrThrow
                            (MediaStore.Audio.Playlists.Members.ALBUM)));
                    s.setDuration(audio.getLong(audio.getColumnIndexOrThrow
                            (MediaStore.Audio.Playlists.Members.DURATION)));
                    songList.add(s);
                } while (audio.moveToNext());
            }

            if (audio != null) {
                audio.close();
            }
            return songList;
        }
    }

    /**
     * Blocks the calling thread on get() until the executor finishes the query; setValue must run
     * on the main thread, which is where onActive calls this.
     */
    public void loadData() throws InterruptedException, ExecutionException {

        mSongList = mExecutorService.submit(new PlaylistSongRepository().new CallableThread()).get();
        // An empty result is published too, so observers drop the songs of an emptied playlist.
        if (mSongList != null) {
            sInstance.setValue(mSongList);
            checkCursorCnt = mSongList.size();
        }
    }

    // Number of playlist members last published; a reload is skipped while it is unchanged
    private int checkCursorCnt = 0;
    /**
     * Example: after a load of 5 songs the count is 5; a counting cursor of 5 returns early, while
     * a count of 6 after a song is added runs the full load again and stores 6.
     */
    public void reloadData() throws InterruptedException, ExecutionException {

        if (mContext != null && sPlaylistId != null) {

            // Without a cursor from the resolver there is nothing to compare, so nothing reloads.
            Cursor cursor = getSongCursorCnt (mContext, sPlaylistId);
            if (cursor == null) {
                return;
            }
            if (checkCursorCnt == cursor.getCount()) {
                cursor.close();
                return;
            }

            mSongList = mExecutorService.submit(new PlaylistSongRepository().new CallableThread()).get();
            if(mSongList != null) {
                sInstance.setValue(mSongList);
                // Stores the counting cursor's size, the same number the next reload compares
                // against.
                checkCursorCnt = cursor.getCount();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Cursor getSongCursorCnt(@NonNull final Context context, String playlistId) {

        final StringBuilder selection = new StringBuilder();
        selection.append(IS_MUSIC);
        selection.append(TITLE_NOT_EMPTY);

        // Long.valueOf throws NumberFormatException for a non-numeric playlist id.
        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId)),
                new String[]{MediaStore.Audio.Playlists.Members._ID},
                selection.toString(), null, null);
    }

    public static Cursor makePlaylistSongCursor(@NonNull final Context context, String playlistId) {

        final StringBuilder selection = new StringBuilder();
        selection.append(IS_MUSIC);
        selection.append(TITLE_NOT_EMPTY);

        String[] projection = new String[] {MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.DURATION};

        // Rows come back sorted by PLAY_ORDER, which fixes the order of the published list.
        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId)),
                projection, selection.toString(), null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    /**
     * Runs each time the LiveData moves from no active observers to one; an interrupted or failed
     * load leaves the previous value unchanged.
     */
    @Override
    protected void onActive() {
        try {
            loadData();
        } catch (InterruptedException|ExecutionException e) {

        }
    }
}
