/*
 * Status screen for the pairing step. It shows a Bluetooth icon and a message that points the user
 * to the pairing request in the notification bar. A primary-coloured circle appears behind the
 * icon only when sumup_feature_sumup_2_0 is on.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

/**
 * Shown while the phone pairs with the card reader: the user confirms the pairing request.
 */
public class PinPlusBtPairingFragment extends PinPlusSetupStatusFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_mode_bt);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
        } else {
            // Returning null leaves the icon with no background, which is the older look.
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pairing_in_notification_bar);
    }
}
