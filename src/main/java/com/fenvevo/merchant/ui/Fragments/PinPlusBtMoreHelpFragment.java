/*
 * Troubleshooting status screen with a retry button. Its text depends on the reader model reported
 * by the hosting activity, and the retry button logs the press and then starts a new connection
 * attempt. With sumup_feature_sumup_2_0 on, it shows a vector question mark on a warning-coloured
 * circle; with it off, it shows the older warning image with no background.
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
 * Last Bluetooth troubleshooting screen: how to reset the card reader before trying again.
 */
public class PinPlusBtMoreHelpFragment extends PinPlusSetupStatusFragment {

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_question_mark, null);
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
        // The cast means this fragment works only inside PinPlusSetupActivity. Readers other than
        // the Lite get the full help text, and the Lite gets its own text.
        return ((PinPlusSetupActivity) getActivity()).isNotPinPlusLite()
                ? getString(R.string.sumup_pp_setup_bt_more_help)
                : getString(R.string.sumup_pp_setup_bt_more_help_lite);
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected void handleRightButtonClick() {
        ((PinPlusSetupActivity) getActivity()).buildAndPostBtResetScreenLog("retry_button");
        // getConnectionMode comes from the parent setup fragment, so the retry keeps the current
        // connection mode, whether cable or Bluetooth.
        attemptConnection(getConnectionMode());
    }
}
