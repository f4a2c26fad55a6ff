/*
 * Builds the intents that open the home, player and profile screens, and fills a profile's extras
 * from the media store. Artist and album profiles both pass through openProfile, which hands
 * ProfileActivity a Bundle keyed by Config constants. Its MIME type entry tells an artist profile
 * from an album profile. lookUp runs a one-column query to resolve an artist's id or an album's
 * first year.
 */
package com.jaldeno.player.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.jaldeno.player.Config;
import com.jaldeno.player.ui.activities.AudioPlayerActivity;
import com.jaldeno.player.ui.activities.HomeActivity;
import com.jaldeno.player.ui.activities.ProfileActivity;

/**
 * Opens the app's screens.
 */
public final class NavUtils {

    /**
     * Opens the profile of the artist with that name; nothing opens when the library has no such
     * artist.
     */
    public static void openArtistProfile(@NonNull Context context, String artistName) {
        // An exact match on the artist name. When several artists share a name, the first row's id
        // is used.
        final String id = lookUp(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST + "=?", artistName);
        if (id == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString(Config.MIME_TYPE, MediaStore.Audio.Artists.CONTENT_TYPE);
        bundle.putString(Config.ID, id);
        bundle.putString(Config.ARTIST_NAME, artistName);
        openProfile(context, bundle);
    }

    public static void openAlbumProfile(@NonNull Context context, String albumName, String artistName,
                                        String albumId, int homeId) {
        final Bundle bundle = new Bundle();
        bundle.putString(Config.MIME_TYPE, MediaStore.Audio.Albums.CONTENT_TYPE);
        bundle.putString(Config.NAME, albumName);
        bundle.putString(Config.ARTIST_NAME, artistName);
        bundle.putString(Config.ID, albumId);
        bundle.putInt(Config.HOME_ID, homeId);
        // The year may come back null when no album row matches. The profile opens anyway, with a
        // null year.
        bundle.putString(Config.ALBUM_YEAR, lookUp(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums._ID + "=?", albumId));
        openProfile(context, bundle);
    }

    public static void openAudioPlayer(@NonNull Context context) {
        context.startActivity(new Intent(context, AudioPlayerActivity.class));
    }

    public static void goHome(@NonNull Context context) {
        final Intent intent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing home screen and closes the screens
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private static void openProfile(Context context, Bundle bundle) {
        final Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The first row's value of one column, or null when no row matches.
     */
    private static String lookUp(Context context, android.net.Uri uri, String column, String selection,
                                 String argument) {
        // String.valueOf turns a null argument into the text "null", so the query gets a non-null
        // argument and matches that literal text.
        final Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                new String[]{String.valueOf(argument)}, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }
}
