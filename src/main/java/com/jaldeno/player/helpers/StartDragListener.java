package com.jaldeno.player.helpers;

import android.support.v7.widget.RecyclerView;

public interface StartDragListener {
    void onStartDrag(RecyclerView.ViewHolder v);
}
