/*
 * Base class for the checkout animation controllers. It holds the container, the base image that
 * survives cleanup, and layout constants, and it adds image views and a white overlay with fade
 * animators. The constructor picks one of two sets of constants from the isThreeG user preference.
 * These values are fractions passed to the percent-of-width and percent-of-height helpers, not
 * pixels. Subclasses must call addFadeToWhiteView before either fade helper, because both animate
 * the view it stores.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckoutAnimationController {
	protected final Context mContext;
	protected ViewGroup mViewGroup;
	protected final View mBaseImageView;

	/**
	 * Scale passed to addImageView for card images.
	 */
	protected float mCardSize;
	protected float mTapCardPositionY;
	protected float mSwipeCardPositionY;

	protected int mDipCardRotation;
	protected float mDipCardPositionX;
	protected float mDipCardPositionY;
	protected float mDipCardTranslationY;

	protected float mCardCollisionCardOnePositionX;
	protected float mCardCollisionCardOnePositionY;
	protected float mCardCollisionCardTwoPositionX;
	protected float mCardCollisionCardTwoPositionY;

	protected float mLedBasePositionX;
	protected float mLedDistance;
	protected float mLedPositionY;

	protected float mPinEntryLeftStarPositionX;
	protected float mPinEntryRightStarPositionX;
	protected float mPinEntryStarPositionY;

	private View mFadeToWhiteView;

	public CheckoutAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
		mContext = context;
		mViewGroup = viewGroup;
		mBaseImageView = baseImageView;

		// The preference is read once at construction, so a controller keeps its layout even if
		// the preference changes later. Both branches assign every layout field, so none is left
		// at zero.
		if (CoreState.Instance().getUserPreferences().isThreeG()) {
			mCardSize = 0.4f;
			mLedBasePositionX = 0.35f;
			mLedDistance = 0.095f;
			mLedPositionY = 0.135f;

			mTapCardPositionY = 0.2f;
			mSwipeCardPositionY = 0.0f;

			mDipCardRotation = 90;
			mDipCardPositionX = 0.3f;
			mDipCardPositionY = 3.2f;
			mDipCardTranslationY = 0.8f;

			mCardCollisionCardOnePositionX = 0.3f;
			mCardCollisionCardOnePositionY = 0.17f;
			mCardCollisionCardTwoPositionX = 0.31f;
			mCardCollisionCardTwoPositionY = 0.09f;

			mPinEntryLeftStarPositionX = 0.36f;
			mPinEntryRightStarPositionX = 0.56f;
			mPinEntryStarPositionY = 0.24f;
		} else {
			mCardSize = 0.55f;
			mTapCardPositionY = 0.28f;
			mSwipeCardPositionY = 0.13f;

			mDipCardRotation = 270;
			mDipCardPositionX = 0.225f;
			mDipCardPositionY = -0.5f;
			mDipCardTranslationY = 0.12f;

			mCardCollisionCardOnePositionX = 0.23f;
			mCardCollisionCardOnePositionY = 0.35f;
			mCardCollisionCardTwoPositionX = 0.25f;
			mCardCollisionCardTwoPositionY = 0.24f;

			mLedBasePositionX = 0.344f;
			mLedDistance = 0.095f;
			mLedPositionY = 0.82f;

			mPinEntryLeftStarPositionX = 0.34f;
			mPinEntryRightStarPositionX = 0.58f;
			mPinEntryStarPositionY = 0.415f;
		}
	}

	public abstract void startAnimation(List<String> options);

	public abstract void stopAnimation();

	/**
	 * Keeps only children whose id equals the base image's id, and drops everything else a
	 * controller added.
	 */
	protected void removeViews() {
		// Iterate backwards so removals do not shift unvisited children
		for (int i = mViewGroup.getChildCount() - 1; i >= 0; i--) {
			if (mViewGroup.getChildAt(i).getId() != mBaseImageView.getId()) {
				mViewGroup.removeViewAt(i);
			}
		}
	}

	protected ImageView addImageView(int imageRes, float scale) {
		ImageView imageView = new AppCompatImageView(mContext);
		// The new view is appended as the last child, so it draws above earlier children until
		// another view is brought to front.
		mViewGroup.addView(imageView);
		imageView.setImageResource(imageRes);
		ViewUtils.resizeImageView(imageView, scale);
		return imageView;
	}

	protected void addFadeToWhiteView() {
		// Only one overlay reference is kept. Calling this again replaces it, and animators
		// created earlier still target the old view.
		mFadeToWhiteView = new View(mContext);
		mViewGroup.addView(mFadeToWhiteView);
		mFadeToWhiteView.bringToFront();
		DrawableUtils.setColoredDrawableBackground(mFadeToWhiteView, R.drawable.generic_rectangle, R.attr.sumupWindowBackgroundColor);
		// The overlay spans the full width and one and a half times the container height. Starting
		// at alpha 0, it stays invisible until a fade-to-white animator runs.
		mFadeToWhiteView.getLayoutParams().width = ViewUtils.getPercentOfWidth(mViewGroup, 1f);
		mFadeToWhiteView.getLayoutParams().height = ViewUtils.getPercentOfHeight(mViewGroup, 1.5f);
		mFadeToWhiteView.setAlpha(0f);
	}

	protected void addFadeToWhiteAnim(List<Animator> list, int delay) {
		// Explicit from and to values make every loop restart from transparent, whatever the
		// overlay's current alpha. The fade lasts 600 ms and starts fast.
		ObjectAnimator fadeToWhite = ObjectAnimator.ofFloat(mFadeToWhiteView, View.ALPHA, 0f, 1f);
		fadeToWhite.setStartDelay(delay);
		fadeToWhite.setDuration(600);
		fadeToWhite.setInterpolator(new DecelerateInterpolator());
		list.add(fadeToWhite);
	}

	protected void addFadeFromWhiteAnim(ArrayList<Animator> list, int delay) {
		// Mirror of the fade to white: it goes from opaque to transparent over 800 ms and starts
		// slowly.
		ObjectAnimator fadeFromWhite = ObjectAnimator.ofFloat(mFadeToWhiteView, View.ALPHA, 1f, 0f);
		fadeFromWhite.setInterpolator(new AccelerateInterpolator());
		fadeFromWhite.setStartDelay(delay);
		fadeFromWhite.setDuration(800);
		list.add(fadeFromWhite);
	}
}
