/*
 * Flips a ViewAnimator from its shown child to the next one like a card. The shown view turns
 * edge-on over 250 ms with acceleration. Then the animator switches to the next child, which turns
 * in from the opposite edge over 250 ms with deceleration.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewAnimator;

public class AnimationFactory {

    private static final int FLIP_HALF_DURATION_MS = 250;

    /**
     * Which way the views turn: LEFT_RIGHT turns the left edge towards the viewer.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Turns the shown child of the animator around its vertical axis like a card and shows the
     * next child on the other side.
     */
    public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection direction) {
        // With fewer than two children there is no other side to show.
        if (viewAnimator.getChildCount() < 2) {
            return;
        }
        final View fromView = viewAnimator.getCurrentView();
        // The index wraps around, so with two children a flip from child 1 goes back to child 0.
        final int nextIndex = (viewAnimator.getDisplayedChild() + 1) % viewAnimator.getChildCount();
        final View toView = viewAnimator.getChildAt(nextIndex);
        // Sign of the rotation angle: LEFT_RIGHT turns by +90 degrees, RIGHT_LEFT by -90 degrees.
        final float angle = direction == FlipDirection.LEFT_RIGHT ? 90f : -90f;

        ObjectAnimator flipOut = ObjectAnimator.ofFloat(fromView, View.ROTATION_Y, 0f, angle);
        flipOut.setDuration(FLIP_HALF_DURATION_MS);
        flipOut.setInterpolator(new AccelerateInterpolator());
        flipOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The rotation is reset, so the old view is upright the next time it is shown.
                fromView.setRotationY(0f);
                viewAnimator.setDisplayedChild(nextIndex);
                // Starting at -angle puts the new view edge-on from the opposite side, so the
                // whole turn reads as one continuous 180-degree flip.
                ObjectAnimator flipIn = ObjectAnimator.ofFloat(toView, View.ROTATION_Y, -angle, 0f);
                flipIn.setDuration(FLIP_HALF_DURATION_MS);
                flipIn.setInterpolator(new DecelerateInterpolator());
                flipIn.start();
            }
        });
        flipOut.start();
    }
}
