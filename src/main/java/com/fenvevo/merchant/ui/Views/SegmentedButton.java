package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of segments of equal width of which one is selected at a time, like a radio group.
 * Each segment is a view added with the id of the value it stands for, kept as its tag.
 */
public class SegmentedButton extends LinearLayout {

    private final OnClickListener mSegmentClickListener = new OnClickListener() {
        @Override
        public void onClick(View segment) {
            selectSegment(segment);
        }
    };

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addSegment(Integer id, View segment, boolean enabled) {
        // A width of 0 with weight 1 gives every segment an equal share of the row.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        segment.setTag(id);
        segment.setEnabled(enabled);
        segment.setOnClickListener(mSegmentClickListener);
        addView(segment, params);
        // The first segment added is selected, even when disabled, so one segment is selected as
        // soon as any exists.
        if (getChildCount() == 1) {
            selectSegment(segment);
        }
    }

    private void selectSegment(View selected) {
        for (int i = 0; i < getChildCount(); i++) {
            View segment = getChildAt(i);
            segment.setSelected(segment == selected);
        }
    }
}
