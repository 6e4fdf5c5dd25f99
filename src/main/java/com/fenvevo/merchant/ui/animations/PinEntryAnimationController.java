/*
 * Loops a four-digit PIN entry on the reader image until stopped. startAnimation builds four
 * tinted circles evenly spaced between the left and right star positions, all hidden. Each circle
 * pops in half a second after the one before, and all of them fade out together. The shared
 * mAnimatorSet restarts itself from its end listener, so stopAnimation must drop that listener
 * before cancelling.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the PIN: one mark per digit appears on the reader's display, as when a PIN is typed.
 */
public class PinEntryAnimationController extends CheckoutAnimationController {
	private static final int PIN_DIGITS = 4;
	private static final float STAR_SIZE = 0.04f;
	private static final int DIGIT_STEP_MS = 500;

	private final AnimatorSet mAnimatorSet = new AnimatorSet();

	public PinEntryAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
		super(context, viewGroup, baseImageView);
	}

	@Override
	public void startAnimation(List<String> options) {
		animate();
	}

	@Override
	public void stopAnimation() {
		mAnimatorSet.removeAllListeners();
		mAnimatorSet.cancel();
	}

	private void animate() {
		List<Animator> animators = new ArrayList<>();
		// Dividing by PIN_DIGITS - 1 puts the first mark on the left position and the last on the
		// right, e.g. left 0.30 and right 0.60 give a step of 0.10 and marks at 0.30, 0.40, 0.50
		// and 0.60.
		float step = (mPinEntryRightStarPositionX - mPinEntryLeftStarPositionX) / (PIN_DIGITS - 1);
		for (int i = 0; i < PIN_DIGITS; i++) {
			ImageView star = addImageView(R.drawable.generic_circle, 1f);
			star.setImageDrawable(DrawableUtils.getColoredDrawable(mContext, R.drawable.generic_circle, R.attr.colorPrimary));
			// The circle has no size of its own: the marks are sized by the reader's width
			star.getLayoutParams().width = ViewUtils.getPercentOfWidth(mViewGroup, STAR_SIZE);
			star.getLayoutParams().height = ViewUtils.getPercentOfWidth(mViewGroup, STAR_SIZE);
			// Moves the mark to the top of its parent's drawing order so it shows above views
			// added before it.
			star.bringToFront();
			star.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, mPinEntryLeftStarPositionX + i * step));
			star.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, mPinEntryStarPositionY));
			star.setAlpha(0f);

			// A 1 ms fade makes the mark appear at once, like a typed digit.
			ObjectAnimator typed = ObjectAnimator.ofFloat(star, View.ALPHA, 0f, 1f).setDuration(1);
			// Mark i shows at (i + 1) * 500 ms: 500, 1000, 1500 and 2000 ms.
			typed.setStartDelay((i + 1) * DIGIT_STEP_MS);
			animators.add(typed);
			ObjectAnimator cleared = ObjectAnimator.ofFloat(star, View.ALPHA, 1f, 0f).setDuration(300);
			// Every mark starts fading at (4 + 2) * 500 = 3000 ms, so the full PIN stays visible
			// for a second; the set ends at 3300 ms.
			cleared.setStartDelay((PIN_DIGITS + 2) * DIGIT_STEP_MS);
			animators.add(cleared);
		}

		mAnimatorSet.playTogether(animators);
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Restarting on end repeats the cycle without pause until stopAnimation removes
				// this listener.
				mAnimatorSet.start();
			}
		});
		mAnimatorSet.start();
	}
}
