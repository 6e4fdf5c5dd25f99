/*
 * Interface for a Bluetooth LE scan: results arrive as lists through the Callback given to
 * startScan, and stopScan reports the stop through its listener.
 */
package com.fenvevo.merchant.helpers;

import java.util.List;

/**
 * Scans for PIN+ readers over Bluetooth LE.
 */
public interface BtSmartScanner {

    void startScan(Callback callback);

    void stopScan(ScanStopListener listener);

    interface Callback {
        void onScanResult(List<ScannedPinPlusBluetoothDevice> scannedDevices);
    }

    interface ScanStopListener {
        void onScanStopped();
    }
}
