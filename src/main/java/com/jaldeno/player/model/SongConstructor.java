package com.jaldeno.player.model;

/**
 * The song the repositories build from a library row, known by its media id.
 */
public class SongConstructor extends Song {
    public SongConstructor(String id) {
        mId = id;
    }
}
