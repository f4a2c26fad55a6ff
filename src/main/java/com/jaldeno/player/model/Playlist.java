/*
 * Holds a playlist's id, name and song count in Media fields, plus an integer type returned by
 * getPlayListType.
 */
package com.jaldeno.player.model;

public class Playlist extends Media {
    private int mPlaylistType;

    public int getPlayListType() {
        return mPlaylistType;
    }

    public Playlist(String mId, String mName, int mSongNmb, int mPlaylistType) {
        this.mId= mId;
        this.mName = mName;
        this.mSongNmb = mSongNmb;
        this.mPlaylistType = mPlaylistType;
    }
}
