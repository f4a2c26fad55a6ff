/*
 * Implementers react to a play-state change; the call carries no data.
 */
package com.jaldeno.player.helpers;

public interface EventPlayStateListener {
    void onPlayStateChanged();
}
