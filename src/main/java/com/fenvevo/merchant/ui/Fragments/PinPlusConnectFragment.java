/*
 * Progress status screen shown while the setup connects to the card reader. It shows a connecting
 * message, with a primary-coloured circle behind the icon only under sumup_feature_sumup_2_0.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * Shown while the setup connects to the card reader.
 */
public class PinPlusConnectFragment extends PinPlusSetupStatusFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        // The icon follows the current connection mode: CABLE shows the cable image, and every
        // other mode, including Bluetooth, shows the Bluetooth image.
        return ContextCompat.getDrawable(getContext(), getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.colorPrimary);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connecting);
    }
}
