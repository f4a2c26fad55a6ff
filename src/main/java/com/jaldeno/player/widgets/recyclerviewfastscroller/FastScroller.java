/*
 * Keeps a handle position as a 0 to 1 proportion that two paths share. List scrolling updates it
 * from the RecyclerView's scroll offset. Touches on this view set it directly and scroll the list
 * to the matching item. setRecyclerView must be called before either path does anything. While the
 * handle is pressed, scroll events leave the proportion alone, so the handle follows the finger.
 * The bubble is filled and shown only when it is a TextView and the adapter provides item titles,
 * and it is hidden on release or cancel.
 */
package com.jaldeno.player.widgets.recyclerviewfastscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaldeno.player.R;

/**
 * A handle beside a list: dragging it scrolls the list, and the bubble shows the title of the row
 * reached.
 */
public class FastScroller extends View {
    private final Paint mHandlePaint = new Paint();
    private RecyclerView mRecyclerView;
    private View mBubble;
    /**
     * Where the handle stands, from 0 (top) to 1 (bottom).
     */
    private float mProportion;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandlePaint.setColor(ContextCompat.getColor(context, R.color.eight_hund_grey));
    }

    public void setRecyclerView(RecyclerView recyclerView, View bubble) {
        mRecyclerView = recyclerView;
        mBubble = bubble;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // range is the content height minus the visible part. For a list that fits, it is
                // 0 and the proportion is kept. Example: an offset of 300 in a range of 1200 gives
                // 0.25.
                final int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                if (!isPressed() && range > 0) {
                    mProportion = (float) view.computeVerticalScrollOffset() / range;
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The handle is twice the view's width tall and travels over the height left after it, so
        // at 1 its bottom meets the view's bottom. With width 20 and height 500, proportion 0.5
        // puts its top at 230.
        final float handle = getWidth() * 2f;
        final float top = mProportion * Math.max(0, getHeight() - handle);
        canvas.drawRect(0, top, getWidth(), top + handle, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setPressed(true);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mBubble != null) {
                    mBubble.setVisibility(GONE);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollTo(float y) {
        // A zero height would divide by zero below.
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null || getHeight() == 0) {
            return;
        }
        final int count = mRecyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        // Clamped so that drags past either end stop at the first or last item.
        mProportion = Math.max(0f, Math.min(1f, y / getHeight()));
        // With 50 items, a proportion of 1 gives 50, which min brings back to 49, the last item.
        final int position = Math.min(count - 1, (int) (mProportion * count));
        mRecyclerView.scrollToPosition(position);
        if (mBubble instanceof TextView && mRecyclerView.getAdapter() instanceof ItemTitleProvider) {
            ((TextView) mBubble).setText(((ItemTitleProvider) mRecyclerView.getAdapter()).getItemTitle(position));
            mBubble.setVisibility(VISIBLE);
        }
        invalidate();
    }
}
