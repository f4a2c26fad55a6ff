/*
 * Reads and writes the app's user settings in the default SharedPreferences: the start page, the
 * last-added period, the sort order of each list and the ringtone id. Every setter edits one key
 * and commits with apply(), and every getter supplies a fallback used when that key was never
 * written. Sort orders are stored and returned as plain strings shaped like SQL ORDER BY clauses
 * over media columns.
 */
package com.jaldeno.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferenceUtils {
    /**
     * Shared instance built by the first getInstance call; later calls return it whatever context
     * they pass.
     */
    private static PreferenceUtils sInstance;
    private final SharedPreferences mPreferences;
    // sort order
    private static final String ARTIST_SORT_ORDER = "artist_sort_order";
    private static final String ARTIST_ALBUM_SORT_ORDER = "artist_album_sort_order";
    private static final String ALBUM_SONG_SORT_ORDER = "album_song_sort_order";
    private static final String ALBUM_SORT_ORDER = "album_sort_order";
    private static final String SONG_SORT_ORDER = "song_sort_order";
    private static final String FOLDER_SONG_SORT_ORDER = "folder_song_sort_order";
    private static final String START_PAGE = "start_page";
    private static final String LAST_ADDED_PERIOD = "last_added_period";
    private final String RINGTONE_ID = "ringtone_id";

    /**
     * Returned by getStartPage when no start page has been saved.
     */
    private static final int DEFAULT_PAGE = 2;

    // periods in seconds: 1 day, 3 days, 1 week, 2 weeks, 3 weeks, 4 weeks
    public int[] lastAddedPeriod = {86400, 259200, 604800, 1209600, 1814400, 2419200};

    /**
     * The constructor is public, so extra instances can exist beside the shared one, and all of
     * them read the same default preferences file of the app.
     */
    public PreferenceUtils(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceUtils getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept instead of the caller's, so the singleton does not
            // keep an activity alive.
            sInstance = new PreferenceUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setStartPage(final int page) {
        // apply() stores the value at once, in call order, and writes it to disk in the
        // background.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(START_PAGE, page);
        editor.apply();
    }

    public final int getStartPage() {
        return mPreferences.getInt(START_PAGE, DEFAULT_PAGE);
    }

    public void setPeriodForLastAdded(final int day) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(LAST_ADDED_PERIOD, day);
        editor.apply();
    }

    public final int getPeriodForLastAdded() {
        // Defaults to 5, which is also the last valid index into the six entries of
        // lastAddedPeriod.
        return mPreferences.getInt(LAST_ADDED_PERIOD, 5);
    }

    /**
     * Shared by all six sort-order setters; each passes its own key, so the orders of different
     * lists never overwrite one another.
     */
    private void setSortOrder(String key, final String sortOrder) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, sortOrder);
        editor.apply();
    }

    // artist
    public void setArtistSortOrder(final String sortOrder) {
        setSortOrder(ARTIST_SORT_ORDER, sortOrder);
    }

    public final String getArtistSortOrder() {
        return mPreferences.getString(ARTIST_SORT_ORDER, "artist_key");
    }

    // artist album
    public void setArtistAlbumSortOrder(final String sortOrder) {
        setSortOrder(ARTIST_ALBUM_SORT_ORDER, sortOrder);
    }

    public final String getArtistAlbumSortOrder() {
        return mPreferences.getString(ARTIST_ALBUM_SORT_ORDER, "album_key");
    }

    // album
    public void setAlbumSortOrder(final String sortOrder) {
        setSortOrder(ALBUM_SORT_ORDER, sortOrder);
    }

    public final String getAlbumSortOrder() {
        return mPreferences.getString(ALBUM_SORT_ORDER, "album_key");
    }

    // album song
    public void setAlbumSongSortOrder(final String sortOrder) {
        setSortOrder(ALBUM_SONG_SORT_ORDER, sortOrder);
    }

    public final String getAlbumSongSortOrder() {
        // The default orders by track number first and breaks ties by title key, e.g. two songs
        // both on track 1 are sorted by title.
        return mPreferences.getString(ALBUM_SONG_SORT_ORDER, "track, title_key");
    }

    // song
    public void setSongSortOrder(final String sortOrder) {
        setSortOrder(SONG_SORT_ORDER, sortOrder);
    }

    public final String getSongSortOrder() {
        return mPreferences.getString(SONG_SORT_ORDER, "title_key");
    }

    // folder
    public void setFolderSongSortOrder(final String sortOrder) {
        setSortOrder(FOLDER_SONG_SORT_ORDER, sortOrder);
    }

    public final String getFolderSongSortOrder() {
        return mPreferences.getString(FOLDER_SONG_SORT_ORDER, "track, title_key");
    }

    // ringtone
    public void setRingtoneId(final String id) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(RINGTONE_ID, id);
        editor.apply();
    }

    public final String getRingtoneId() {
        // Falls back to the string "0" when no ringtone id has been saved.
        return mPreferences.getString(RINGTONE_ID, "0");
    }

}
