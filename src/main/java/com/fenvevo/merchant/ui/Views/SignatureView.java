/*
 * Records finger strokes on a signature pad and draws them. Each touch gesture opens a stroke in
 * mStrokes and adds its points to the single Path that onDraw paints. The points list and the path
 * are always extended together. When a finger lifts or the gesture is cancelled, the stroke closes
 * and the change listener is told. toJson exports the recorded points, rounded, together with the
 * pad's current size.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A pad to sign on with a finger. The strokes drawn are kept as lists of points (in pixels of
 * this view) and given out as JSON: {"width":w,"height":h,"strokes":[[[x,y],[x,y],...],...]}.
 */
public class SignatureView extends View {

    /**
     * The listener fires once for each finished stroke, not for each movement.
     */
    public interface ChangeListener {
        void onSignatureChanged();
    }

    /**
     * Each inner list holds one stroke. mPath holds the same strokes as drawing segments, and no
     * code here removes entries from either.
     */
    private final List<List<PointF>> mStrokes = new ArrayList<>();
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is non-null only between a down event and its up or cancel. Move or up events that
     * arrive without it are ignored.
     */
    private List<PointF> mCurrentStroke;
    private ChangeListener mChangeListener;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnChangeListener(ChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * @return the strokes drawn so far, or null if nothing has been drawn.
     */
    public JSONObject toJson() {
        // Returning null instead of an empty stroke list lets callers test for "not signed"
        // directly.
        if (mStrokes.isEmpty()) {
            return null;
        }
        try {
            JSONArray strokes = new JSONArray();
            for (List<PointF> stroke : mStrokes) {
                JSONArray points = new JSONArray();
                for (PointF point : stroke) {
                    // Coordinates are rounded to whole pixels; for example, the point (12.6, 40.4)
                    // becomes [13, 40].
                    points.put(new JSONArray().put(Math.round(point.x)).put(Math.round(point.y)));
                }
                strokes.put(points);
            }
            JSONObject json = new JSONObject();
            // The size is read at export time, so it describes the space the coordinates were
            // drawn in.
            json.put("width", getWidth());
            json.put("height", getHeight());
            json.put("strokes", strokes);
            return json;
        } catch (JSONException e) {
            // The checked JSONException is rethrown as an unchecked exception, so callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false while disabled leaves the event unconsumed, so nothing is drawn.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the gesture while the user
                    // signs.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mCurrentStroke = new ArrayList<>();
                mStrokes.add(mCurrentStroke);
                mPath.moveTo(x, y);
                // A tap leaves a dot
                mPath.lineTo(x + 0.1f, y);
                mCurrentStroke.add(new PointF(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentStroke == null) {
                    return false;
                }
                // A single move event can batch several samples. Replaying them in order keeps
                // fast strokes smooth instead of jagged.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCurrentStroke == null) {
                    return false;
                }
                // The lift position is added too; addPoint skips it if it equals the last point.
                addPoint(x, y);
                mCurrentStroke = null;
                if (mChangeListener != null) {
                    mChangeListener.onSignatureChanged();
                }
                break;
            default:
                return false;
        }
        // Any event handled above changes the path, so the view is redrawn.
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        // A stroke always has at least the point added on the down event, so the last point
        // exists. Repeated identical positions are dropped.
        PointF last = mCurrentStroke.get(mCurrentStroke.size() - 1);
        if (last.x != x || last.y != y) {
            mPath.lineTo(x, y);
            mCurrentStroke.add(new PointF(x, y));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }
}
