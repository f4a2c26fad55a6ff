package com.jaldeno.player.helpers;

import android.view.View;

/**
 * Position is an adapter index; nameId is passed beside name for the popup action.
 */
public interface ClickListener {
    void onItemClick(int position);
    void onPopupMenuClick(String name, View view, String nameId);
}
