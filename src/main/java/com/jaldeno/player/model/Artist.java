/*
 * Holds one artist's id and name in Media fields, with separate album and song counts.
 */
package com.jaldeno.player.model;

public class Artist extends Media {
    public int mAlbumNumber;
    public int mSongNumber;

    /**
     * The song count comes before the album count.
     */
    public Artist(String mId, String mName, int mSongNmb, int mAlbumNmb) {
        this.mId = mId;
        this.mName = mName;
        this.mSongNumber = mSongNmb;
        this.mAlbumNumber = mAlbumNmb;
    }
}
