/*
 * Bluetooth Smart devices found by a scan arrive through newInstance and are kept serialized in
 * the fragment arguments. getScannedDevices returns them to the discovery base class. Retry starts
 * a new connection attempt in the current mode, and Connect passes getSelectedDevice() to
 * PinPlusSetupActivity.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth Smart card readers of a scan; connecting to the one shown hands it to the activity,
 * retrying scans again.
 */
public class PinPlusSelectBtSmartDiscoveryFragment extends PinPlusBluetoothDiscoveryFragment {

    /**
     * Bundle key written by newInstance and read by getScannedDevices.
     */
    private static final String EXTRA_DEVICES = "devices";

    /**
     * ArrayList is taken because putSerializable needs a Serializable list; kept in the arguments,
     * the list is restored when the fragment is recreated.
     */
    public static PinPlusSelectBtSmartDiscoveryFragment newInstance(ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DEVICES, devices);

        PinPlusSelectBtSmartDiscoveryFragment fragment = new PinPlusSelectBtSmartDiscoveryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ScannedPinPlusBluetoothDevice> getScannedDevices() {
        // Unchecked cast: newInstance stores an ArrayList of ScannedPinPlusBluetoothDevice under
        // this key.
        return (List<ScannedPinPlusBluetoothDevice>) getArguments().getSerializable(EXTRA_DEVICES);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Retry goes back through a connection attempt, which scans again, rather than reusing the
        // current list.
        attemptConnection(getConnectionMode());
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_pp_setup_connect;
    }

    /**
     * The host must be PinPlusSetupActivity; it receives whatever getSelectedDevice() returns.
     */
    @Override
    protected void handleRightButtonClick() {
        ((PinPlusSetupActivity) getActivity()).onBtSmartDeviceSelected(getSelectedDevice());
    }
}
