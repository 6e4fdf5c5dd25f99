package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/**
 * The firmware update of the card reader was cancelled: it can be started again.
 */
public class PinPlusFirmwareUploadCancelledFragment extends PinPlusFirmwareUploadFailedFragment {

    /**
     * Only the text differs; the icon, background and Cancel/Retry buttons are those of the failed
     * screen.
     */
    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_firmware_update_cancelled);
    }
}
