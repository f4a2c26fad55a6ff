/*
 * Publishes the playlist list as observable live data: two built-in entries for favorites and
 * recently added tracks, then the user's media-store playlists, each with a track count. A
 * background task builds the list on loadData, or when the shared instance gains active observers
 * while its cache is empty. Favorites are counted from a local database table, recent tracks from
 * the media store using a period chosen in preferences, and each user playlist through its own
 * member query. The result is published on the main thread and cached, while getPlaylistById runs
 * a separate synchronous lookup of one playlist's id and name.
 */
package com.jaldeno.player.repository;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.jaldeno.player.R;
import com.jaldeno.player.ZmmpApplication;
import com.jaldeno.player.model.Playlist;
import com.jaldeno.player.provider.FavoritesStore;
import com.jaldeno.player.utils.Lists;
import com.jaldeno.player.utils.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaylistRepository extends MutableLiveData<List<Playlist>> {
    private static PlaylistRepository sInstance;
    private List<Playlist> mPlaylistList = Lists.newArrayList();
    private Playlist mPlaylistById;
    /**
     * Type tag passed into each new Playlist; it is a field rather than a local and is set just
     * before each entry is built.
     */
    private int mPlaylistType;
    private final Context mContext;

    private PlaylistRepository(){
        this.mContext = ZmmpApplication.getAppContext();
    }

    public static PlaylistRepository getInstance(){
        if(sInstance == null){
            sInstance = new PlaylistRepository();
        }
        return sInstance;
    }

    public void loadData(){
        new PlaylistAsyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActive() {
        if(mPlaylistList.isEmpty()){
            loadData();
        }
    }

    /**
     * Appends the two built-in entries, favorites first, to the given list and returns that same
     * list, so user playlists added afterwards follow them.
     */
    private List<Playlist> makeDefaultPlaylists(List<Playlist> playlists) {
        Resources resources = mContext.getResources();
        Cursor cursor = PlaylistRepository.makeFavoritesCounterCursor(mContext);

        // type 0: favorites
        mPlaylistType = 0;

        int favCount = 0;

        // Counts are cursor row counts; a null or empty cursor gives 0.
        if(cursor !=null && cursor.moveToFirst()){
            favCount = cursor.getCount();
        }

        if(cursor != null){
            cursor.close();
        }

        // Built-in entries have a null id; only user playlists carry a media-store id.
        playlists.add(new Playlist(
                null, resources.getString(R.string.playlist_favorites),
                favCount, mPlaylistType));

        cursor = PlaylistRepository.makeLastAddedCounterCursor(mContext);
        // type 1: last added
        mPlaylistType = 1;

        int lastCount = 0;
        if(cursor != null && cursor.moveToFirst()){
            lastCount = cursor.getCount();
        }

        if(cursor != null){
            cursor.close();
        }

        playlists.add(new Playlist(
                null,resources.getString(R.string.playlist_last_added),lastCount,mPlaylistType
        ));
        return playlists;
    }

    /**
     * Returns null for an id with no match.
     */
    public final Playlist getPlaylistById(Context context, int playlistId) {
        // Reset first so a miss returns null rather than the previous lookup's result.
        mPlaylistById = null;
        Cursor cursor = makePlaylistCursorById(context, playlistId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String playlistIdString = cursor.getString(0);
                String playlistName = cursor.getString(1);
                // Only id and name are read here; count and type are set to 0.
                mPlaylistById = new Playlist(playlistIdString, playlistName, 0, 0);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return mPlaylistById;
    }
    public static Cursor makePlaylistCursor(@NonNull Context context) {
        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME},
                null, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
    }

    public static Cursor makePlaylistCursorById(@NonNull Context context, int playlistId) {
        // The id is embedded as a quoted literal; because it is an int, the built string holds
        // only digits and an optional minus sign.
        String selection = MediaStore.Audio.Playlists._ID + " == " + "'" + playlistId + "'";

        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME},
                selection,
                null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
    }
    /**
     * Fetches only member ids of one playlist; callers use the row count.
     */
    public static Cursor makePlaylistCounterCursor(
            @NonNull Context context, long playlistId) {
        return context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external",
                        playlistId), new String[]{MediaStore.Audio.Playlists.Members._ID},
                null, null, null);

    }

    public static Cursor makeLastAddedCounterCursor(Context context) {

        PreferenceUtils sp = new PreferenceUtils(context);

        // The saved choice indexes lastAddedPeriod; the value is subtracted from a timestamp in
        // seconds below, so it counts seconds.
        int period = sp.lastAddedPeriod[sp.getPeriodForLastAdded()];

        // date_added is compared in seconds, hence the division; e.g. now at 1,000,000,000,000 ms
        // and a period of 604800 give a cutoff of 999,395,200.
        long cutoff = (System.currentTimeMillis() / 1000) - (period);
        // Same music-and-title filter as the song list, plus the recency cutoff; cutoff is a long,
        // so the appended text is digits only.
        String selection = "is_music=1 AND title != '' AND date_added>" + cutoff;
        String[] projection = new String[]{
                "_id",
        };

        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, null, null);
    }

    public static Cursor makeFavoritesCounterCursor(Context context) {
        // Favorites are counted from a local SQLite table rather than the media store; aliasing
        // sId as _id gives the cursor an _id column.
        return FavoritesStore.getInstance(context)
                .getReadableDatabase()
                .query(
                        "favorites",
                        new String[]{"sId as _id"},
                        null,
                        null,
                        null,
                        null,
                        null
                );
    }

    private static class PlaylistAsyncTask extends AsyncTask<Void, Void, List<Playlist>>{
        private WeakReference<PlaylistRepository> mReference;

        PlaylistAsyncTask(PlaylistRepository repository){
            mReference = new WeakReference<>(repository);
        }

        @Override
        protected List<Playlist> doInBackground(Void... voids) {
            List<Playlist> playlistList = new ArrayList<>();
            // makeDefaultPlaylists returns the list it was given, so playlistList and
            // playlistsDefault are the same object with the built-in entries already first.
            List<Playlist> playlistsDefault = mReference.get().makeDefaultPlaylists(playlistList);

            Cursor cursor = makePlaylistCursor(mReference.get().mContext);

            if(cursor != null && cursor.moveToFirst()){
                do {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);

                    // One member query per playlist, with the id string parsed back to a long.
                    Cursor counterCursor = makePlaylistCounterCursor(mReference.get().mContext,Long.valueOf(id));
                    // type 2: user playlist
                    mReference.get().mPlaylistType = 2;

                    int playlistCount = 0;

                    if(counterCursor != null && counterCursor.moveToFirst()){
                        playlistCount = counterCursor.getCount();
                    }

                    playlistsDefault.add(new Playlist(id,name,playlistCount,mReference.get().mPlaylistType));
                    if(counterCursor != null)
                        counterCursor.close();

                } while (cursor.moveToNext());
            }
            if(cursor != null)
                cursor.close();

            return playlistsDefault;
        }

        @Override
        protected void onPostExecute(List<Playlist> playlists) {
            // The list always holds at least the two built-in entries, so once it is cached
            // onActive no longer starts loads.
            sInstance.setValue(playlists);
            mReference.get().mPlaylistList = playlists;
        }
    }

}
