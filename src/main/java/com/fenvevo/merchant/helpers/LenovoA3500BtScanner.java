/*
 * Changes the legacy filter. An address match needs no advertised UUID. Service matching accepts a
 * device only when every advertised UUID is in the wanted list.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothDevice;

import com.fenvevo.merchant.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class LenovoA3500BtScanner extends LegacyBtScanner
{
    public LenovoA3500BtScanner(final List<UUID> serviceUuids, final String previousAddress)
    {
        super(serviceUuids, previousAddress);
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] record)
    {
        final List<UUID> uuids = new ArrayList<>(new HashSet<>(BluetoothUtils.parseUUIDs(record)));
        if (mPreviousAddress != null)
        {
            if (mPreviousAddress.equals(bluetoothDevice.getAddress()))
            {
                onNewResult(bluetoothDevice, rssi, uuids.isEmpty() ? null : uuids.get(0));
            }
        }
        else if (mServicesUuids.containsAll(uuids))
        {
            // With wanted {A, B}, an advert of {A} passes and {A, C} fails. An empty advert passes
            // and is reported with a null service UUID.
            onNewResult(bluetoothDevice, rssi, uuids.isEmpty() ? null : uuids.get(0));
        }
    }
}
