/*
 * Publishes the device's music genres as observable live data, each genre paired with how many
 * media-store tracks belong to it. The shared instance starts a background task on loadData, or
 * when it gains active observers while its cached list is empty. The task queries the genre table,
 * runs one member query per genre and drops genres with no tracks. On the main thread the result
 * is published with setValue and cached, and a track total is stored in checkCursorCnt. reloadData
 * compares that stored number with a fresh count of music rows and starts a new load only when
 * they differ.
 */
package com.jaldeno.player.repository;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Genre;
import com.jaldeno.player.utils.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GenreRepository extends MutableLiveData<List<Genre>> {
    private static GenreRepository sInstance;
    /**
     * Empty until the first load completes; onActive checks this to decide whether to query at
     * all.
     */
    private List<Genre> mGenreList = Lists.newArrayList();
    /**
     * Number that reloadData compares against a fresh row count; it starts at 0, so a device with
     * no music rows never triggers a reload from reloadData.
     */
    private int checkCursorCnt = 0;
    private final Context mContext;

    private GenreRepository(){
        this.mContext = ZmmpApplication.getAppContext();
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static GenreRepository getInstance(){
        if(sInstance == null){
            sInstance = new GenreRepository();
        }
        return sInstance;
    }

    public void loadData(){
        // Runs on the shared thread pool, so a genre load can overlap other AsyncTasks; each call
        // starts its own task, and overlapping tasks publish in the order they finish.
        new GenreAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reloadData() {
        if (mContext == null) {
            return;
        }
        // Counts music rows with a non-empty title, the same filter the song list uses.
        Cursor c = getSongCursorCnt(mContext);
        if (c == null) {
            return;
        }

        // Example: stored 120 and the query returns 120 rows, so nothing loads; 121 rows starts a
        // load and stores 121.
        if (checkCursorCnt == c.getCount()) {
            c.close();
            return;
        }
        loadData();

        // Stored before the task finishes, so repeat calls in the meantime see the new count and
        // do not start more loads; onPostExecute later overwrites it with its own total.
        checkCursorCnt = c.getCount();

        if (c != null) {
            c.close();
        }
    }

    @Override
    protected void onActive() {
        // Observers that reattach after a load reuse the cached list instead of querying again.
        if(mGenreList.isEmpty()){
            loadData();
        }
    }

    private Cursor getSongCursorCnt(@NonNull final Context context) {
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1" + " AND "
                + MediaStore.Audio.AudioColumns.TITLE + " != ''";
        String[] songColumns = new String[]{
                MediaStore.Audio.Media._ID,
        };
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songColumns,
                selection, null,
                null, null);
    }
    public static Cursor makeGenreCursor(@NonNull Context context) {
        StringBuilder selectionStatementBuilder = new StringBuilder();
        // Leaves out genres with an empty name; rows come back sorted by name.
        selectionStatementBuilder.append(MediaStore.Audio.Genres.NAME + " != ''");
        String[] projection = new String[]{
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };
        return context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection,
                selectionStatementBuilder.toString(), null, MediaStore.Audio.Genres.NAME);
    }
    /**
     * Fetches only member ids for one genre on external storage; callers use just the row count.
     */
    public static Cursor makeGenreSongCounterCursor(@NonNull Context context, long genreID) {
        return context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external",
                genreID), new String[]{MediaStore.Audio.Genres.Members._ID},
                null, null, null);
    }

    private static class GenreAsyncTask extends AsyncTask<Void,Void,List<Genre>> {
        private WeakReference<GenreRepository> mReference;

        GenreAsyncTask(GenreRepository repository){
            mReference = new WeakReference<>(repository);
        }

        @Override
        protected List<Genre> doInBackground(Void... voids) {
            List<Genre> genreList = new ArrayList<>();

            // The weak reference is read directly; the static sInstance keeps the repository
            // reachable while it is set.
            Cursor cursor = makeGenreCursor(mReference.get().mContext);
            if(cursor != null && cursor.moveToFirst()){
                do {
                    Genre genre;
                    // Column 0 is _ID and column 1 is NAME, following the projection order in
                    // makeGenreCursor.
                    String genreId = cursor.getString(0);
                    String genreName = cursor.getString(1);
                    // The id string is parsed back to a long to build the member URI, so one extra
                    // query runs per genre.
                    Cursor songCursor = makeGenreSongCounterCursor(mReference.get().mContext, Long.valueOf(genreId));
                    int songCounter=0;

                    // A null or empty member cursor leaves the count at 0.
                    if(songCursor != null && songCursor.moveToFirst()){
                        songCounter = songCursor.getCount();
                    }

                    genre = new Genre(genreId,genreName,songCounter);
                    // Genres with no tracks are left out of the published list.
                    if(songCounter !=0)
                        genreList.add(genre);

                    if(songCursor != null) songCursor.close();
                } while (cursor.moveToNext());
            }

            if(cursor != null){
                cursor.close();
            }
            return genreList;
        }

        @Override
        protected void onPostExecute(List<Genre> genres) {
            // Runs on the main thread, where setValue is allowed, and notifies active observers.
            sInstance.setValue(genres);

            int allSongCount = 0;
            // Sums per-genre counts, e.g. genres with 10, 5 and 3 tracks give 18; a track filed
            // under two genres is counted twice.
            for (Genre genre : genres) {
                allSongCount += genre.getSongNmb();
            }
            mReference.get().checkCursorCnt = allSongCount;
            mReference.get().mGenreList = genres;
        }
    }
}
