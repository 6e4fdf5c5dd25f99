package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.BtSmartScannerFactory;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans for PIN+ readers of a type over Bluetooth LE and posts the readers found as a
 * {@link PinPlusBluetoothScanResultEvent} (sorted by signal strength, empty if none was found).
 * One scan runs at a time.
 */
public class PinPlusBTSmartDiscoveryController {

    public interface ScanAbortListener {
        void onScanAborted();
    }

    /**
     * Shared by every caller, so abortScan sees the scan that startScan began.
     */
    private static PinPlusBTSmartDiscoveryController sInstance;

    /**
     * Non-null exactly while a scan runs. It also tells the current scan's callback apart from an
     * aborted one.
     */
    private BtSmartScanner mScanner;

    public static PinPlusBTSmartDiscoveryController getInstance() {
        if (sInstance == null) {
            sInstance = new PinPlusBTSmartDiscoveryController();
        }
        return sInstance;
    }

    /**
     * @param readerType the type of reader to look for
     * @param address    if not null, only the reader with this Bluetooth address is looked for
     */
    public void startScan(final ReaderType readerType, final String address) {
        // A second start while a scan runs is ignored; the running scan still posts its result.
        if (mScanner != null) {
            Log.w("Bluetooth scan already running");
            return;
        }
        // Every type other than PINPLUS_AIR scans for the GMX service UUIDs.
        final List<UUID> serviceUuids = readerType == ReaderType.PINPLUS_AIR
                ? BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS : BtSmartGmxTransport.PINPLUS_GMX_SERVICE_UUIDS;
        final BtSmartScanner scanner = CoreState.Instance().get(BtSmartScannerFactory.class).create(serviceUuids, address);
        mScanner = scanner;
        scanner.startScan(new BtSmartScanner.Callback() {
            @Override
            public void onScanResult(List<ScannedPinPlusBluetoothDevice> scannedDevices) {
                // Compared with the scanner captured here, so a late result from an aborted scan
                // is dropped even after a new scan has started.
                if (mScanner != scanner) {
                    // aborted meanwhile
                    return;
                }
                // Cleared before posting, so a subscriber can start the next scan from the event.
                mScanner = null;
                // Posts a copy, so the scanner may go on using its own list.
                CoreState.getBus().post(new PinPlusBluetoothScanResultEvent(new ArrayList<>(scannedDevices)));
            }
        });
    }

    /**
     * Stops a running scan without posting its result. The listener (may be null) is always called,
     * also when no scan was running.
     */
    public static void abortScan(final ScanAbortListener listener) {
        final PinPlusBTSmartDiscoveryController controller = getInstance();
        final BtSmartScanner scanner = controller.mScanner;
        // Cleared at once, so a result arriving before the stop completes fails the check in
        // onScanResult.
        controller.mScanner = null;
        if (scanner == null) {
            notifyAborted(listener);
            return;
        }
        // The listener is called only after the scanner confirms the stop.
        scanner.stopScan(new BtSmartScanner.ScanStopListener() {
            @Override
            public void onScanStopped() {
                notifyAborted(listener);
            }
        });
    }

    private static void notifyAborted(ScanAbortListener listener) {
        if (listener != null) {
            listener.onScanAborted();
        }
    }
}
