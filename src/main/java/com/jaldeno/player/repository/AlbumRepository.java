/*
 * Publishes the MediaStore album list as LiveData from one lazily created instance. loadData runs
 * a background task that reads the albums in the preferred sort order. Its onPostExecute, on the
 * main thread, sets the new value, keeps the list and records the summed song count. reloadData
 * compares that count with the current number of music rows and starts a fresh load only when they
 * differ. onActive starts the first load when an observer becomes active and no list is held yet.
 */
package com.jaldeno.player.repository;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Album;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A Repository for Albums
 * Notify when the list of albums has been changed
 */
public class AlbumRepository extends MutableLiveData<List<Album>>{
    private static AlbumRepository sInstance;

    private List<Album> mAlbumList = Lists.newArrayList();
    private final Context mContext;
    /**
     * Song total from the last load, which reloadData compares with the MediaStore music row
     * count.
     */
    private int checkCursorCnt = 0;

    private AlbumRepository() {
        mContext = ZmmpApplication.getAppContext();
    }

    public static AlbumRepository getInstance() {
        if (sInstance == null) {
            sInstance = new AlbumRepository();
        }
        return sInstance;
    }

    public void loadData() {
        new AlbumAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reloadData() {
        if (mContext == null) {
            return;
        }
        Cursor cursor = getSongCursorCnt(mContext);
        // Without a cursor there is nothing to compare, so the reload is skipped.
        if (cursor == null) {
            return;
        }
        // Example: after albums of 10 and 5 songs the stored total is 15. A query returning 15
        // rows stops here, while 16 rows starts a reload.
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }
        loadData();
        // loadData is asynchronous, so this count is set first and later replaced by the album
        // song total in onPostExecute.
        checkCursorCnt = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
    }

    private Cursor getSongCursorCnt(@NonNull Context context) {
        // Counts music rows with a non-empty title. Only _ID is fetched because only the row count
        // is used.
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID}, AudioColumns.IS_MUSIC + " = 1"
                        + " AND " + AudioColumns.TITLE + " != ''",
                null,
                null, null
        );
    }

    private static Cursor makeAlbumCursor(@NonNull Context context) {
        // Row order follows the album sort order saved in preferences, and the column order
        // matches the indexes read in doInBackground.
        return context.getContentResolver().query(
                Albums.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID, AlbumColumns.ALBUM, AlbumColumns.ARTIST,
                        AlbumColumns.NUMBER_OF_SONGS, AlbumColumns.FIRST_YEAR
                },
                null, null, PreferenceUtils.getInstance(context).getAlbumSortOrder()
        );
    }

    //Async Loader
    private static class AlbumAsyncTask extends AsyncTask<Void, Void, List<Album>> {

        private WeakReference<AlbumRepository> mReference;

        AlbumAsyncTask(AlbumRepository repository) {
            mReference = new WeakReference<>(repository);
        }

        @Override
        protected List<Album> doInBackground(Void... voids) {
            List<Album> mData = new ArrayList<Album>();
            Cursor mCursor = makeAlbumCursor(mReference.get().mContext);

            // An empty or missing cursor yields an empty list, not null.
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    String albumID = mCursor.getString(0);
                    String albumName = mCursor.getString(1);
                    String artistName = mCursor.getString(2);
                    int songNumber = mCursor.getInt(3);
                    String year = mCursor.getString(4);
                    Album album = new Album(albumID, albumName, artistName, songNumber, year);
                    // Add the Album to the List
                    mData.add(album);
                } while (mCursor.moveToNext());
            }
            if (mCursor != null) {
                mCursor.close();
            }
            return mData;
        }

        @Override
        protected void onPostExecute(List<Album> albums) {
            // setValue runs here on the main thread and notifies active observers.
            sInstance.setValue(albums);
            int songcount = 0;
            for (Album a : albums) {
                songcount += a.mSongNumber;
            }
            mReference.get().checkCursorCnt = songcount;
            mReference.get().mAlbumList = albums;
        }


    }

    @Override
    protected void onActive() {
        // Only an empty list triggers a load, so later activations reuse the published value.
        if (mAlbumList.isEmpty())
            loadData();
    }
}
