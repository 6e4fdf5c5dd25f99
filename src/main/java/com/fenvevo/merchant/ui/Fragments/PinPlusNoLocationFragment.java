/*
 * Warning screen for location services that are off, with icon and background chosen by the
 * feature flag like the other warning screens. Turn on asks the LocationManager held by CoreState
 * whether location is usable, passing the activity so a dialog can be shown. The listener's answer
 * picks the next step: usable location retries the connection in the current mode, and a failed
 * dialog opens the system location settings instead.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.location.LocationStatusListener;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

/**
 * Location services are off, and the Bluetooth scan needs them. Turning them on through the system dialog
 * returns to the activity (request code 10), which tries to connect again.
 */
public class PinPlusNoLocationFragment extends PinPlusSetupStatusFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_warning, null);
        } else {
            return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_warning);
        }
    }

    @Override
    protected Drawable getStatusImageBackground() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorWarning);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_no_location);
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_pp_setup_turn_on_location;
    }

    @Override
    protected void handleRightButtonClick() {
        // The answer arrives later through the listener, not as a return value.
        CoreState.Instance().get(LocationManager.class).areLocationServicesEnabled(new LocationStatusListener() {
            @Override
            public void onStatus(boolean locationUsable, boolean dialogFailed) {
                // The answer can come after the fragment was removed; attemptConnection or
                // startActivity without an attached activity would fail, so the answer is dropped.
                if (!isAdded()) {
                    return;
                }
                if (locationUsable) {
                    attemptConnection(getConnectionMode());
                } else if (dialogFailed) {
                    // The settings screen is the fallback only when the dialog itself could not be
                    // shown.
                    openLocationSettings();
                }
            }
        }, getActivity());
    }

    private void openLocationSettings() {
        try {
            // A device may have no activity for this settings action; the exception is caught and
            // logged so the press does not crash the app.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.e("Could not start location settings.", e);
        }
    }
}
