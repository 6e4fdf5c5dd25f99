/*
 * Infers whether the keyboard is showing by comparing the window root height with the observed
 * view's height on every global layout pass, and reports shown or hidden to one listener. Focus
 * gained on any registered field also reports shown at once. onDestroy removes the layout
 * observer.
 */
package com.fenvevo.merchant.helpers;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.fenvevo.merchant.util.ViewUtils;

/**
 * This helper observes a view to notify registered keyboard listeners when a keyboard is shown over
 * the view.
 */
public class KeyboardHelper {
    private final View mRootView;
    private final ViewTreeObserver.OnGlobalLayoutListener mKeyBoardObserver;

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    public KeyboardHelper(final View rootView, final KeyboardListener listener, final EditText... fields) {
        mRootView = rootView;

        /* Watch layout for keyboard showing */
        mKeyBoardObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Worked case: a window root of 1920 px and a view of 1100 px give 820 px. If 200
                // dp is 600 px on the screen, this reports shown.
                int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
                int convertDpToPx = ViewUtils.convertDpToPx(mRootView.getContext(), 200);

                if (heightDiff > convertDpToPx) {
                    listener.onKeyboardShown();
                } else {
                    // This fires on every layout pass below the threshold, not just on a change of
                    // state.
                    listener.onKeyboardHidden();
                }
            }
        };

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyBoardObserver);

        /* Notify listener when registered fields gain focus */
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Losing focus reports nothing; hidden comes only from the layout observer.
                if (hasFocus) {
                    listener.onKeyboardShown();
                }
            }
        };

        for (final EditText field : fields) {
            // Replaces any focus listener already set on the field.
            field.setOnFocusChangeListener(focusChangeListener);
        }
    }

    /**
     * Must be called from onDestroy
     */
    public void onDestroy() {
        if (mKeyBoardObserver != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyBoardObserver);
        }
    }
}
