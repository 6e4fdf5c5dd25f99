/*
 * Bus event carrying the PinPlus devices found by a Bluetooth scan; it keeps the caller's list as
 * given, so later changes to that list show through `getDevices`.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;

import java.util.ArrayList;

public class PinPlusBluetoothScanResultEvent {
    private final ArrayList<ScannedPinPlusBluetoothDevice> mDevices;

    public PinPlusBluetoothScanResultEvent(ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        mDevices = devices;
    }

    public ArrayList<ScannedPinPlusBluetoothDevice> getDevices() {
        return mDevices;
    }

    @Override
    public String toString() {
        // The label is shorter than the class name, so log searches should use this text.
        return "PinPlusBTScanResultEvent{" +
                "mDevices=" + mDevices +
                '}';
    }
}
