/*
 * Loops an animation of a card being presented to the reader, once for each insertion option in
 * the order given. Each known option gets its own card image and a sequence of fade-in, move-in,
 * rest, move-out and fade-out. All these sequences play one after another in a single AnimatorSet,
 * which restarts itself 500 ms after it ends. Unknown options are logged and skipped, and a null
 * or empty list falls back to dipping.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a card being presented to the reader in each of the ways the server allows (tap, swipe,
 * dip), one after the other, over and over.
 */
public class InsertCardAnimationController extends CheckoutAnimationController {
	/**
	 * The set lives as long as the controller. stopAnimation removes its listeners before
	 * cancelling, because cancel also reports the end of the set, which would otherwise restart
	 * the loop.
	 */
	private final AnimatorSet mAnimatorSet = new AnimatorSet();

	public InsertCardAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
		super(context, viewGroup, baseImageView);
	}

	@Override
	public void startAnimation(List<String> options) {
		animate(options == null || options.isEmpty()
				? Collections.singletonList(CheckoutAnimationManager.OPTION_DIP) : options);
	}

	@Override
	public void stopAnimation() {
		mAnimatorSet.removeAllListeners();
		mAnimatorSet.cancel();
	}

	private void animate(List<String> options) {
		List<Animator> sequence = new ArrayList<>();
		// Every known option adds a new card view to the group, so a repeated option gets a card
		// of its own.
		for (String option : options) {
			switch (option) {
				case CheckoutAnimationManager.OPTION_TAP:
					sequence.add(tapCard(addCard()));
					break;
				case CheckoutAnimationManager.OPTION_SWIPE:
					sequence.add(swipeCard(addCard()));
					break;
				case CheckoutAnimationManager.OPTION_DIP:
					sequence.add(dipCard(addCard()));
					break;
				default:
					Log.w("Unknown card insertion option " + option);
			}
		}
		// If every option was unknown, nothing is started and no listener is added.
		if (sequence.isEmpty()) {
			return;
		}

		mAnimatorSet.playSequentially(sequence);
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The delay is set on the first restart and stays for all later runs; only the
				// first run starts at once.
				mAnimatorSet.setStartDelay(500);
				mAnimatorSet.start();
			}
		});
		mAnimatorSet.start();
	}

	private ImageView addCard() {
		ImageView card = addImageView(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
				? R.drawable.sumup_card_red : R.drawable.vector_card_nfc_red_legacy, mCardSize);
		// The card is drawn above the others and stays invisible until its fade-in. (1 -
		// mCardSize) / 2 is the margin that centres a card of that width fraction; for example,
		// mCardSize 0.4 gives 0.3.
		card.bringToFront();
		card.setAlpha(0f);
		card.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, (1f - mCardSize) / 2));
		return card;
	}

	// The card comes down onto the reader, rests there and goes
	private Animator tapCard(ImageView card) {
		float restY = ViewUtils.getPercentOfHeight(mViewGroup, mTapCardPositionY);
		// The tap starts 0.3 of the group's height above the resting point and returns there
		// afterwards.
		float startY = restY - ViewUtils.getPercentOfHeight(mViewGroup, 0.3f);
		return present(card, ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, startY, restY),
				ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, restY, startY));
	}

	// The card goes through the reader's slot from left to right
	private Animator swipeCard(ImageView card) {
		card.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, mSwipeCardPositionY));
		// The swipe starts one card width left of the origin and ends at the full width, so the
		// card comes in and leaves off-screen. It stops at the centre in between.
		float startX = -ViewUtils.getPercentOfWidth(mViewGroup, mCardSize);
		float endX = ViewUtils.getPercentOfWidth(mViewGroup, 1f);
		float middleX = ViewUtils.getPercentOfWidth(mViewGroup, (1f - mCardSize) / 2);
		return present(card, ObjectAnimator.ofFloat(card, View.TRANSLATION_X, startX, middleX),
				ObjectAnimator.ofFloat(card, View.TRANSLATION_X, middleX, endX));
	}

	// The card, turned chip first, goes into the reader, stays and comes out again
	private Animator dipCard(ImageView card) {
		// The rotation and X position are fixed before the animation; only Y moves, down into the
		// reader and back up.
		card.setRotation(mDipCardRotation);
		card.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, mDipCardPositionX));
		float startY = ViewUtils.getPercentOfHeight(mViewGroup, mDipCardPositionY);
		float insertedY = startY + ViewUtils.getPercentOfHeight(mViewGroup, mDipCardTranslationY);
		return present(card, ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, startY, insertedY),
				ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, insertedY, startY));
	}

	private Animator present(ImageView card, ObjectAnimator moveIn, ObjectAnimator moveOut) {
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(card, View.ALPHA, 0f, 1f).setDuration(200);
		moveIn.setDuration(700);
		moveIn.setInterpolator(new AccelerateDecelerateInterpolator());
		moveOut.setDuration(500);
		// In the sequence, this delay acts as the 800 ms rest between arriving and leaving. Each
		// card therefore takes 200 + 700 + 800 + 500 + 200 = 2400 ms.
		moveOut.setStartDelay(800);
		moveOut.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(card, View.ALPHA, 1f, 0f).setDuration(200);

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(fadeIn, moveIn, moveOut, fadeOut);
		return set;
	}
}
