/*
 * Stand-in for the system media library (the MediaStore provider, authority "media"), which
 * Robolectric does not have. It keeps the library in an in-memory SQLite database and answers the
 * URIs the app uses: audio media, albums, artists, an artist's albums, genres and their members,
 * playlists and their members, the search suggestions and album art. It is installed by a host
 * (Host or a test) with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package com.jaldeno.player.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    private static final String AUDIO_COLUMNS = "_data, _display_name, title, title_key, artist, artist_id,"
            + " artist_key, album, album_id, album_key, genre, genre_id, track, year, duration, mime_type,"
            + " is_music, is_ringtone, date_added";

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
                + " album_id INTEGER, album_key TEXT, genre TEXT, genre_id INTEGER, track INTEGER, year INTEGER,"
                + " duration INTEGER, mime_type TEXT, is_music INTEGER, is_ringtone INTEGER DEFAULT 0,"
                + " date_added INTEGER)");
        mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER)");
        mDb.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, artist_key,"
                + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio"
                + " WHERE is_music=1 GROUP BY album_id");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio"
                + " WHERE is_music=1 GROUP BY artist_id");
        mDb.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
                + " WHERE genre IS NOT NULL GROUP BY genre_id");
        mDb.execSQL("CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, "
                + AUDIO_COLUMNS.replaceAll("(\\w+)", "a.$1") + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    private static String key(String name) {
        // These keys are only trimmed, lowercased names, unlike Android's media provider, whose
        // title, artist and album keys are collation keys from MediaStore.Audio.keyFor, so sorting
        // and matching on them may differ from a device.
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The id that rows with this value of the column already have, or the next free one.
     */
    private long idFor(String idColumn, String where, String... args) {
        final Cursor cursor = mDb.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + where, args);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        final Cursor max = mDb.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null);
        max.moveToFirst();
        final long id = max.getLong(0);
        max.close();
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        final List<String> segments = uri.getPathSegments();
        final ContentValues values = new ContentValues(initial);
        final String table;
        if (match(segments, "media")) {
            table = "audio";
            final String path = values.getAsString("_data");
            values.put("_display_name", path == null ? null : new File(path).getName());
            final String artist = values.getAsString("artist");
            final String album = values.getAsString("album");
            values.put("title_key", key(values.getAsString("title")));
            values.put("artist_key", key(artist));
            values.put("album_key", key(album));
            values.put("artist_id", idFor("artist_id", "artist IS ?", artist));
            values.put("album_id", idFor("album_id", "album IS ? AND artist IS ?", album, artist));
            if (values.getAsString("genre") != null) {
                values.put("genre_id", idFor("genre_id", "genre = ?", values.getAsString("genre")));
            }
            if (!values.containsKey("date_added")) {
                values.put("date_added", System.currentTimeMillis() / 1000);
            }
        } else if (match(segments, "playlists")) {
            table = "playlists";
            values.put("date_added", System.currentTimeMillis() / 1000);
        } else if (match(segments, "playlists", "#", "members")) {
            table = "playlist_members";
            values.put("playlist_id", segments.get(3));
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final long id = mDb.insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final List<String> segments = uri.getPathSegments();
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (match(segments, "search", "fancy", "*")) {
            // Artists, then albums, then tracks whose names hold the query.
            final String like = "%" + segments.get(4) + "%";
            builder.setTables("(SELECT _id, 'artist' AS mime_type, artist, NULL AS album, NULL AS title,"
                    + " number_of_albums AS data1, number_of_tracks AS data2, 1 AS part, artist_key AS name FROM artists WHERE artist LIKE ?1"
                    + " UNION ALL SELECT _id, 'album', artist, album, NULL, NULL, NULL, 2, album_key FROM albums WHERE album LIKE ?1"
                    + " UNION ALL SELECT _id, mime_type, artist, album, title, NULL, NULL, 3, title_key FROM audio"
                    + " WHERE is_music=1 AND title LIKE ?1 ORDER BY part, name)");
            return builder.query(mDb, projection, null, new String[]{like}, null, null, null);
        }
        builder.setTables(tableFor(segments));
        final String scope = scopeColumn(segments);
        final Cursor cursor = builder.query(mDb, projection, where(scope, selection),
                args(scope, segments, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String tableFor(List<String> segments) {
        if (match(segments, "media") || match(segments, "media", "#") || match(segments, "genres", "#", "members")) {
            return "audio";
        } else if (match(segments, "albums") || match(segments, "albums", "#") || match(segments, "artists", "#", "albums")) {
            return "albums";
        } else if (match(segments, "artists")) {
            return "artists";
        } else if (match(segments, "genres")) {
            return "genres";
        } else if (match(segments, "playlists") || match(segments, "playlists", "#")) {
            return "playlists";
        } else if (match(segments, "playlists", "#", "members")) {
            return "playlist_audio";
        }
        throw new IllegalArgumentException("Unknown URI " + segments);
    }

    /**
     * Whether the path is external/audio/ followed by these segments; "#" stands for a number and
     * "*" for anything.
     */
    private static boolean match(List<String> segments, String... pattern) {
        if (segments.size() != pattern.length + 2 || !"audio".equals(segments.get(1))) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            final String segment = segments.get(i + 2);
            if ("#".equals(pattern[i]) ? !segment.matches("\\d+") : !"*".equals(pattern[i]) && !pattern[i].equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The column that the id in the URI stands for, or null when the URI names a whole table.
     */
    private static String scopeColumn(List<String> segments) {
        if (match(segments, "media", "#") || match(segments, "albums", "#") || match(segments, "playlists", "#")) {
            return "_id";
        } else if (match(segments, "artists", "#", "albums")) {
            return "artist_id";
        } else if (match(segments, "genres", "#", "members")) {
            return "genre_id";
        } else if (match(segments, "playlists", "#", "members")) {
            return "playlist_id";
        }
        return null;
    }

    private static String where(String scope, String selection) {
        if (scope == null) {
            return selection;
        }
        return selection == null ? scope + "=?" : scope + "=? AND (" + selection + ")";
    }

    private static String[] args(String scope, List<String> segments, String[] selectionArgs) {
        if (scope == null) {
            return selectionArgs;
        }
        final int given = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[given + 1];
        args[0] = segments.get(3);
        if (given > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, given);
        }
        return args;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final List<String> segments = uri.getPathSegments();
        final int count;
        if ("true".equals(uri.getQueryParameter("move")) && match(segments, "playlists", "#", "members", "#")) {
            count = move(segments.get(3), Integer.parseInt(segments.get(5)), values.getAsInteger("play_order"));
        } else if (match(segments, "media") || match(segments, "media", "#")
                || match(segments, "playlists") || match(segments, "playlists", "#")) {
            final String scope = scopeColumn(segments);
            count = mDb.update(segments.get(2).equals("media") ? "audio" : "playlists", values,
                    where(scope, selection), args(scope, segments, selectionArgs));
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /**
     * Moves the member at one place of the play order to another, shifting those between.
     */
    private int move(String playlistId, int from, int to) {
        final Cursor cursor = mDb.rawQuery("SELECT _id FROM playlist_members WHERE playlist_id=? ORDER BY play_order",
                new String[]{playlistId});
        final long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getLong(0);
        }
        cursor.close();
        if (from < 0 || from >= ids.length || to < 0 || to >= ids.length) {
            return 0;
        }
        final long moved = ids[from];
        final int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            ids[i] = ids[i + step];
        }
        ids[to] = moved;
        for (int i = 0; i < ids.length; i++) {
            mDb.execSQL("UPDATE playlist_members SET play_order=? WHERE _id=?", new Object[]{i, ids[i]});
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final List<String> segments = uri.getPathSegments();
        final int count;
        final String scope = scopeColumn(segments);
        final String where = where(scope, selection);
        final String[] args = args(scope, segments, selectionArgs);
        if (match(segments, "media") || match(segments, "media", "#")) {
            mDb.execSQL("DELETE FROM playlist_members WHERE audio_id IN (SELECT _id FROM audio"
                    + (where == null ? "" : " WHERE " + where) + ")", args == null ? new Object[0] : args);
            count = mDb.delete("audio", where, args);
        } else if (match(segments, "playlists", "#")) {
            mDb.delete("playlist_members", "playlist_id=?", new String[]{segments.get(3)});
            count = mDb.delete("playlists", where, args);
        } else if (match(segments, "playlists", "#", "members")) {
            count = mDb.delete("playlist_members", where, args);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /**
     * An album's art is the AlbumArt.jpg beside its first song, as a library scan would find it.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final List<String> segments = uri.getPathSegments();
        if (!match(segments, "albumart", "#")) {
            throw new FileNotFoundException(uri.toString());
        }
        final Cursor cursor = mDb.rawQuery("SELECT _data FROM audio WHERE album_id=? ORDER BY _id LIMIT 1",
                new String[]{segments.get(3)});
        final String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        final File art = path == null ? null : new File(new File(path).getParentFile(), "AlbumArt.jpg");
        if (art == null || !art.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // This always gives null, unlike Android's media provider, which reports a MIME type for
        // the audio, album, artist, genre and playlist URIs it serves.
        return null;
    }
}
