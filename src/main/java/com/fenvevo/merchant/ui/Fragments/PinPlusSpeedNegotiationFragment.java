/*
 * Progress screen for the speed negotiation of the audio cable link. newInstance stores the
 * expected duration in minutes, and getStatusText formats it into the message. While the screen is
 * resumed, the activity window keeps the display on; the flag is cleared on pause, so the display
 * does not sleep during the minutes the negotiation takes. The icon is the cable picture, with a
 * primary-colored circle when the feature flag is on.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

/**
 * Shown while the speed of the audio cable link is negotiated with the card reader, which takes some minutes.
 * Leaving it (close or back) asks the activity to cancel the negotiation.
 */
public class PinPlusSpeedNegotiationFragment extends PinPlusSetupStatusFragment {

    /**
     * Bundle key holding the expected duration in minutes.
     */
    private static final String EXTRA_MINUTES = "minutes";

    public static PinPlusSpeedNegotiationFragment newInstance(int minutes) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MINUTES, minutes);

        PinPlusSpeedNegotiationFragment fragment = new PinPlusSpeedNegotiationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag sits on the activity window, which outlives this fragment, so it is set only
        // while this screen is in front.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this, the activity would keep the display on after the screen is left.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected Drawable getStatusImageIcon() {
        return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_mode_cable);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // Primary color rather than success, warning or error marks work in progress.
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        // For example, newInstance(3) puts 3 into the speed negotiation string; a missing key
        // gives 0.
        return getString(R.string.sumup_pp_setup_speed_negotiation, getArguments().getInt(EXTRA_MINUTES));
    }
}
