/*
 * Publishes every music track in the device media store as observable live data and supplies the
 * song cursor builders that other repositories reuse. The shared instance loads on a background
 * task on loadData, or when it gains active observers while its cache is empty; the task reads id,
 * title, artist, album and duration from each row. onPostExecute publishes the list on the main
 * thread and records its size, and reloadData counts music rows again and reloads only when that
 * count has changed. The static cursor builders share one filter, music rows with a non-empty
 * title, and sort by the order chosen in preferences.
 */
package com.jaldeno.player.repository;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Song;
import com.jaldeno.player.model.SongConstructor;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SongRepository extends MutableLiveData<List<Song>> {
    private static SongRepository sInstance;
    private List<Song> mSongList = Lists.newArrayList();
    /**
     * Compared with a fresh row count in reloadData; a change that keeps the count, such as one
     * track removed and another added, does not start a load.
     */
    private int checkCursorCnt = 0;
    private final Context mContext;

    private SongRepository(){
        this.mContext = ZmmpApplication.getAppContext();
    }

    public static SongRepository getInstance(){
        if(sInstance == null){
            sInstance = new SongRepository();
        }
        return sInstance;
    }

    public void loadData(){
        // Each call starts a new task on the shared pool; overlapping tasks publish in the order
        // they finish.
        new SongAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reloadData(){
        if (mContext == null) {
            return;
        }
        // Counts rows with the same filter makeSongCursor uses, so it matches the size of a loaded
        // list.
        Cursor c = getSongCursorCnt(mContext);
        if (c == null) {
            return;
        }

        // Example: 250 songs loaded and 250 rows counted, so nothing happens; 251 rows starts a
        // load and stores 251.
        if (checkCursorCnt == c.getCount()) {
            c.close();
            return;
        }
        loadData();

        // Stored before the task finishes, so repeat calls in the meantime see the new count and
        // do not start another load.
        checkCursorCnt = c.getCount();

        if (c != null) {
            c.close();
        }
    }

    @Override
    protected void onActive() {
        // Observers that reattach after a load reuse the cached list instead of querying again.
        if(mSongList.isEmpty()){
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

    public static Cursor makeSongCursor(@NonNull final Context context) {
        final StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.AudioColumns.IS_MUSIC + "=1");
        selection.append(" AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''");
        // Column order matters: SongAsyncTask reads these by position 0 to 4.
        String[] columns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION
        };
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                selection.toString(), null,
                PreferenceUtils.getInstance(context).getSongSortOrder());
    }

    public static Cursor makeSongCursorById(@NonNull final Context context, int songId) {
        final StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.AudioColumns.IS_MUSIC + "=1");
        // songId is an int, so the quoted literal holds only digits and an optional sign.
        selection.append(" AND " + MediaStore.Audio.Media._ID + " == '" + songId + "'");
        selection.append(" AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''");
        String[] columns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION
        };
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                selection.toString(), null,
                PreferenceUtils.getInstance(context).getSongSortOrder());
    }

    public static Cursor makeSongCursorAfterFileClicked(@NonNull final Context context, String fileName) {
        final StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.AudioColumns.IS_MUSIC + "=1");
        selection.append(" AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''");
        // The file name is bound as a selection argument, so it is matched as a literal display
        // name; String.valueOf turns a null name into the text "null".
        selection.append(" AND " + MediaStore.Audio.Media.DISPLAY_NAME + " == ?");
        String[] columns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION
        };
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                selection.toString(), new String[]{String.valueOf(fileName)},
                PreferenceUtils.getInstance(context).getSongSortOrder());
    }

    /**
     * Marked NonNull but returns null when the column is absent, no row matches or the query
     * returns no cursor.
     */
    @NonNull
    public static String getRealPathFromURI(@NonNull final Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Asks only for the DATA column, which holds the file path of a media-store row.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty cursor gives null; of the exceptions, only the two caught types become null.
            return cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static class SongAsyncTask extends AsyncTask<Void,Void,List<Song>>{
        private WeakReference<SongRepository> mReference;

        SongAsyncTask(SongRepository repository){
            mReference = new WeakReference<>(repository);
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            List<Song> songList = new ArrayList<>();
            // The weak reference is read directly; the static sInstance keeps the repository
            // reachable while it is set.
            Cursor cursor = makeSongCursor(mReference.get().mContext);

            if(cursor != null && cursor.moveToFirst()){
                do{
                    Song song;
                    // Positions follow the projection order in makeSongCursor.
                    String songId = cursor.getString(0);

                    song = new SongConstructor(songId);

                    song.setName(cursor.getString(1));
                    song.setArtistName(cursor.getString(2));
                    song.setAlbumName(cursor.getString(3));
                    song.setDuration(cursor.getLong(4));

                    songList.add(song);
                }while (cursor.moveToNext());
            }

            if(cursor != null)
                cursor.close();
            return songList;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            // Runs on the main thread: publishes, then sets checkCursorCnt to the loaded size,
            // which reloadData counts with the same filter.
            sInstance.setValue(songs);
            mReference.get().checkCursorCnt = songs.size();
            mReference.get().mSongList = songs;
        }
    }
}
