/*
 * Publishes the music tracks of one MediaStore genre as LiveData through one shared instance.
 * getInstance records the genre id in a static field and loads read it at run time, so a call for
 * another genre retargets the same instance. The member list is queried on a worker thread, and
 * loadData blocks for it. reloadData runs the same genre query with only an id column and reloads
 * only when the row count differs from the count at the last publish.
 */
package com.jaldeno.player.repository.profile;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.annotation.NonNull;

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

public class GenreSongRepository extends MutableLiveData<List<Song>> {

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private static GenreSongRepository sInstance;
    private static String sGenreId;
    private List<Song> mSongList = Lists.newArrayList();
    private int checkCursorCnt = 0;

    private final Context mContext = ZmmpApplication.getAppContext();

    private GenreSongRepository() {
    }

    public static GenreSongRepository getInstance(String id) {
        sGenreId = id;
        if (sInstance == null) {
            sInstance = new GenreSongRepository();
        }
        return sInstance;
    }

    public void loadData() throws InterruptedException, ExecutionException {
        // Blocks until the worker is done; an empty genre is published too, so no other genre's
        // songs remain.
        mSongList = mExecutorService.submit(new GenreSongRepository().new CallableThread()).get();
        if (mSongList != null) {
            sInstance.setValue(mSongList);
            checkCursorCnt = mSongList.size();
        }
    }

    /**
     * Example: 8 songs were published and a song is tagged with this genre, so the count query
     * returns 9, the list is rebuilt and 9 is stored.
     */
    public void reloadData() throws InterruptedException, ExecutionException {
        if (mContext == null || sGenreId == null)
            return;

        Cursor cursor = getSongCursorCnt(mContext, sGenreId);
        if (cursor == null) {
            return;
        }

        // Skip reloading when the number of songs has not changed
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }

        mSongList = mExecutorService.submit(new GenreSongRepository().new CallableThread()).get();
        if (mSongList != null) {
            sInstance.setValue(mSongList);
            checkCursorCnt = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Long.valueOf throws NumberFormatException for a non-numeric id, directly out of reloadData;
     * in makeGenreSongCursor the same failure surfaces from loadData as ExecutionException.
     */
    private Cursor getSongCursorCnt(@NonNull final Context context, String id) {
        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + "!=''";
        return context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(id)),
                new String[]{
                        MediaStore.Audio.Genres.Members._ID
                }, selection, null,
                null);
    }

    /**
     * The genre members URI limits rows to the genre, so the selection only drops non-music rows
     * and empty titles. Unlike the other lists, the sort order is fixed to TITLE_KEY rather than
     * read from preferences. CallableThread reads columns 0 to 4 by position.
     */
    public static Cursor makeGenreSongCursor(@NonNull final Context context, String id) {
        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + "!=''";
        return context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(id)),
                new String[]{
                        MediaStore.Audio.Genres.Members._ID, AudioColumns.TITLE, AudioColumns.ARTIST,
                        AudioColumns.ALBUM, AudioColumns.DURATION
                }, selection, null,
                AudioColumns.TITLE_KEY);
    }


    private class CallableThread implements Callable<List<Song>> {

        @Override
        public List<Song> call() {
            List<Song> songList = new ArrayList<>();
            Song song;

            Cursor cursor = makeGenreSongCursor(mContext, sGenreId);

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
        // Exceptions are swallowed, so a failed load leaves the earlier value published.
        try {
            loadData();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        }
    }
}
