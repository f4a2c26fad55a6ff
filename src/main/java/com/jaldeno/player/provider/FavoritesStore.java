/*
 * Keeps favorite songs in an SQLite table, one row per song id, with title, album, artist,
 * duration and a play count. getInstance caches one helper per process. addSong replaces a song's
 * row and bumps its count, setPlayCount bumps the count of an existing row, and the remove methods
 * delete rows. Both writers read the current count through getPlayCount first, then write inside a
 * transaction.
 */
package com.jaldeno.player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.jaldeno.player.R;
import com.jaldeno.player.utils.MusicUtils;

public class FavoritesStore extends SQLiteOpenHelper {

	/**
	 * Column names shared by the schema and every query below.
	 */
	public static interface FavoritesTable {
		public static final String TABLE_NAME= "favorites";
		public static final String SID = "sId";
		public static final String TITLE = "title";
		public static final String ALBUM = "album";
		public static final String ARTIST = "artist";
		public static final String DURATION = "duration";
		public static final String PLAY_COUNT = "playcount";
	}

	private static final String DATABASENAME = "favorites.db";
	/**
	 * Raising VERSION runs onUpgrade, which drops the table and every stored favorite.
	 */
	private static final int VERSION = 1;

	private static FavoritesStore sInstance = null;

	public FavoritesStore(Context context) {
		super(context, DATABASENAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FavoritesTable.TABLE_NAME
				+ " (" 
				+ FavoritesTable.SID + " TEXT NOT NULL,"
				+ FavoritesTable.TITLE + " TEXT NOT NULL," 
				+ FavoritesTable.ALBUM + " TEXT NOT NULL," 
				+ FavoritesTable.ARTIST + " TEXT NOT NULL,"
				+ FavoritesTable.PLAY_COUNT + " LONG NOT NULL,"
				+ FavoritesTable.DURATION +" LONG NOT NULL);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + FavoritesTable.TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Builds one instance lazily on the application context, so the cached helper does not keep
	 * the caller's context. The method is synchronized so that concurrent first calls create only
	 * one instance.
	 */
	public static synchronized FavoritesStore getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FavoritesStore(context.getApplicationContext());
		}
		return sInstance;
	}

    public void addSong(String Sid, String song, String album, String artist,
                        long duration, Context context) {
        // A song missing any text field, or with a duration of 0, is ignored without any message.
        if (Sid == null || song == null
                || album == null || artist == null || duration == 0) {
            return;
        }

        // Read before the transaction starts; a song not yet stored gives 0.
        Long playCount = getPlayCount(Sid);
        final SQLiteDatabase mDb = getWritableDatabase();
        final ContentValues values = new ContentValues(6);

        mDb.beginTransaction();

        values.put(FavoritesTable.SID, Sid);
        values.put(FavoritesTable.TITLE, song);
        values.put(FavoritesTable.ALBUM, album);
        values.put(FavoritesTable.ARTIST, artist);
        values.put(FavoritesTable.DURATION, duration);
        // A stored count of 3 is written as 4; a song with no row starts at 1.
        values.put(FavoritesTable.PLAY_COUNT, playCount != 0 ? playCount + 1 : 1);

        // Deleting any row with the same id before inserting keeps one row per song and replaces
        // its metadata.
        mDb.delete(FavoritesTable.TABLE_NAME,
                FavoritesTable.SID + " = ? " ,  new String[] { Sid });
        mDb.insert(FavoritesTable.TABLE_NAME, null, values);
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        // Runs after the commit, so the toast and the refresh reflect the written row.
        Toast.makeText(context, R.string.added_to_favorites, Toast.LENGTH_SHORT)
                .show();
        MusicUtils.refresh(context);
    }

	public void setPlayCount(String Sid) {
		if (Sid == null)
			return;
		Long playCount = getPlayCount(Sid);

		final SQLiteDatabase mDb = getWritableDatabase();
		final ContentValues values = new ContentValues(1);

		mDb.beginTransaction();

		values.put(FavoritesTable.PLAY_COUNT, playCount != 0 ? playCount + 1
				: 1);
		// Only changes an existing row; an id with no favorite row changes nothing.
		mDb.update(FavoritesTable.TABLE_NAME, values, FavoritesTable.SID
				+ " = ? ", new String[] { Sid });
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	public void removeSong(String Sid) {
		SQLiteDatabase db = getReadableDatabase();
		db.delete(FavoritesTable.TABLE_NAME, FavoritesTable.SID + " = ? ",
				new String[] { Sid });
	}

	public void removeAllSongs() {
		SQLiteDatabase db = getReadableDatabase();
		// A null where clause deletes every row.
		db.delete(FavoritesTable.TABLE_NAME, null, null);
	}

    public boolean isFavoriteSong(String Sid) {
        if (Sid == null)
            return false;
        boolean ret = false;
        Cursor cursor = getReadableDatabase().query(
                FavoritesTable.TABLE_NAME, new String[]{
                        FavoritesTable.SID
                }, FavoritesTable.SID + " = ? ",
                new String[]{Sid}, null, null, null, null
        );
        // A matching row with a non-null id marks the song as a favorite. The cursor is set to
        // null after closing so the check below does not close it again.
        if (cursor != null && cursor.moveToFirst()) {
            String id = cursor.getString(0);
            cursor.close();
            cursor = null;
            if (id != null) {
                ret = true;
            }
        }
        if (cursor != null)
            cursor.close();
        return ret;
    }

    private Long getPlayCount(String Sid) {
        if (Sid == null)
            return null;
        // Returns null for a null id, the stored count when a row matches, and 0 when none does.
        Cursor cursor = getReadableDatabase().query(
                FavoritesTable.TABLE_NAME,
                new String[]{FavoritesTable.PLAY_COUNT},
                FavoritesTable.SID + " = ? ",
                new String[]{Sid}, null, null, null, null
        );
        if (cursor != null && cursor.moveToFirst()) {
            Long playCount = cursor.getLong(0);
            cursor.close();
            return playCount;
        }
        if (cursor != null)
            cursor.close();
        return 0L;
    }
}
