/*
 * Holds one album row: its id and name in Media fields, plus the artist name, track count and year
 * text.
 */
package com.jaldeno.player.model;

public class Album extends Media {
    public String mArtistName;
    public int mSongNumber;
    public String mYear;
    public Album(String albumId, String albumName, String artistName, int songnumber, String year) {
        mId = albumId;
        mName = albumName;
        mArtistName = artistName;
        mSongNumber = songnumber;
        mYear = year;
    }


}
