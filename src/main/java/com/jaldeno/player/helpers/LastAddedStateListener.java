/*
 * Single callback asking the implementer to refresh last-added content.
 */
package com.jaldeno.player.helpers;

public interface LastAddedStateListener {
    void refreshLastAdded();
}
