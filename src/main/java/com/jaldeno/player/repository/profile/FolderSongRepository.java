/*
 * Lists the music tracks stored under one file-system folder as LiveData, matching the MediaStore
 * DATA path with LIKE. A single shared instance serves every folder: getInstance stores the path
 * in a static field, and the next query uses the latest path. loadData queries on a worker thread,
 * blocks for the result and publishes it. reloadData compares an id-only count against
 * checkCursorCnt and rebuilds the list only when it differs.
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FolderSongRepository extends MutableLiveData<List<Song>> {

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private static FolderSongRepository sInstance;
    /**
     * Replaced on each getInstance call and read when each query runs.
     */
    private static String sFolderFullPath;
    private List<Song> mSongList = Lists.newArrayList();
    private int checkCursorCnt = 0;

    private final Context mContext = ZmmpApplication.getAppContext();

    private FolderSongRepository() {
    }

    public static FolderSongRepository getInstance(String path) {
        sFolderFullPath = path;
        if (sInstance == null) {
            sInstance = new FolderSongRepository();
        }
        return sInstance;
    }

    public void loadData() throws InterruptedException, ExecutionException {
        // Blocks until done; an empty result is published too, so no other folder's songs remain.
        mSongList = mExecutorService.submit(new FolderSongRepository().new CallableThread()).get();
        if (mSongList != null) {
            sInstance.setValue(mSongList);
            checkCursorCnt = mSongList.size();
        }
    }

    /**
     * Example: 20 songs were published and one file is deleted, so the count query gives 19, the
     * list is rebuilt and 19 is kept; with 20, the cursor is closed and nothing else runs.
     */
    public void reloadData() throws InterruptedException, ExecutionException {
        if (mContext == null || sFolderFullPath == null)
            return;

        Cursor cursor = getSongCursorCnt(mContext, sFolderFullPath);
        if (cursor == null) {
            return;
        }

        // Skip reloading when the number of songs has not changed
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }

        mSongList = mExecutorService.submit(new FolderSongRepository().new CallableThread()).get();
        if (mSongList != null) {
            sInstance.setValue(mSongList);
            checkCursorCnt = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Must keep the same where clause and parameter as makeFolderSongCursor, or the count would be
     * compared against a different set of rows.
     */
    private Cursor getSongCursorCnt(@NonNull final Context context, String path) {
        final String where = MediaStore.Audio.AudioColumns.DATA + " LIKE ?"
                + " AND " + MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1 "
                + " AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''";

        // 검색 키워드 앞뒤로 특수 문자인 %을 붙여줌. %는 문자열관련 명령어 이므로...
        // The slash after the path keeps out other folders whose names start with this one's.
        final String[] params = new String[] {"%" + path + "/%"};
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[] { BaseColumns._ID }, where, params,
                null, null);
    }

    /**
     * The pattern has % on both sides, so subfolders match too: for path /music/rock the argument
     * is %/music/rock/%, which matches /music/rock/a.mp3 and /music/rock/live/b.mp3. A % or _
     * inside the path itself also acts as a LIKE wildcard. CallableThread reads the five projected
     * columns by position.
     */
    public static final Cursor makeFolderSongCursor(@NonNull final Context context, String path) {
        final String where = AudioColumns.DATA + " LIKE ?" +
                        " AND " + AudioColumns.IS_MUSIC + "=1" +
                        " AND " + AudioColumns.TITLE + " != ''";

        // 검색 키워드 앞뒤로 특수 문자인 %을 붙여줌. %는 문자열관련 명령어 이므로...
        // The slash after the path keeps out other folders whose names start with this one's.
        final String[] params = new String[] {"%" + path + "/%"};

        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Albums._ID, AudioColumns.TITLE, AudioColumns.ARTIST,
                        AudioColumns.ALBUM, AudioColumns.DURATION
                }, where, params,
                PreferenceUtils.getInstance(context).getFolderSongSortOrder());
    }


    private class CallableThread implements Callable<List<Song>> {

        @Override
        public List<Song> call() {
            List<Song> songList = new ArrayList<>();
            Song song;

            // Uses the static path as it stands when the task runs on the worker.
            Cursor cursor = makeFolderSongCursor(mContext, sFolderFullPath);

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
        // Failures are swallowed here, leaving the previously published list in place.
        try {
            loadData();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        }
    }
}
