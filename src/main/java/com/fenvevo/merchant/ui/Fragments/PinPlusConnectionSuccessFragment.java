/*
 * Success screen of the card reader setup, supplying the image, text and single button of the
 * shared status screen. The icon follows the current connection mode, and the text fills in the
 * firmware version from the fragment arguments. OK reports the success to the hosting
 * PinPlusSetupActivity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * The card reader is connected; shows its firmware version (argument "firmware_version").
 */
public class PinPlusConnectionSuccessFragment extends PinPlusSetupStatusFragment {

    private static final String EXTRA_FIRMWARE_VERSION = "firmware_version";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No close button here, so the user moves on through OK.
        setShowCloseButton(false);
    }

    @Override
    protected Drawable getStatusImageIcon() {
        // CABLE gets the cable picture; every other connection mode gets the Bluetooth picture.
        return ContextCompat.getDrawable(getContext(), getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // With the feature flag on, a circle tinted with the theme's success color sits behind
            // the icon; with it off, null is returned instead.
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorSuccess);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        // The string under "firmware_version" is formatted into the success text; a missing key
        // gives a null version.
        return getString(R.string.sumup_pp_setup_success, getArguments().getString(EXTRA_FIRMWARE_VERSION));
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_ok;
    }

    /**
     * The host activity must be PinPlusSetupActivity, or the cast throws ClassCastException.
     */
    @Override
    protected void handleRightButtonClick() {
        ((PinPlusSetupActivity) getActivity()).onSetupSuccessful();
    }
}
