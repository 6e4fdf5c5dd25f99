package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ReaderType;

/**
 * Status screen of the setup that lets the user try to connect the reader again and, for a PIN+ (GMX),
 * change between cable and Bluetooth.
 */
public abstract class PinPlusGenericConnectFragment extends PinPlusSetupStatusFragment {

    @Override
    protected int getLeftButtonText() {
        // 0 means no text, so SetupFragment shows no left button; only PINPLUS_GMX readers can
        // switch mode.
        return getReaderType() == ReaderType.PINPLUS_GMX ? R.string.sumup_pp_setup_switch_mode : 0;
    }

    /**
     * The cast requires a PinPlusSetupActivity host.
     */
    @Override
    protected void handleLeftButtonClick() {
        ((PinPlusSetupActivity) getActivity()).switchGmxConnectionMode();
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_pp_setup_connect;
    }

    @Override
    protected void handleRightButtonClick() {
        // Retries in the current mode; changing the mode is the left button's job.
        attemptConnection(getConnectionMode());
    }
}
