/*
 * Troubleshooting screen that restarts Bluetooth. The right button turns the adapter off and on
 * through BluetoothStateChangeHelper; when that finishes, it sets a toggle flag on the hosting
 * setup activity and tries to connect again. The left button opens the further help screen. The
 * Bluetooth helper is injected in onCreate, so the button handlers depend on that having run.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;

import javax.inject.Inject;

/**
 * Bluetooth troubleshooting: turn Bluetooth off and on again, then search for the card reader again.
 */
public class PinPlusBtToggleFragment extends PinPlusSetupStatusFragment {

    /**
     * This field is filled by CoreState's injector rather than the constructor, so it is null
     * until onCreate has run.
     */
    @Inject
    BluetoothHelper mBluetoothHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate and before any click can reach mBluetoothHelper.
        CoreState.Instance().inject(this);
    }

    @Override
    protected Drawable getStatusImageIcon() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_question_mark, null);
        } else {
            // With the flag off, the older look shows the Bluetooth mode icon instead of a
            // question mark.
            return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_mode_bt);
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
        return getString(R.string.sumup_pp_setup_bt_toggle);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_pp_setup_help;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).showPinPlusMoreHelp();
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_pp_setup_restart_bt;
    }

    @Override
    protected void handleRightButtonClick() {
        BluetoothStateChangeHelper.toggleBluetooth(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
            @Override
            public void onComplete() {
                // The toggle finishes asynchronously, possibly after the user has left this
                // screen. A detached fragment has no activity to cast or to connect through, so
                // the callback stops here.
                if (!isAdded()) {
                    return;
                }
                ((PinPlusSetupActivity) getActivity()).setWasBluetoothToogled(true);
                // Reconnects in the current connection mode, after the activity has been told that
                // Bluetooth was toggled.
                attemptConnection(getConnectionMode());
            }
        });
    }
}
