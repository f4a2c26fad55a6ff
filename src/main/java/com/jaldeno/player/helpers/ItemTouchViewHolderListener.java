/*
 * View holder hooks for when a touch gesture starts and ends.
 */
package com.jaldeno.player.helpers;

public interface ItemTouchViewHolderListener {
    void onItemSelected();
    void onItemClear();
}
