/*
 * Status screen for a failed firmware update of the reader, with a warning icon, an error-colored
 * circle when the feature flag is on, and two buttons. Cancel is handed to the activity's back
 * handling, and Retry asks PinPlusSetupActivity to run the update again.
 * PinPlusFirmwareUploadCancelledFragment inherits all of this and changes only the text.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

/**
 * The firmware update of the card reader failed: it can be retried.
 */
public class PinPlusFirmwareUploadFailedFragment extends PinPlusSetupStatusFragment {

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
            return DrawableUtils.getColoredDrawable(getContext(), R.drawable.generic_circle, R.attr.sumupColorError);
        } else {
            return null;
        }
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_firmware_update_failed);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_cancel;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Cancel has no callback of its own: whatever the activity does on back applies here.
        getActivity().onBackPressed();
    }

    @Override
    protected int getRightButtonText() {
        // Retry sits on the right, the primary button layout of SetupFragment.
        return R.string.sumup_btn_retry;
    }

    /**
     * The host must be PinPlusSetupActivity for retryUpdate to be reached.
     */
    @Override
    protected void handleRightButtonClick() {
        ((PinPlusSetupActivity) getActivity()).retryUpdate();
    }
}
