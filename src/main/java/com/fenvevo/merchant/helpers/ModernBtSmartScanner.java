/*
 * Scans through BluetoothLeScanner with filters set at the system level. With a previous address
 * set, the filter is that address. Otherwise there is one service UUID filter per wanted service,
 * and a device matching any of them is reported. Results without service UUIDs are skipped, and
 * the first listed UUID is passed to onNewResult. A registration failure stops the scan, turns
 * Bluetooth off and on once per instance, and starts again; other failures abort.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.fenvevo.android.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModernBtSmartScanner extends BaseBtSmartScanner
{
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mLeScanner;

    /**
     * Set only once and never reset here, so the off-on recovery runs at most once for each
     * scanner instance.
     */
    private boolean mIsBluetoothToggled;
    private BluetoothHelper mBluetoothHelper;

    public ModernBtSmartScanner(final BluetoothHelper bluetoothHelper, final List<UUID> serviceUuids, final String previousAddress)
    {
        super(serviceUuids, previousAddress);
        mBluetoothHelper = bluetoothHelper;
    }

    @Override
    protected void start()
    {
        // If the adapter is off, nothing is started and the base class timeout ends the round
        // empty.
        if (!isAdapterOn())
        {
            Log.w("Adapter was turned off before start. Skipping.");
            return;
        }
        // Fetched on every start, because the scanner object comes from the current adapter state.
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        final ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // With no previous address and an empty service list, this list stays empty.
        final List<ScanFilter> filters = new ArrayList<>();

        if (mPreviousAddress != null)
        {
            final ScanFilter filter = new ScanFilter.Builder()
                    .setDeviceAddress(mPreviousAddress)
                    .build();
            filters.add(filter);
        }
        else
        {
            for (final UUID parcelUuid : mServicesUuids)
            {
                final ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(parcelUuid))
                        .build();
                filters.add(filter);
            }
        }

        mScanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result)
            {
                // Adverts with no service UUID list are ignored.
                if (result.getScanRecord().getServiceUuids() == null)
                {
                    return;
                }
                onNewResult(result.getDevice(), result.getRssi(), result.getScanRecord().getServiceUuids().get(0).getUuid());
            }

            @Override
            public void onBatchScanResults(final List<ScanResult> results)
            {
                for (ScanResult scanResult : results)
                {
                    if (scanResult.getScanRecord().getServiceUuids() != null)
                    {
                        onNewResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getServiceUuids().get(0).getUuid());
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                super.onScanFailed(errorCode);
                // error code 2 = SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                if (errorCode == 2 && !mIsBluetoothToggled)
                {
                    // Using a separate listener instead of this makes handleStop clear the
                    // collected devices and the count, and skips the base class retry logic.
                    stopScan(new ScanStopListener()
                    {
                        @Override
                        public void onScanStopped()
                        {
                            mIsBluetoothToggled = true;
                            // toggle Bluetooth off and on once, then scan again
                            BluetoothStateChangeHelper.toggleBluetooth(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
                                @Override
                                public void onComplete()
                                {
                                    // Starts a fresh series with the callback the failed scan was
                                    // using.
                                    startScan(mCallback);
                                }
                            });
                        }
                    });
                }
                else
                {
                    // An abort delivers whatever has been collected, without retrying.
                    abortScan();
                }

            }
        };

        mLeScanner.startScan(filters, scanSettings, mScanCallback);
    }

    @Override
    protected void stop()
    {
        // When the adapter is already off, the system scan is not stopped and the callback is
        // kept.
        if (!isAdapterOn())
        {
            Log.w("Adapter was turned off while scanning. Skipping.");
            return;
        }
        mLeScanner.stopScan(mScanCallback);
        mScanCallback = null;
    }

    private boolean isAdapterOn()
    {
        // Only STATE_ON counts; turning on or off is treated as off.
        return mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
} // class
