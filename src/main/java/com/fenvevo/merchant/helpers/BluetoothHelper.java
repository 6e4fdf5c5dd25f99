/*
 * Wraps the system BluetoothManager. Each call looks up the adapter afresh. A missing manager or
 * adapter makes the queries return false and makes enable and disable do nothing. The injected
 * Context is kept for these lookups.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import javax.inject.Inject;

/**
 * Access to the device's Bluetooth adapter: state, Bluetooth LE support, switching it on and off.
 */
public class BluetoothHelper {

    private final Context mContext;

    @Inject
    public BluetoothHelper(final Context context) {
        mContext = context;
    }

    public boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isBTLECapable() {
        // Needs both an adapter and the Bluetooth LE system feature; if either is missing, the
        // result is false.
        return getAdapter() != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * BluetoothAdapter.enable and disable are deprecated on newer Android versions, hence the
     * suppression; each call only starts the switch and returns before the state changes.
     */
    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        final BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    @SuppressWarnings("deprecation")
    public void disableBluetooth() {
        final BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.disable();
        }
    }

    private BluetoothAdapter getAdapter() {
        final BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
