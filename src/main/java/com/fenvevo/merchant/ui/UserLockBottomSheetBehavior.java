/*
 * A bottom sheet behavior that ignores user gestures. Every touch and nested-scroll callback
 * either returns false or does nothing, so the sheet cannot be dragged or flung by hand. Its state
 * can still be changed in code through the inherited BottomSheetBehavior methods.
 */
package com.fenvevo.merchant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public UserLockBottomSheetBehavior() {
        super();
    }

    /**
     * CoordinatorLayout needs this constructor to create the behavior from a layout attribute.
     */
    public UserLockBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false means the behavior never takes over a touch stream from the sheet's
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    /**
     * Leaving consumed untouched hands the whole scroll distance to the nested scrolling child, so
     * the sheet does not move.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                                  int dx, int dy, int[] consumed) {

    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target,
                                    float velocityX, float velocityY) {
        return false;
    }

    /**
     * Refusing here means CoordinatorLayout does not send this behavior the later nested-scroll
     * calls for the gesture.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                       View directTargetChild, View target,
                                       int nestedScrollAxes) {
        return false;
    }


    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {

    }
}
