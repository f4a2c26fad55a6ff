/*
 * Loads the music tracks of one MediaStore album into LiveData, keeping one instance per album id
 * in a static map. loadData runs the CallableThread query on a worker thread shared by all
 * instances, waits for it, and publishes the list with setValue, which LiveData allows only on the
 * main thread; onActive calls it when the first observer becomes active. reloadData first runs a
 * cheaper query that fetches only ids, and repeats the full load only when the row count differs
 * from checkCursorCnt, the size recorded at the last publish.
 */
package com.jaldeno.player.repository.profile;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.model.SongConstructor;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LiveData of the songs in one album; each album has its own instance, so two album screens never
 * show each other's songs.
 */
public class AlbumSongRepository extends MutableLiveData<List<Song>> {

    /**
     * Static, so the loads of every album queue on this one thread and run one after another.
     */
    private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Keyed by album id; entries are never removed, so each instance lives as long as the process.
     */
    private static final Map<String, AlbumSongRepository> sInstances = new HashMap<>();
    private final String mAlbumID;
    private List<Song> mSongList = Lists.newArrayList();
    /**
     * Row count at the last publish; it starts at 0, so an album with songs always reloads on a
     * reloadData that comes before any load.
     */
    private int checkCursorCnt = 0;

    private final Context mContext = ZmmpApplication.getAppContext();

    private AlbumSongRepository(String id) {
        mAlbumID = id;
    }

    public static AlbumSongRepository getInstance(String id) {
        // Every caller for the same album shares its instance; another album gets another one.
        AlbumSongRepository instance = sInstances.get(id);
        if (instance == null) {
            instance = new AlbumSongRepository(id);
            sInstances.put(id, instance);
        }
        return instance;
    }

    public void loadData() throws InterruptedException, ExecutionException {
        // The task queries this instance's album. get() blocks the calling thread until the query
        // finishes.
        mSongList = sExecutorService.submit(new CallableThread()).get();
        // An empty result is published too, so the songs of an emptied album don't remain.
        if (mSongList != null) {
            setValue(mSongList);
            checkCursorCnt = mSongList.size();
        }
    }

    /**
     * Example: the last publish had 12 songs and a scan adds one, so the id query returns 13, the
     * full list is reloaded and 13 is stored. If the count is still 12, the method returns without
     * querying again, so only a change in the count triggers a reload.
     */
    public void reloadData() throws InterruptedException, ExecutionException {
        if (mContext == null || mAlbumID == null)
            return;

        // Same selection as makeAlbumSongCursor but only the _ID column and no sort order, since
        // only getCount() is used.
        Cursor cursor = getSongCursorCnt(mContext, mAlbumID);
        if (cursor == null) {
            return;
        }

        // Skip reloading when the number of songs has not changed
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }

        mSongList = sExecutorService.submit(new CallableThread()).get();
        if (mSongList != null) {
            setValue(mSongList);
            checkCursorCnt = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    private Cursor getSongCursorCnt(@NonNull final Context context, String albumId) {
        String selection = AudioColumns.IS_MUSIC + " = 1" + " AND " + AudioColumns.TITLE + " != ''";
        selection = selection + " AND " + AudioColumns.ALBUM_ID + "=?";
        return context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{
                BaseColumns._ID}, selection, new String[]{String.valueOf(albumId)}, null, null);
    }

    /**
     * Projection order is fixed: CallableThread reads columns 0 to 4 by position as id, title,
     * artist, album and duration, so reordering here changes which field each value lands in. The
     * album id is bound as a selection argument, not joined into the SQL, and the sort order comes
     * from the album-song preference.
     */
    public static Cursor makeAlbumSongCursor(@NonNull final Context context, String albumId) {

        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''";
        selection = selection + " AND " + AudioColumns.ALBUM_ID + "=?";
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Albums._ID, AudioColumns.TITLE, AudioColumns.ARTIST,
                        AudioColumns.ALBUM, AudioColumns.DURATION
                }, selection, new String[]{String.valueOf(albumId)},
                PreferenceUtils.getInstance(context).getAlbumSongSortOrder());
    }


    private class CallableThread implements Callable<List<Song>> {

        @Override
        public List<Song> call() {
            List<Song> songList = new ArrayList<>();
            Song song;

            // Runs on the worker thread; a null cursor or one with no rows yields an empty list,
            // never null.
            Cursor cursor = makeAlbumSongCursor(mContext, mAlbumID);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    song = new SongConstructor(id);
                    song.setName(cursor.getString(1));
                    song.setArtistName(cursor.getString(2));
                    song.setAlbumName(cursor.getString(3));
                    song.setDuration(cursor.getLong(4));
                    songList.add(song);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return songList;
        }
    }

    @Override
    protected void onActive() {
        // Both exceptions are swallowed, so when a load fails the LiveData keeps its previous
        // value.
        try {
            loadData();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        }
    }
}
