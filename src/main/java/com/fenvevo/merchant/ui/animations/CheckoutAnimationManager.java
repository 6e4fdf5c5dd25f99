/*
 * Selects and runs one checkout animation at a time and tears it down. animate maps the type
 * string of a server-driven Animation to a controller subclass and starts it. stopAnimation stops
 * that controller, fades the base reader view back to full opacity and fades out every other
 * child, then notifies every caller that asked to stop. The controller field doubles as the busy
 * flag: animate sets it and only notifyStopListeners clears it, so a new animate must wait until a
 * stop completes.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.serverdriven.model.Animation;
import com.fenvevo.merchant.util.CheckoutAnimUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckoutAnimationManager {
	public static final String TYPE_PROCESSING = "processing";
	public static final String TYPE_CARD_INSERTION = "card_insertion";
	public static final String TYPE_DOUBLE_TAP = "double_tap";
	public static final String TYPE_PIN_ENTRY = "pin_entry";
	public static final String TYPE_CARD_COLLISION = "card_collision";

	public static final String OPTION_TAP = "tap";
	public static final String OPTION_SWIPE = "swipe";
	public static final String OPTION_DIP = "dip";


	private final ViewGroup mViewGroup;
	private final View mBaseReaderView;
	private final Context mContext;
	private CheckoutAnimationController mCheckoutAnimationController;
	/**
	 * Collects the listeners from every stopAnimation call made while a stop is running.
	 */
	private List<AnimationStopListener> mStopListeners = new ArrayList<>();
	/**
	 * True from the start of a stop until it completes. Repeat stop requests in that window only
	 * register their listener.
	 */
	public boolean mIsStopping;

	public CheckoutAnimationManager(Context context, ViewGroup viewGroup, View baseImage) {
		mViewGroup = viewGroup;
		mBaseReaderView = baseImage;
		mContext = context;
	}

	public boolean animate(Animation animation) {
		// A new animation is refused until the previous controller is cleared, which happens only
		// when a stop completes.
		if (mCheckoutAnimationController != null) {
			throw new IllegalStateException("Can not start animation, animation already in progress");
		}

		switch (animation.getType()) {
			case TYPE_CARD_INSERTION:
				mCheckoutAnimationController = new InsertCardAnimationController(mContext, mViewGroup, mBaseReaderView);
				mCheckoutAnimationController.startAnimation(animation.getOptions());
				return true;

			case TYPE_PROCESSING:
				mCheckoutAnimationController = new ProcessingAnimationController(mContext, mViewGroup, mBaseReaderView);
				mCheckoutAnimationController.startAnimation(animation.getOptions());
				return true;

			case TYPE_PIN_ENTRY:
				mCheckoutAnimationController = new PinEntryAnimationController(mContext, mViewGroup, mBaseReaderView);
				mCheckoutAnimationController.startAnimation(animation.getOptions());
				return true;

			case TYPE_DOUBLE_TAP:
				mCheckoutAnimationController = new DoubleTapAnimationController(mContext, mViewGroup, mBaseReaderView);
				mCheckoutAnimationController.startAnimation(animation.getOptions());
				return true;

			case TYPE_CARD_COLLISION:
				mCheckoutAnimationController = new CardCollisionAnimationController(mContext, mViewGroup, mBaseReaderView);
				mCheckoutAnimationController.startAnimation(animation.getOptions());
				return true;

			// Unknown types leave no controller, so isShowingAnimation stays false.
			default:
				Log.e("Unknown animation " + animation.getType());
				return false;
		}
	}

	public synchronized void stopAnimation(AnimationStopListener stopListener) {
		if (stopListener != null) {
			mStopListeners.add(stopListener);
		}

		// The listener is added before this check, so a second caller is still notified when the
		// running stop finishes.
		if (mIsStopping) return;
		mIsStopping = true;

		if (mCheckoutAnimationController != null) {
			mCheckoutAnimationController.stopAnimation();
		}

		final List<Animator> animators = new ArrayList<>();

		// The base view is matched by id. Every other child fades to 0 from its current alpha over
		// the default 300 ms ObjectAnimator duration and is passed to addRemoveViewListener with
		// its fade.
		for (int i = 0; i < mViewGroup.getChildCount(); i++) {
			final View childView = mViewGroup.getChildAt(i);

			if (childView.getId() == mBaseReaderView.getId()) {
				if (childView.getAlpha() != 1.0f) {
					ObjectAnimator fadeIn = ObjectAnimator.ofFloat(childView, View.ALPHA, childView.getAlpha(), 1.0f);
					fadeIn.setInterpolator(new DecelerateInterpolator());
					animators.add(fadeIn);
				}
			} else {
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(childView, View.ALPHA, childView.getAlpha(), 0.0f);
				fadeOut.setInterpolator(new DecelerateInterpolator());
				animators.add(fadeOut);
				CheckoutAnimUtils.addRemoveViewListener(childView, fadeOut);
			}
		}

		// With nothing to fade, for example when only a fully opaque base view is present, the
		// stop completes at once.
		if (animators.size() == 0) {
			notifyStopListeners();
			return;
		}

		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);
		animatorSet.start();

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				notifyStopListeners();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	/**
	 * Completes a stop by clearing the controller and the stopping flag so animate can run again,
	 * then calls listeners newest first. Only the last registered listener gets superseded false:
	 * with listeners A then B, B receives false and A receives true. The list is cleared
	 * afterwards.
	 */
	public void notifyStopListeners() {
		mCheckoutAnimationController = null;
		mIsStopping = false;
		mBaseReaderView.bringToFront();
		for (int i = mStopListeners.size() - 1; i >= 0; i--) {
			if (i == mStopListeners.size() - 1) {
				mStopListeners.get(i).onStopComplete(false);
			} else {
				mStopListeners.get(i).onStopComplete(true);
			}
		}
		mStopListeners.clear();
	}

	/**
	 * Stays true during the stop fade, until notifyStopListeners runs.
	 */
	public boolean isShowingAnimation() {
		return mCheckoutAnimationController != null;
	}

	public interface AnimationStopListener {
		void onStopComplete(boolean superseded);
	}
}
