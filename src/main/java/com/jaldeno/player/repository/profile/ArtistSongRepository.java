/*
 * Queries the media store for one artist's songs. It returns a cursor whose columns are id, title,
 * artist, album and duration in that order, sorted by the song sort order stored in the
 * preferences.
 */
package com.jaldeno.player.repository.profile;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.annotation.NonNull;

import com.jaldeno.player.utils.PreferenceUtils;

/**
 * The songs of one artist, for playing or queueing them all.
 */
public class ArtistSongRepository {

    public static Cursor makeArtistSongCursor(@NonNull final Context context, String artistId) {
        // Only rows flagged as music with a non-empty title are kept, and the artist id is bound
        // as a selection argument rather than written into the query text.
        String selection = AudioColumns.IS_MUSIC + "=1" + " AND " + AudioColumns.TITLE + " != ''";
        selection = selection + " AND " + AudioColumns.ARTIST_ID + "=?";
        return context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media._ID, AudioColumns.TITLE, AudioColumns.ARTIST,
                        AudioColumns.ALBUM, AudioColumns.DURATION
                }, selection, new String[]{String.valueOf(artistId)},
                PreferenceUtils.getInstance(context).getSongSortOrder());
    }
}
