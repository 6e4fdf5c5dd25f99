/*
 * Last step of the cable troubleshooting, shown when the reader could not be connected. It
 * supplies a warning icon, an error-colored circle when the feature flag is on, and the failure
 * text. Its buttons come from PinPlusGenericConnectFragment: connect again and, for a GMX reader,
 * switch mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

/**
 * Last screen of the cable troubleshooting: the card reader could not be connected.
 */
public class PinPlusErrorFragment extends PinPlusGenericConnectFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        // The feature flag picks the vector warning icon, built with VectorDrawableCompat;
        // otherwise the pp_setup_warning drawable is used.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
        } else {
            return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_warning);
        }
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // The error color marks a failure, while the troubleshooting hints use the warning
            // color.
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorError);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connection_failed);
    }
}
