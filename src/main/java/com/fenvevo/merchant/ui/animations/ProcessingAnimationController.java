/*
 * Loops a processing indicator of four tinted circles on the reader image until stopped. The
 * circles light one by one from left to right, then all go dark together. After a pause the shared
 * mAnimatorSet restarts from its end listener. stopAnimation removes that listener before
 * cancelling so the cancel does not start a new cycle.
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
 * Lights the reader's four status LEDs one after the other, as the reader does while it works.
 */
public class ProcessingAnimationController extends CheckoutAnimationController {
	private static final int LED_COUNT = 4;
	private static final float LED_SIZE = 0.04f;
	private static final int LED_STEP_MS = 250;

	private final AnimatorSet mAnimatorSet = new AnimatorSet();

	public ProcessingAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
		super(context, viewGroup, baseImageView);
	}

	@Override
	public void startAnimation(List<String> options) {
		animate();
	}

	@Override
	public void stopAnimation() {
		// Cancelling also reports the end to listeners, so without this removal the set would
		// restart itself.
		mAnimatorSet.removeAllListeners();
		mAnimatorSet.cancel();
	}

	private void animate() {
		List<Animator> animators = new ArrayList<>();
		for (int i = 0; i < LED_COUNT; i++) {
			ImageView led = addImageView(R.drawable.generic_circle, 1f);
			led.setImageDrawable(DrawableUtils.getColoredDrawable(mContext, R.drawable.generic_circle, R.attr.sumupColorSuccess));
			// The circle has no size of its own: the LEDs are sized by the reader's width
			led.getLayoutParams().width = ViewUtils.getPercentOfWidth(mViewGroup, LED_SIZE);
			led.getLayoutParams().height = ViewUtils.getPercentOfWidth(mViewGroup, LED_SIZE);
			led.bringToFront();
			// The LEDs sit mLedDistance apart from mLedBasePositionX, as fractions of the view
			// group's width.
			led.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, mLedBasePositionX + i * mLedDistance));
			led.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, mLedPositionY));
			led.setAlpha(0f);

			ObjectAnimator on = ObjectAnimator.ofFloat(led, View.ALPHA, 0f, 1f).setDuration(100);
			// LED i lights at i * 250 ms: 0, 250, 500 and 750 ms, each over 100 ms.
			on.setStartDelay(i * LED_STEP_MS);
			animators.add(on);
			ObjectAnimator off = ObjectAnimator.ofFloat(led, View.ALPHA, 1f, 0f).setDuration(100);
			// All LEDs switch off together at 4 * 250 + 400 = 1400 ms, so the set ends at 1500 ms.
			off.setStartDelay(LED_COUNT * LED_STEP_MS + 400);
			animators.add(off);
		}

		mAnimatorSet.playTogether(animators);
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the repeats get this 300 ms pause; the first run starts at once because the
				// delay is set here.
				mAnimatorSet.setStartDelay(300);
				mAnimatorSet.start();
			}
		});
		mAnimatorSet.start();
	}
}
