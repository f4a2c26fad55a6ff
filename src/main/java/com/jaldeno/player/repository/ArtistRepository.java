/*
 * Publishes the MediaStore artist list as LiveData through one lazily created instance. A
 * background task reads artists in the preferred sort order. Its onPostExecute, on the main
 * thread, publishes the list, keeps it and stores the sum of the artists' song counts. reloadData
 * reloads only when the number of titled music rows in MediaStore differs from that stored sum.
 * onActive loads once while no list is held.
 */
package com.jaldeno.player.repository;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Artist;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArtistRepository extends MutableLiveData<List<Artist>> {
    private static ArtistRepository sInstance;

    private List<Artist> mArtistList = Lists.newArrayList();
    private final Context mContext;
    /**
     * Sum of artist track counts from the last load, or the row count set by reloadData while a
     * load is pending.
     */
    private int checkCursorCnt = 0;

    private ArtistRepository() {
        mContext = ZmmpApplication.getAppContext();
    }

    public static ArtistRepository getInstance() {
        if (sInstance == null) {
            sInstance = new ArtistRepository();
        }
        return sInstance;
    }

    public void loadData() {
        new ArtistAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reloadData() {
        if (mContext == null) {
            return;
        }
        Cursor cursor = getSongCursorCnt(mContext);
        // A missing cursor or equal counts skip the reload.
        if (cursor == null) {
            return;
        }
        // Example: artists with 4 and 6 tracks store 10, so a query of 10 music rows returns here
        // without reloading.
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }
        loadData();
        // Set before the asynchronous load finishes; onPostExecute later overwrites it with the
        // summed track counts.
        checkCursorCnt = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
    }

    private Cursor getSongCursorCnt(@NonNull Context context) {
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID}, AudioColumns.IS_MUSIC + " = 1"
                        + " AND " + AudioColumns.TITLE + " != ''",
                null,
                null, null
        );
    }

    /**
     * Public and static, so it can be called without the repository. The sort order comes from
     * preferences.
     */
    public static Cursor makeArtistCursor(@NonNull Context context) {
        return context.getContentResolver().query(
                Artists.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID, ArtistColumns.ARTIST, ArtistColumns.NUMBER_OF_ALBUMS,
                        ArtistColumns.NUMBER_OF_TRACKS
                },
                null, null, PreferenceUtils.getInstance(context).getArtistSortOrder()
        );
    }
    private static class ArtistAsyncTask extends AsyncTask<Void, Void, List<Artist>> {

        private WeakReference<ArtistRepository> mReference;

        ArtistAsyncTask(ArtistRepository repository) {
            mReference = new WeakReference<>(repository);
        }


        @Override
        protected List<Artist> doInBackground(Void... params) {
            List<Artist> mData = new ArrayList<>();
            Cursor mCursor = makeArtistCursor(mReference.get().mContext);
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    String artistID = mCursor.getString(0);
                    String artistName = mCursor.getString(1);
                    int albums = mCursor.getInt(2);
                    int songs = mCursor.getInt(3);
                    // Column 2 holds the album count and column 3 the track count. The constructor
                    // takes songs first, hence this argument order.
                    Artist artist = new Artist(artistID, artistName, songs, albums);
                    mData.add(artist);
                } while (mCursor.moveToNext());
            }

            if (mCursor != null) {
                mCursor.close();
            }
            return mData;
        }

        @Override
        protected void onPostExecute(List<Artist> artists) {
            // Runs on the main thread, so setValue notifies observers directly.
            sInstance.setValue(artists);
            int songcount = 0;
            for (Artist a : artists) {
                songcount += a.mSongNumber;
            }
            mReference.get().checkCursorCnt = songcount;
            mReference.get().mArtistList = artists;
        }
    }

    @Override
    protected void onActive() {
        // Later activations with a held list do not reload; reloadData handles changes.
        if (mArtistList.isEmpty())
            loadData();
    }
}
