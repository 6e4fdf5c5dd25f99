package com.fenvevo.merchant;

import android.os.Build;

import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BtSmartScanner;
import com.fenvevo.merchant.helpers.LegacyBtScanner;
import com.fenvevo.merchant.helpers.LenovoA3500BtScanner;
import com.fenvevo.merchant.helpers.ModernBtSmartScanner;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Creates the Bluetooth LE scanner that suits the device: the Lenovo A3500 needs its own handling of
 * scan records, older systems the legacy scan API, all others the Lollipop scanner.
 */
public class BtSmartScannerFactory {

    private final BluetoothHelper mBluetoothHelper;

    @Inject
    public BtSmartScannerFactory(final BluetoothHelper bluetoothHelper) {
        mBluetoothHelper = bluetoothHelper;
    }

    /**
     * @param serviceUuids    the services of the readers to look for
     * @param previousAddress if not null, only the reader with this address is looked for
     */
    public BtSmartScanner create(final List<UUID> serviceUuids, final String previousAddress) {
        // This device check comes first, so it wins over the API level check. MODEL is
        // null-checked before contains, and the manufacturer is compared ignoring case.
        if ("LENOVO".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.contains("A3500")) {
            return new LenovoA3500BtScanner(serviceUuids, previousAddress);
        }
        // Only the Lollipop scanner gets the BluetoothHelper. The other two scanners are built
        // from the UUIDs and address alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ModernBtSmartScanner(mBluetoothHelper, serviceUuids, previousAddress);
        }
        return new LegacyBtScanner(serviceUuids, previousAddress);
    }
}
