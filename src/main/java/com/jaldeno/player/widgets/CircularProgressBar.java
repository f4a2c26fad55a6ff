/*
 * Draws a white ring that fills clockwise from twelve o'clock, covering progress/max of a full
 * circle. setMax and setProgress only store the value and invalidate, so the new value shows on
 * the next onDraw.
 */
package com.jaldeno.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.jaldeno.player.R;

/**
 * A ring that fills clockwise in proportion to progress / max.
 */
public class CircularProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mMax = 100;
    private int mProgress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6f);
        mPaint.setColor(ContextCompat.getColor(context, R.color.white));
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * The part of the ring that is filled, in degrees.
     */
    public float getSweepAngle() {
        // Progress above max draws a full ring, and a max of zero or less draws nothing instead of
        // dividing by zero. For example, 25 of 100 gives 90 degrees.
        return mMax <= 0 ? 0f : 360f * Math.min(mProgress, mMax) / mMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the stroke inside the view's edges.
        final float inset = mPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, -90f, getSweepAngle(), false, mPaint);
    }
}
