/*
 * Draws a ring that shows a progress in percent. onDraw fits the largest square inside the padding
 * and centres it. It draws the full unfinished ring and, over it, an arc for the finished part.
 * The setters for progress and the two colours store their value and invalidate, which triggers a
 * redraw.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing a progress in percent: the finished part drawn clockwise from the top over the unfinished ring.
 */
public class CircleProgress extends View {

    /**
     * The sweep is 360 * progress / 100; for example, progress 25 gives a quarter ring of 90
     * degrees. setProgress does not clamp its value.
     */
    private static final int MAX_PROGRESS = 100;

    private final Paint mFinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 6 dp in pixels; at density 2 it is 12 px. Both paints use it, so the two
        // arcs overlap exactly.
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        mFinishedPaint.setStyle(Paint.Style.STROKE);
        mFinishedPaint.setStrokeWidth(strokeWidth);
        mUnfinishedPaint.setStyle(Paint.Style.STROKE);
        mUnfinishedPaint.setStrokeWidth(strokeWidth);
    }

    public void setFinishedColor(int color) {
        mFinishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedColor(int color) {
        mUnfinishedPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle is inset by half the stroke, because a stroke is centred on its path and
        // would otherwise be cut at the edges.
        float inset = mFinishedPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // This centres the square in the free space. Example: a 200×100 view with no padding gives
        // size 100, left 50 and top 0. With a 12 px stroke the arc rectangle is (56, 6, 144, 94).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mRect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mRect, 0, 360, false, mUnfinishedPaint);
        // Angle 0 points to 3 o'clock and angles grow clockwise, so -90 starts the arc at the top.
        canvas.drawArc(mRect, -90, 360f * mProgress / MAX_PROGRESS, false, mFinishedPaint);
    }
}
