/*
 * Status screen telling the user to switch the reader's connection mode. It takes its icon and
 * message from the host activity's current connection mode and shows no image background.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;

public class PinPlusModeFragment extends PinPlusGenericConnectFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // In both flag branches, CABLE picks the cable image, and any other value, null
            // included, picks the bt image.
            return ContextCompat.getDrawable(getContext(), getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt);
        } else {
            return ContextCompat.getDrawable(getContext(), getConnectionMode() == ConnectionMode.CABLE ? R.drawable.pp_setup_mode_cable : R.drawable.pp_setup_mode_bt);
        }
    }

    @Override
    protected String getStatusText() {
        // Uses the same test as the icon, so the text and the image always name the same mode.
        return getConnectionMode() == ConnectionMode.CABLE ? getString(R.string.sumup_pp_setup_mode_to_cable) : getString(R.string.sumup_pp_setup_mode_to_bt);
    }

    @Override
    protected Drawable getStatusImageBackground() {
        // Returning null leaves the status image without a background.
        return null;
    }
}
