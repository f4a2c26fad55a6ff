/*
 * Receives list edits by adapter position; onClearView defaults to doing nothing.
 */
package com.jaldeno.player.helpers;

public interface ItemTouchListener {
   void onItemDismiss(int position);
   void onItemMove(int from, int to);
   default void onClearView() {}
}
