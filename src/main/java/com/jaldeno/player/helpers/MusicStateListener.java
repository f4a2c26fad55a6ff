/*
 * Both callbacks default to doing nothing, so implementers override only those they need.
 */
package com.jaldeno.player.helpers;

public interface MusicStateListener {
    default void reloadData() {}
    default void onMetaChanged() {}
}
