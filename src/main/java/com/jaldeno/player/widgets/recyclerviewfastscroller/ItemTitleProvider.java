package com.jaldeno.player.widgets.recyclerviewfastscroller;

/**
 * Simple interface to supply a title for every row to be used by the fast scroller.
 */
public interface ItemTitleProvider {
  /**
   * Returns the fast-scroller title for the row at this position.
   */
  public String getItemTitle(int position);
}
