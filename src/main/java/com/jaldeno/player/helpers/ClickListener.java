package com.jaldeno.player.helpers;

import android.view.View;

/**
 * Position is an adapter index; key names the row's item (its id, or a folder's path), and
 * listType is a playlist row's type, null for other rows.
 */
public interface ClickListener {
    void onItemClick(int position);
    void onPopupMenuClick(String key, View view, String listType);
}
