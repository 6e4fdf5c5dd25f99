/*
 * Turns Android Bluetooth integer codes into their constant names, mostly for log messages. The
 * two GATT helpers fall back to "UNKNOWN_" plus the number for codes they don't know, while the
 * bond helper throws instead.
 */
package com.fenvevo.readerlib.pinplus.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * utility methods for bluetooth states and so on
 */
public class BluetoothUtils {
    /**
     * Compares status against the BluetoothGatt operation result codes in turn; a value such as 42
     * that matches none yields "UNKNOWN_42".
     */
    public static String getGattOperationStateString(final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            return "GATT_SUCCESS";
        } else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
            return "GATT_READ_NOT_PERMITTED";
        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
            return "GATT_WRITE_NOT_PERMITTED";
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            return "GATT_INSUFFICIENT_AUTHENTICATION";
        } else if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) {
            return "GATT_REQUEST_NOT_SUPPORTED";
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
            return "GATT_INSUFFICIENT_ENCRYPTION";
        } else if (status == BluetoothGatt.GATT_INVALID_OFFSET) {
            return "GATT_INVALID_OFFSET";
        } else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
            return "GATT_INVALID_ATTRIBUTE_LENGTH";
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            return "GATT_FAILURE";
        } else {
            return "UNKNOWN_" + status;
        }
    }

    /**
     * Covers the four connection states that BluetoothGatt inherits from BluetoothProfile; any
     * other value returns "UNKNOWN_" plus that value.
     */
    public static String getBluetoothGattStateString(int state) {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            return "STATE_CONNECTED";
        } else if (state == BluetoothGatt.STATE_DISCONNECTED) {
            return "STATE_DISCONNECTED";
        }
        else if (state == BluetoothGatt.STATE_DISCONNECTING) {
            return "STATE_DISCONNECTING";
        }
        else if (state == BluetoothGatt.STATE_CONNECTING) {
            return "STATE_CONNECTING";
        } else {
            return "UNKNOWN_" + state;
        }
    }

    /**
     * Callers must pass one of the three bond states, since any other value ends in an
     * IllegalArgumentException rather than a fallback string.
     */
    public static String getBondStateString(final int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";

            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";

            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";

            default:
                throw new IllegalArgumentException("Unkown state " + state);
        }
    }
}
