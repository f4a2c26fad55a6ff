/*
 * Publishes the albums of one MediaStore artist as LiveData through a single shared instance.
 * getInstance stores the artist id in a static field on every call, so the next load queries the
 * most recent caller's artist, whichever screen triggers it. loadData runs the CallableThread on
 * this class's single-thread executor, blocks for the result and sets it on sInstance. reloadData
 * checks an id-only count query against checkCursorCnt first and reloads only when the count
 * changed.
 */
package com.jaldeno.player.repository.profile;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Album;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArtistAlbumRepository extends MutableLiveData<List<Album>> {

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private static ArtistAlbumRepository sInstance;
    /**
     * Read when a query runs, not when the instance was obtained.
     */
    private static String sArtistId;
    private List<Album> mAlbumList = Lists.newArrayList();
    private int checkCursorCnt = 0;

    private final Context mContext = ZmmpApplication.getAppContext();

    private ArtistAlbumRepository() {
    }

    public static ArtistAlbumRepository getInstance(String id) {
        sArtistId = id;
        if (sInstance == null) {
            sInstance = new ArtistAlbumRepository();
        }
        return sInstance;
    }

    public void loadData() throws InterruptedException, ExecutionException {
        // The task is built on a fresh instance, but it reads only the static artist id and that
        // instance's context, and the result is set on sInstance.
        mAlbumList = mExecutorService.submit(new ArtistAlbumRepository().new CallableThread()).get();
        // An empty result is published too, so no other artist's albums remain.
        if (mAlbumList != null){
             sInstance.setValue(mAlbumList);
            checkCursorCnt = mAlbumList.size();
        }
    }

    /**
     * Returns without loading when the context or artist id is null or the count query gives no
     * cursor. Example: 4 albums were published and the artist now has 5, so the list is reloaded
     * and 5 recorded.
     */
    public void reloadData() throws InterruptedException, ExecutionException {
        if (mContext == null || sArtistId == null)
            return;

        Cursor cursor = getAlbumCursorCnt(mContext, sArtistId);
        if (cursor == null) {
            return;
        }

        // Skip reloading when the number of albums has not changed
        if(checkCursorCnt == cursor.getCount()) {
            cursor.close();
            return;
        }

        mAlbumList = mExecutorService.submit(new ArtistAlbumRepository().new CallableThread()).get();
        if (mAlbumList != null) {
            sInstance.setValue(mAlbumList);
            checkCursorCnt = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    private Cursor getAlbumCursorCnt(@NonNull final Context context, String artistId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; here it propagates
        // directly out of reloadData.
        return context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external",Long.valueOf(artistId)),
                new String[]{
                        MediaStore.Audio.Albums._ID
                }, null, null, null);
    }

    /**
     * Column order matters: CallableThread reads id, album, artist, song count and first year at
     * positions 0 to 4. The artist-scoped albums URI needs no selection, and the sort order comes
     * from the artist-album preference.
     */
    public static Cursor makeArtistAlbumCursor(@NonNull final Context context, String artistId) {
        return context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external",Long.valueOf(artistId)),
                new String[]{
                        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Artists.Albums.FIRST_YEAR
                }, null, null,
                PreferenceUtils.getInstance(context).getArtistAlbumSortOrder());
    }


    private class CallableThread implements Callable<List<Album>> {

        @Override
        public List<Album> call() {
            List<Album> albumList = new ArrayList<>();

            // A NumberFormatException from parsing the id here reaches loadData wrapped in
            // ExecutionException, which onActive ignores.
            Cursor cursor = makeArtistAlbumCursor(mContext, sArtistId);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    String album = cursor.getString(1);
                    String artist = cursor.getString(2);
                    int songCount = cursor.getInt(3);
                    // Read as a string, so a missing year stays null rather than becoming 0.
                    String year = cursor.getString(4);
                    albumList.add(new Album(id, album, artist, songCount, year));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return albumList;
        }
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
