/*
 * Holds a genre's id, name and song count in inherited Media fields.
 */
package com.jaldeno.player.model;

public class Genre extends Media {

    public Genre(String mId, String mName, int mSongNmb) {
        this.mId = mId;
        this.mName = mName;
        this.mSongNmb = mSongNmb;
    }
}
