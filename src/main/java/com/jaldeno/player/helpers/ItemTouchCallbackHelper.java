/*
 * Adapts ItemTouchHelper gestures on a RecyclerView to an ItemTouchListener. Long-press drags up
 * or down report moves by adapter position, and swipes to either side report a dismissal. When a
 * gesture ends, clearView notifies the view holder and then the listener. Every view holder in the
 * list must implement ItemTouchViewHolderListener, because selection and clearing cast to it.
 */
package com.jaldeno.player.helpers;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemTouchCallbackHelper extends ItemTouchHelper.Callback {
    private final ItemTouchListener mItemTouchListener;

    public ItemTouchCallbackHelper(ItemTouchListener listener) {
        mItemTouchListener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        mItemTouchListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened, so dragging continues from the
        // target position; the listener has to reorder its data to match.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mItemTouchListener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state arrives with a null holder when a gesture ends, so the cast is only made
        // when a drag or swipe starts.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ItemTouchViewHolderListener itemViewHolder = (ItemTouchViewHolderListener) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ItemTouchViewHolderListener itemViewHolder = (ItemTouchViewHolderListener) viewHolder;
        itemViewHolder.onItemClear();

        mItemTouchListener.onClearView();
    }
}
