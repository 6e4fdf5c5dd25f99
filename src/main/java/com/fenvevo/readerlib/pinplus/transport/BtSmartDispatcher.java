/*
 * Carries out GATT operations for a Handler: each Message's what code picks one operation and its
 * obj holds the argument, cast to the type that code expects. Every operation makes one call on
 * the stored BluetoothGatt, and when that call returns false, meaning the request was not started,
 * it logs and calls onFatalError on the Callback, with no retry. Writes arrive as a
 * CharacteristicWithValue so the bytes are set on the characteristic at dispatch time, just before
 * the write. No queue or other state is kept beyond the GATT handle and callback, so operations
 * run in the order messages reach handleMessage.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.utils.HexUtils;

public class BtSmartDispatcher implements Handler.Callback {

    /**
     * Codes matched against msg.what; any other value makes handleMessage throw.
     */
    public static final int MSG_DISCOVER_SERVICES = 10;
    public static final int MSG_READ_CHARACTERISTIC = 20;
    public static final int MSG_WRITE_CHARACTERISTIC = 30;
    public static final int MSG_READ_DESCRIPTOR = 40;
    public static final int MSG_WRITE_DESCRIPTOR = 50;
    public static final int MSG_ENABLE_NOTIFICATIONS = 60;

    private final Callback mCallback;
    private final BluetoothGatt mBluetoothGatt;

    BtSmartDispatcher(final BluetoothGatt bluetoothGatt, final Callback stateMachineCallback) {
        mBluetoothGatt = bluetoothGatt;
        mCallback = stateMachineCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d("Message to handle for GATT: " + msg);
        // msg.obj must have the type each case casts to, or a ClassCastException is thrown;
        // MSG_DISCOVER_SERVICES ignores obj.
        switch (msg.what) {
            case MSG_DISCOVER_SERVICES:
                discoverServices();
                break;
            case MSG_READ_CHARACTERISTIC:
                readCharacteristic((BluetoothGattCharacteristic) msg.obj);
                break;
            case MSG_WRITE_CHARACTERISTIC:
                writeCharacteristic((CharacteristicWithValue) msg.obj);
                break;
            case MSG_READ_DESCRIPTOR:
                readDescriptor((BluetoothGattDescriptor) msg.obj);
                break;
            case MSG_WRITE_DESCRIPTOR:
                writeDescriptor((BluetoothGattDescriptor) msg.obj);
                break;
            case MSG_ENABLE_NOTIFICATIONS:
                enableNotifications((BluetoothGattCharacteristic) msg.obj);
                break;
            default:
                // An unknown code throws instead of returning false.
                throw new IllegalArgumentException("Unkown message type");
        }
        // Returning true tells the Handler the message was handled, so its own handleMessage does
        // not run.
        return true;
    }

    private void readDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        // false only means the request could not be started; the descriptor value itself comes
        // later through the GATT callback.
        if (!mBluetoothGatt.readDescriptor(bluetoothGattDescriptor)) {
            Log.e("Error reading descriptor " + bluetoothGattDescriptor.getUuid());
            mCallback.onFatalError();
        }
    }

    private void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            Log.e("Error reading characteristic " + characteristic.getUuid());
            mCallback.onFatalError();
        }
    }

    private void discoverServices() {
        if (!mBluetoothGatt.discoverServices()) {
            Log.e("Error discovering services");
            mCallback.onFatalError();
        }
    }

    private void writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            Log.e("Error writing descriptor " + descriptor.getUuid());
            mCallback.onFatalError();
        }
    }

    private void writeCharacteristic(final CharacteristicWithValue characteristicWithValue) {
        final BluetoothGattCharacteristic characteristic = characteristicWithValue.getCharacteristic();
        byte[] value = characteristicWithValue.getValue();
        Log.d("Writing " + HexUtils.bsToString(value, false) + " to " + characteristic.getUuid());
        // writeCharacteristic sends whatever value the characteristic object holds at that moment,
        // so the value is set right before the call.
        characteristic.setValue(value);
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            Log.e("Error writing characteristic " + characteristic.getUuid());
            mCallback.onFatalError();
        }
    }

    private void enableNotifications(final BluetoothGattCharacteristic characteristic) {
        Log.d("Enabling notifications for " + characteristic.getUuid());
        // This only enables local delivery of notifications; no descriptor is written here, so
        // that needs a separate MSG_WRITE_DESCRIPTOR message.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            Log.e("Error enabling notifications for " + characteristic.getUuid());
            mCallback.onFatalError();
        }
    }

    /**
     * onFatalError is the only signal and does not say which operation failed.
     */
    public interface Callback {

        void onFatalError();
    }

    /**
     * Pairs a characteristic with the bytes to write so both fit in one Message obj; the array is
     * kept by reference, not copied.
     */
    static class CharacteristicWithValue {

        private final BluetoothGattCharacteristic mCharacteristic;
        private final byte[] mValue;

        CharacteristicWithValue(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            mCharacteristic = characteristic;
            mValue = value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        public byte[] getValue() {
            return mValue;
        }
    }
}
