/*
 * Reads the app's own favorites table, not MediaStore, and publishes its rows as songs through one
 * shared LiveData instance. loadData builds the list on a worker thread, waits for it and sets it,
 * and onActive calls it when observation starts. There is no count check or reload method, so
 * every load rereads the whole table.
 */
package com.jaldeno.player.repository.profile;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.model.SongConstructor;
import com.jaldeno.player.provider.FavoritesStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteRepository extends MutableLiveData<List<Song>> {

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private static FavoriteRepository sInstance;

    private final Context mContext = ZmmpApplication.getAppContext();

    private FavoriteRepository() {
    }

    public static FavoriteRepository getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteRepository();
        }
        return sInstance;
    }

    public void loadData() throws InterruptedException, ExecutionException {
        // get() blocks the caller; call() never returns null, so the value is always set, as an
        // empty list when there are no favorites.
        List<Song> mSongList = mExecutorService.submit(new FavoriteRepository().new CallableThread()).get();
        sInstance.setValue(mSongList);
    }


    private class CallableThread implements Callable<List<Song>> {

        @Override
        public List<Song> call() {
            List<Song> songList = new ArrayList<>();
            Song song;

            // Columns are looked up by name, so the projection order in makeFavoriteCursor is
            // free, but a missing column throws IllegalArgumentException, which reaches loadData
            // as ExecutionException.
            Cursor cursor = makeFavoriteCursor(mContext);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("sId"));
                    song = new SongConstructor(id);
                    song.setName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    song.setArtistName(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
                    song.setAlbumName(cursor.getString(cursor.getColumnIndexOrThrow("album")));
                    song.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
                    songList.add(song);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            return songList;
        }
    }

    /**
     * sId is selected twice, once under the alias _id, so the cursor carries an _id column as well
     * as sId. Rows come most played first; playcount is selected but not read into Song.
     */
    public static Cursor makeFavoriteCursor(Context context) {

        return FavoritesStore.getInstance(context).getReadableDatabase().query(
                "favorites",
                new String[]{
                        "sId as _id",
                        "sId",
                        "title",
                        "album",
                        "artist",
                        "playcount",
                        "duration"
                },
                null,
                null,
                null,
                null,
                "playcount DESC");
    }

    @Override
    protected void onActive() {
        try {
            loadData();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {

        }
    }
}
