/*
 * First cable setup screen, asking the user to plug in and turn on the card reader. It shows the
 * cable icon, with a primary-coloured circle behind it only when sumup_feature_sumup_2_0 is on,
 * and its buttons come from PinPlusGenericConnectFragment.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

/**
 * Start of the cable setup: plug in the card reader and turn it on.
 */
public class PinPlusConnectCableFragment extends PinPlusGenericConnectFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_mode_cable);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
        } else {
            // Returning null leaves no background behind the icon, which is the older look.
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_card_checkout_insert_and_turn_on_card_reader);
    }
}
