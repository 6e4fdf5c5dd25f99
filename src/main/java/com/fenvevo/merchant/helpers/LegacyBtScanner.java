/*
 * Scans with the older adapter-level LE scan calls and filters in the callback. The callback
 * parses the advertised service UUIDs from the raw record. With a previous address set, it reports
 * only that address; otherwise it reports a device that shares any UUID with the wanted services.
 * If there is no adapter, start and stop only log, and the base class timeout still ends the
 * round.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class LegacyBtScanner extends BaseBtSmartScanner implements BluetoothAdapter.LeScanCallback
{
    public LegacyBtScanner(final List<UUID> services, final String previousAddress)
    {
        super(services, previousAddress);
    }

    @Override
    protected void start()
    {
        // This check keeps a missing adapter from throwing.
        if (mBluetoothAdapter == null)
        {
            Log.w("Device supports Bluetooth, but no adapter is available. Handling like scan is started.");
            return;
        }

        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    protected void stop()
    {
        if (mBluetoothAdapter == null)
        {
            Log.w("Device supports Bluetooth, but no adapter is available. Handling like scan is stopped.");
            return;
        }

        mBluetoothAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] record)
    {
        // Duplicates are removed through a HashSet, whose iteration order is not defined. When
        // several UUIDs are advertised, get(0) can be any of them.
        final List<UUID> uuids = new ArrayList<>(new HashSet<>(BluetoothUtils.parseUUIDs(record)));
        // only devices advertising at least one service UUID
        if (uuids.size() > 0)
        {
            // An address match also needs at least one advertised UUID, because of the enclosing
            // size check.
            if (mPreviousAddress != null)
            {
                if (mPreviousAddress.equals(bluetoothDevice.getAddress()))
                {
                    onNewResult(bluetoothDevice, rssi, uuids.get(0));
                }
            }
            else if (!Collections.disjoint(mServicesUuids, uuids))
            {
                // Reached when at least one advertised UUID is in mServicesUuids.
                onNewResult(bluetoothDevice, rssi, uuids.get(0));
            }
        }
    } // onLeScan
}
