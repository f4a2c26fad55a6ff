package com.jaldeno.player.model;

/**
 * Song keeps its artist, album and duration (in milliseconds) on top of the id and name from Media.
 */
public abstract class Song extends Media {
    public String mArtistName;
    public String mAlbumName;
    public long mDuration;

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
}
