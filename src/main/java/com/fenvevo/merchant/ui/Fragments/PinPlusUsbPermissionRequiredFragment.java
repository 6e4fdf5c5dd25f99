/*
 * Warning screen asking the user to grant USB permission. It uses the same warning icon and
 * warning-colored circle as the no-USB screen and adds a close-button layout to the superclass
 * view.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

public class PinPlusUsbPermissionRequiredFragment extends PinPlusGenericConnectFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        // Attaches the close-button layout to baseView; the cast needs baseView to be a ViewGroup,
        // and no listener is set on the button here.
        getLayoutInflater(savedInstanceState).inflate(R.layout.button_close, (ViewGroup) baseView);

        return baseView;

    }

    @Override
    protected Drawable getStatusImageIcon() {
        // A vector warning icon when the flag is on, and the older warning drawable otherwise.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
        } else {
            return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_warning);
        }
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // A warning-tinted circle sits behind the icon when the flag is on; when it is off,
            // the image has no background.
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorWarning);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_grant_usb_permission);
    }
}
