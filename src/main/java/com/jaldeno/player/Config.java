/*
 * Shared constants: eight distinct int codes numbered 0 through 7 under the REP names, an album
 * art suffix, and string keys used as table, album, artist and folder field names. Changing a
 * value here changes it for every user of that constant.
 */
package com.jaldeno.player;

/**
 * Holds shared constants only; the class is final and never instantiated.
 */
public final class Config{
    
    //Reps
    public final static int SONG_REP = 0;
    /**
     * The codes are consecutive and distinct, so a new code needs an unused value to stay
     * distinguishable from the others.
     */
    public final static int ALBUM_SONG_REP = 1;
    public final static int GENRE_SONG_REP = 2;
    public final static int FAVORITE_REP = 3;
    public final static int LAST_ADDED_REP = 4;
    public final static int PLAYLIST_SONG_REP = 5;
    public final static int FOLDER_SONG_REP = 6;
    public final static int ARTIST_SONG_REP = 7;

    public final static String ALBUM_ART_SUFFIX = "album";

    //Tables
    public static final String ID = "id";
    public static final String HOME_ID = "home_id";
    public static final String NAME = "name";
    public static final String MIME_TYPE = "mime_type";

    //Albums
    public static final String ALBUM_YEAR = "album_year";

    //Artists
    public static final String NUMBER_OF_ALBUMS = "number_of_albums";
    public static final String NUMBER_OF_TRACKS = "number_of_tracks";

    public static final String FOLDER_FULL_PATH = "folder_full_path";

    public static final String ARTIST_NAME = "artist_name";
    
}
