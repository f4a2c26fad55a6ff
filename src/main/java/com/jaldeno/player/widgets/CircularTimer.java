/*
 * Turns touches into an angle on a dial, and that angle into minutes through MusicUtils. It draws
 * the angle as an arc and the minutes as text. The angle starts from the service's remaining time
 * when the view is built, then changes only on touch or stopTimer. Drags are reported to the
 * listener, and the minutes reach the playback service only when startTimer is called.
 */
package com.jaldeno.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldeno.player.R;
import com.jaldeno.player.utils.MusicUtils;

/**
 * The sleep timer dial: dragging round it sets the minutes, and while a timer runs it shows the
 * time left. The timer itself runs in the playback service, so it outlives the dial.
 */
public class CircularTimer extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private CircularTimerListener mListener;
    /**
     * The dial angle, clockwise from the top, in radians.
     */
    private float mRadian;

    /**
     * onTimerSetValueChange fires on each press and move. onTimerSetValueChanged fires once, on
     * release.
     */
    public interface CircularTimerListener {
        void onTimerSetValueChange(int currentValue);

        void onTimerSetValueChanged(int currentValue);
    }

    public CircularTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(16f);
        mPaint.setColor(ContextCompat.getColor(context, R.color.white));
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.white));
        mTextPaint.setTextSize(64f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Read once here, so a dial opened during a running timer starts at the time left; it does
        // not follow the countdown afterwards.
        mRadian = MusicUtils.getSleepTimerRadian();
    }

    public void setCircularTimerListener(CircularTimerListener listener) {
        mListener = listener;
    }

    /**
     * The minutes the dial is set to.
     */
    public int getCurrentTime() {
        return MusicUtils.getSleepTimerMinutes(mRadian);
    }

    public void startTimer() {
        // Sends the dial's minutes as they stand; the dial's angle itself is left unchanged.
        MusicUtils.startSleepTimer(getCurrentTime());
    }

    public void stopTimer() {
        MusicUtils.stopSleepTimer();
        // Resets the dial to zero so it shows 0 minutes.
        mRadian = 0f;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            // Other actions, such as cancel, leave the angle and the listener alone.
            return super.onTouchEvent(event);
        }
        // atan2(dx, -dy) measures clockwise from the top because screen y grows downward. A touch
        // right of centre gives π/2 (15 minutes); a touch left of centre gives -π/2.
        final double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
        // Shifts negative angles into 0 to 2π, so -π/2 becomes 3π/2, which is 45 minutes.
        mRadian = (float) (angle < 0 ? angle + 2 * Math.PI : angle);
        invalidate();
        if (mListener != null) {
            if (action == MotionEvent.ACTION_UP) {
                mListener.onTimerSetValueChanged(getCurrentTime());
            } else {
                mListener.onTimerSetValueChange(getCurrentTime());
            }
        }
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float inset = mPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The angle is converted to degrees, and -90 starts the arc at the top to match the touch
        // angle.
        canvas.drawArc(mBounds, -90f, (float) Math.toDegrees(mRadian), false, mPaint);
        canvas.drawText(String.valueOf(getCurrentTime()), getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }
}
