/*
 * Loops a two-card animation. Both cards are hidden under a white overlay and snapped into a
 * stacked pose, then shown as the overlay fades away, then flung off the top of the container one
 * after the other. Every step is a child of one AnimatorSet played together, so the order comes
 * only from start delays. The set restarts itself when it ends until stopAnimation runs. Positions
 * are fractions of the container size, using values the base constructor sets.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CardCollisionAnimationController extends CheckoutAnimationController {
	/**
	 * One set is reused for every loop, and stopAnimation cancels this same instance.
	 */
	private final AnimatorSet mAnimatorSet = new AnimatorSet();

	public CardCollisionAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
		super(context, viewGroup, baseImageView);
	}

	@Override
	public void startAnimation(List<String> options) {
		animate();
	}

	@Override
	public void stopAnimation() {
		// Listeners are removed before cancel because AnimatorSet.cancel also reports
		// onAnimationEnd, which would otherwise restart the loop.
		mAnimatorSet.removeAllListeners();
		mAnimatorSet.cancel();
	}

	private void animate() {
		ImageView cardOne = addImageView(FeatureUtils.isFeatureEnabled(
			"sumup_feature_sumup_2_0"
		) ? R.drawable.sumup_card_red : R.drawable.vector_card_nfc_red_legacy, mCardSize);
		// Both cards are added before the white overlay, so the overlay, added and brought to
		// front afterwards, still covers them.
		cardOne.bringToFront();
		cardOne.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.23f));
		cardOne.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.35f));
		// Cards start invisible and only appear at 1000 ms, after the overlay has become opaque at
		// 600 ms.
		cardOne.setAlpha(0f);
		cardOne.setRotation(-25f);

		ImageView cardTwo = addImageView(FeatureUtils.isFeatureEnabled(
			"sumup_feature_sumup_2_0"
		) ? R.drawable.sumup_card_red : R.drawable.vector_card_nfc_red_legacy, mCardSize);
		cardTwo.bringToFront();
		cardTwo.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.25f));
		cardTwo.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.24f));
		cardTwo.setAlpha(0f);
		cardTwo.setRotation(-25f);

		ArrayList<Animator> animators = new ArrayList<>();

		addFadeToWhiteView();
		addFadeToWhiteAnim(animators, 0);
		// A 1 ms duration makes this an instant switch hidden behind the opaque overlay.
		ObjectAnimator fadeInCardOne = CheckoutAnimUtils.fadeIn(cardOne).setDuration(1);
		fadeInCardOne.setStartDelay(1000);
		animators.add(fadeInCardOne);
		ObjectAnimator fadeInCardTwo = CheckoutAnimUtils.fadeIn(cardTwo).setDuration(1);
		fadeInCardTwo.setStartDelay(1000);
		animators.add(fadeInCardTwo);

		// Move card one
		AnimatorSet moveCardOne = new AnimatorSet();
		// Single-value animators take their start value from the view when the set starts, so on
		// later loops these snap the cards back from their flung positions. Card two moves at 1000
		// ms and card one at 1200 ms, both still under the overlay.
		moveCardOne.playTogether(
			ObjectAnimator.ofFloat(cardOne, View.TRANSLATION_X, ViewUtils.getPercentOfWidth(mViewGroup, mCardCollisionCardOnePositionX)),
			ObjectAnimator.ofFloat(cardOne, View.TRANSLATION_Y, ViewUtils.getPercentOfWidth(mViewGroup, mCardCollisionCardOnePositionY)),
			ObjectAnimator.ofFloat(cardOne, View.ROTATION, -25f)
		);
		moveCardOne.setDuration(1).setStartDelay(1200);
		animators.add(moveCardOne);

		// Move card two
		AnimatorSet moveCardTwo = new AnimatorSet();
		moveCardTwo.playTogether(
			ObjectAnimator.ofFloat(cardTwo, View.TRANSLATION_X, ViewUtils.getPercentOfWidth(mViewGroup, mCardCollisionCardTwoPositionX)),
			ObjectAnimator.ofFloat(cardTwo, View.TRANSLATION_Y, ViewUtils.getPercentOfWidth(mViewGroup, mCardCollisionCardTwoPositionY)),
			ObjectAnimator.ofFloat(cardTwo, View.ROTATION, -25f)
		);
		moveCardTwo.setDuration(1).setStartDelay(1000);
		animators.add(moveCardTwo);

		// The overlay fades out from 1500 to 2300 ms, showing the stacked cards.
		addFadeFromWhiteAnim(animators, 1500);

		// Fling card two
		AnimatorSet flingCardTwo = new AnimatorSet();
		flingCardTwo.playTogether(
			ObjectAnimator.ofFloat(cardTwo, View.TRANSLATION_X, ViewUtils.getPercentOfWidth(mViewGroup, 0.8f)),
			ObjectAnimator.ofFloat(cardTwo, View.TRANSLATION_Y, ViewUtils.getPercentOfWidth(mViewGroup, -1.2f)),
			ObjectAnimator.ofFloat(cardTwo, View.ROTATION, 45f)
		);
		// Card two flies up and right from 2500 to 3500 ms, and card one follows up and left from
		// 3000 to 4000 ms, so one pass ends at 4000 ms.
		flingCardTwo.setDuration(1000).setStartDelay(2500);
		flingCardTwo.setInterpolator(new AccelerateInterpolator());
		animators.add(flingCardTwo);

		AnimatorSet flingCardOne = new AnimatorSet();
		flingCardOne.playTogether(
			ObjectAnimator.ofFloat(cardOne, View.TRANSLATION_X, ViewUtils.getPercentOfWidth(mViewGroup, -0.8f)),
			ObjectAnimator.ofFloat(cardOne, View.TRANSLATION_Y, ViewUtils.getPercentOfWidth(mViewGroup, -1.2f)),
			ObjectAnimator.ofFloat(cardOne, View.ROTATION, -90f)
		);
		flingCardOne.setDuration(1000).setStartDelay(3000);
		flingCardOne.setInterpolator(new AccelerateInterpolator());
		animators.add(flingCardOne);

		mAnimatorSet.playTogether(animators);
		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Restarts at once with no gap, giving an endless loop.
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
