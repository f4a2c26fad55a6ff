/*
 * Base class for the id, name and song count shared by Album, Artist, Genre and Playlist. Equality
 * depends only on the id.
 */
package com.jaldeno.player.model;

import android.text.TextUtils;

import java.io.Serializable;

public abstract class Media implements Serializable {

    protected String mId;
    protected String mName;
    protected int mSongNmb;

    public Media() {

    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getSongNmb() {
        return mSongNmb;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        Media given = (Media) object;
        // TextUtils.equals treats two null ids as equal, so two Media objects without ids compare
        // equal.
        if (!TextUtils.equals(getId(), given.getId())) {
            return false;
        }
        return true;
    }
}
