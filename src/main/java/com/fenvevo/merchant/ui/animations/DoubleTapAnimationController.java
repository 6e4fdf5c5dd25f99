/*
 * Loops a phone animation. Under a white overlay the phone appears flat while the base view is
 * hidden, and then the overlay clears. Under a second white-out the phone is enlarged and tilted
 * and the base view returns, followed by a pulse. All steps sit in one AnimatorSet ordered by
 * start delays, restarted 500 ms after each end until stopAnimation removes its listener and
 * cancels it.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class DoubleTapAnimationController extends CheckoutAnimationController {
	private final AnimatorSet mAnimatorSet = new AnimatorSet();

	public DoubleTapAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
		super(context, viewGroup, baseImageView);
	}

	@Override
	public void startAnimation(List<String> options) {
		animate();
	}

	@Override
	public void stopAnimation() {
		// The listener is removed first because cancel also reports an end, which would restart
		// the loop.
		mAnimatorSet.removeAllListeners();
		mAnimatorSet.cancel();
	}

	private void animate() {
		final ImageView phone = addImageView(FeatureUtils.isFeatureEnabled(
			"sumup_feature_sumup_2_0"
		) ? R.drawable.sumup_phone_double_tap : R.drawable.vector_phone_legacy, 0.9f);
		phone.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.05f));
		// The feature flag picks both the drawable above and the vertical offset: up by 20% of the
		// height or down by 5%.
		if (FeatureUtils.isFeatureEnabled(
			"sumup_feature_sumup_2_0"
		)) {
			phone.setTranslationY(-ViewUtils.getPercentOfHeight(mViewGroup, 0.2f));
		} else {
			phone.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.05f));
		}
		phone.setAlpha(0f);

		ArrayList<Animator> animators = new ArrayList<>();

		addFadeToWhiteView();
		addFadeToWhiteAnim(animators, 0);
		// The 1 ms steps at 1000 ms happen behind the overlay, which has been opaque since 600 ms.
		ObjectAnimator fadeInPhone = CheckoutAnimUtils.fadeIn(phone).setDuration(1);
		fadeInPhone.setStartDelay(1000);
		animators.add(fadeInPhone);

		// Tap screen animation
		AnimatorSet tapScreen = new AnimatorSet();
		// Single-value animators start from the current view state, so on later loops this resets
		// the scale 1.2 and rotation -30 left from the previous pass.
		tapScreen.playTogether(
			ObjectAnimator.ofFloat(phone, View.SCALE_X, 1.0f),
			ObjectAnimator.ofFloat(phone, View.SCALE_Y, 1.0f),
			ObjectAnimator.ofFloat(phone, View.ROTATION, 0f)
		);
		tapScreen.setDuration(1).setStartDelay(1000);
		animators.add(tapScreen);
		ObjectAnimator fadeOutBase = CheckoutAnimUtils.fadeOut(mBaseImageView).setDuration(1);
		fadeOutBase.setStartDelay(1000);
		animators.add(fadeOutBase);

		addFadeFromWhiteAnim(animators, 1500);

		// Tilt phone
		addFadeToWhiteAnim(animators, 3000);
		AnimatorSet tiltPhone = new AnimatorSet();
		tiltPhone.playTogether(
			ObjectAnimator.ofFloat(phone, View.SCALE_X, 1.2f),
			ObjectAnimator.ofFloat(phone, View.SCALE_Y, 1.2f),
			ObjectAnimator.ofFloat(phone, View.ROTATION, -30f)
		);
		tiltPhone.setDuration(1).setStartDelay(4000);
		animators.add(tiltPhone);
		ObjectAnimator fadeInBase = CheckoutAnimUtils.fadeIn(mBaseImageView).setDuration(1);
		fadeInBase.setStartDelay(4000);
		animators.add(fadeInBase);

		addFadeFromWhiteAnim(animators, 4000);


		// Pulse phone animation
		AnimatorSet pulsePhone = new AnimatorSet();
		// Its settings below still apply, because mAnimatorSet is assembled only after them. The
		// pulse runs from 5000 to 5400 ms, shrinking from 1.2 back to 1.0, so one pass ends at
		// 5400 ms.
		animators.add(pulsePhone);
		pulsePhone.setDuration(400).setStartDelay(5000);
		pulsePhone.setInterpolator(new AccelerateDecelerateInterpolator());
		pulsePhone.playTogether(
			ObjectAnimator.ofFloat(phone, View.SCALE_X, 1.2f, 1.0f),
			ObjectAnimator.ofFloat(phone, View.SCALE_Y, 1.2f, 1.0f)
		);

		mAnimatorSet.playTogether(animators);
		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Setting the start delay here makes each later loop begin 500 ms after the
				// previous one ends, while the first start below has no delay.
				mAnimatorSet.setStartDelay(500);
				mAnimatorSet.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		mAnimatorSet.start();
	}

}
