/*
 * Publishes recently added music tracks as LiveData through one shared instance that takes no id.
 * makeLastAddedCursor keeps rows whose DATE_ADDED falls within a period chosen by preference,
 * newest first. loadData builds the list on a worker thread, blocks for it and publishes it.
 * reloadData compares an id-only count query against checkCursorCnt and rebuilds only when they
 * differ.
 */
package com.jaldeno.player.repository.profile;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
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

public class LastAddedRepository extends MutableLiveData<List<Song>> {

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private static LastAddedRepository sInstance;
    private List<Song> mSongList = Lists.newArrayList();
    private int checkCursorCnt = 0;

    private final Context mContext = ZmmpApplication.getAppContext();

    private LastAddedRepository() {
    }

    public static LastAddedRepository getInstance() {
        if (sInstance == null) {
            sInstance = new LastAddedRepository();
        }
        return sInstance;
    }

    /**
     * call() never returns null, so the list is published and its size recorded without a check.
     */
    public void loadData() throws InterruptedException, ExecutionException {
        mSongList = mExecutorService.submit(new LastAddedRepository().new CallableThread()).get();
        sInstance.setValue(mSongList);
        checkCursorCnt = mSongList.size();
    }

    /**
     * After a rebuild, checkCursorCnt holds the count query's row count, not the size of the list
     * just published.
     */
    public void reloadData() throws InterruptedException, ExecutionException {
        if (mContext == null)
            return;

        Cursor cursor = getSongCursorCnt(mContext);

        // Skip reloading when the number of songs has not changed
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }

        mSongList = mExecutorService.submit(new LastAddedRepository().new CallableThread()).get();
        sInstance.setValue(mSongList);
        checkCursorCnt = cursor.getCount();

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Counts every music row with a non-empty title; no DATE_ADDED condition is applied here.
     */
    private Cursor getSongCursorCnt(@NonNull final Context context) {
        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''";
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID
                }, selection, null, null);
    }

    /**
     * DATE_ADDED is in seconds, hence the millisecond clock divided by 1000. Example: if the
     * chosen period were 3600, a clock of 1,000,000,000 ms gives 1,000,000 s, and rows with
     * DATE_ADDED above 996,400 are kept. The cutoff is concatenated into the SQL as a number.
     */
    public static Cursor makeLastAddedCursor(Context context) {

        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''";

        PreferenceUtils preferenceUtils = new PreferenceUtils(context);
        // The stored preference indexes lastAddedPeriod, so it must stay within that array's
        // bounds or ArrayIndexOutOfBoundsException is thrown.
        int period = preferenceUtils.lastAddedPeriod[preferenceUtils.getPeriodForLastAdded()];
        selection = selection + " AND " + AudioColumns.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - period);
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ARTIST,
                        AudioColumns.ALBUM, AudioColumns.DURATION
                }, selection, null,
                AudioColumns.DATE_ADDED + " DESC");
    }


    private class CallableThread implements Callable<List<Song>> {

        @Override
        public List<Song> call() {
            List<Song> songList = new ArrayList<>();
            Song song;

            // Reads columns by position, matching the order of the five projected columns.
            Cursor cursor = makeLastAddedCursor(mContext);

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
        // Exceptions are ignored, so after a failed load observers keep the last list.
        try {
            loadData();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        }
    }
}
