/*
 * Receives GATT events from the Android Bluetooth stack on whatever thread the stack uses and
 * re-posts each one to a private HandlerThread. The owner's Callback therefore runs on that single
 * thread, in arrival order. Each event's arguments are packed into a small message object. For
 * characteristics and descriptors, the value is taken with getValue() when the event arrives, not
 * when the callback runs. After cleanup() the thread is stopped and pending events are dropped; a
 * later disconnect event is only logged.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.PythiaReaderLibLogEvent;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;

import java.util.HashMap;
import java.util.Map;

public class BtSmartReceiver extends BluetoothGattCallback {

    /**
     * Runs every Callback method. It is started in the constructor and quit in cleanup().
     */
    private final HandlerThread mReceiverThread;
    /**
     * Bound to mReceiverThread's looper; Receiver decodes whatever is posted here.
     */
    private final Handler mHandler;
    private final Callback mCallback;
    /**
     * Set by cleanup() and read only in onConnectionStateChange, where it decides whether a
     * disconnect is still forwarded.
     */
    private boolean mIsFinished;

    /**
     * The thread is started before the Handler is built because HandlerThread.getLooper() only
     * yields a looper for a started thread.
     */
    public BtSmartReceiver(Callback callback) {
        mReceiverThread = new HandlerThread("BtSmart-Receiver");
        mReceiverThread.start();
        mHandler = new Handler(mReceiverThread.getLooper(), new Receiver());
        mCallback = callback;
    }

    /**
     * Mirrors BluetoothGattCallback, but reads, writes and changes also carry the value array
     * captured on arrival. Every method is invoked on the receiver thread, never on the stack's
     * own thread.
     */
    public interface Callback {

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        public void onServicesDiscovered(BluetoothGatt gatt, int status);
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value);
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value);
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status);
    }

    /**
     * Queued events are removed before the looper quits, so nothing already posted reaches the
     * callback. Messages posted after quit() are not delivered by the Handler.
     */
    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        mReceiverThread.quit();
        mIsFinished = true;
    }

    /**
     * Runs on mReceiverThread. msg.what tells which payload class msg.obj holds, using the same
     * pairing as the posting methods below.
     */
    class Receiver implements android.os.Handler.Callback {


        @Override
        public boolean handleMessage(Message msg) {
            // For example, code 5 (MSG_CHARACTERISTIC_CHANGED) carries a GattCharateristicMessage
            // whose status is null. Its branch therefore calls the status-less callback and never
            // reads getStatus().
            switch (msg.what) {
                case MSG_CONNECTION_STATE_CHANGE:
                    GattConnectionStateChange gattStateChange = (GattConnectionStateChange) msg.obj;
                    mCallback.onConnectionStateChange(gattStateChange.getBluetoothGatt(), gattStateChange.getStatus(), gattStateChange.getNewState());
                    break;
                case MSG_SERVICES_DISCOVERED:
                    GattMessage servicesDiscovered = (GattMessage) msg.obj;
                    mCallback.onServicesDiscovered(servicesDiscovered.getBluetoothGatt(), servicesDiscovered.getStatus());
                    break;
                case MSG_CHARACTERISTIC_READ:
                    GattCharateristicMessage characteristicRead = (GattCharateristicMessage) msg.obj;
                    mCallback.onCharacteristicRead(characteristicRead.getBluetoothGatt(), characteristicRead.getCharacteristic(), characteristicRead.getStatus(), characteristicRead.getValue());
                    break;
                case MSG_CHARACTERISTIC_WRITE:
                    GattCharateristicMessage characteristicWrite = (GattCharateristicMessage) msg.obj;
                    mCallback.onCharacteristicWrite(characteristicWrite.getBluetoothGatt(), characteristicWrite.getCharacteristic(), characteristicWrite.getStatus(), characteristicWrite.getValue());
                    break;
                case MSG_CHARACTERISTIC_CHANGED:
                    GattCharateristicMessage characteristicChanged = (GattCharateristicMessage) msg.obj;
                    mCallback.onCharacteristicChanged(characteristicChanged.getBluetoothGatt(), characteristicChanged.getCharacteristic(), characteristicChanged.getValue());
                    break;
                case MSG_DESCRIPTOR_READ:
                    GattDescriptorMessage descriptorRead = (GattDescriptorMessage) msg.obj;
                    mCallback.onDescriptorRead(descriptorRead.getBluetoothGatt(), descriptorRead.getDescriptor(), descriptorRead.getStatus(), descriptorRead.getValue());
                    break;
                case MSG_DESCRIPTOR_WRITE:
                    GattDescriptorMessage descriptorWrite = (GattDescriptorMessage) msg.obj;
                    mCallback.onDescriptorWrite(descriptorWrite.getBluetoothGatt(), descriptorWrite.getDescriptor(), descriptorWrite.getStatus(), descriptorWrite.getValue());
                    break;
                case MSG_RELIABLE_WRITE_COMPLETED:
                    GattMessage reliableWrite = (GattMessage) msg.obj;
                    mCallback.onReliableWriteCompleted(reliableWrite.getBluetoothGatt(), reliableWrite.getStatus());
                    break;
                // Only the eight MSG_ codes below are posted by this class, so any other code is
                // rejected. The exception is thrown on the receiver thread.
                default:
                    throw new IllegalArgumentException("Unkown message type");

            }
            // True marks the message as handled, so Handler.handleMessage is not called as well.
            return true;
        }
    }

    /**
     * Values for msg.what. Each code is tied to exactly one payload class in Receiver.
     */
    private static final int MSG_CONNECTION_STATE_CHANGE = 1;
    private static final int MSG_SERVICES_DISCOVERED = 2;
    private static final int MSG_CHARACTERISTIC_READ = 3;
    private static final int MSG_CHARACTERISTIC_WRITE = 4;
    private static final int MSG_CHARACTERISTIC_CHANGED = 5;
    private static final int MSG_DESCRIPTOR_READ = 6;
    private static final int MSG_DESCRIPTOR_WRITE = 7;
    private static final int MSG_RELIABLE_WRITE_COMPLETED = 8;

    /**
     * Logs every state change as a "BtCycle" event containing the state name, the raw status and
     * success=true. A DISCONNECTED event that arrives after cleanup() is logged and then returns
     * without posting. Any other state, or any state before cleanup(), is posted first and logged
     * afterwards.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {

        // After cleanup the handler no longer delivers messages, so a late disconnect is logged
        // here and goes no further.
        if (mIsFinished && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
            Map<String, String> attrs = new HashMap<>();
            attrs.put("bt_cycle", BluetoothUtils.getBluetoothGattStateString(newState));
            attrs.put("bt_status", String.valueOf(status));
            attrs.put("success", String.valueOf(true));
            CardReaderManager.getInstance().logToPythia(new PythiaReaderLibLogEvent("BtCycle", attrs));
            return;
        }

        // The status is auto-boxed into the Integer held by GattMessage.
        mHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE,
                new GattConnectionStateChange(gatt, status, newState)).sendToTarget();


        Map<String, String> attrs = new HashMap<>();
        attrs.put("bt_cycle", BluetoothUtils.getBluetoothGattStateString(newState));
        attrs.put("bt_status", String.valueOf(status));
        attrs.put("success", String.valueOf(true));
        CardReaderManager.getInstance().logToPythia(new PythiaReaderLibLogEvent("BtCycle", attrs));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mHandler.obtainMessage(MSG_SERVICES_DISCOVERED,
                new GattMessage(gatt, status)).sendToTarget();
    }

    /**
     * characteristic.getValue() is read here on the stack's thread, so the callback sees the bytes
     * as they were when the read completed.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        mHandler.obtainMessage(
                MSG_CHARACTERISTIC_READ,
                new GattCharateristicMessage(gatt, characteristic, status, characteristic.getValue())
        ).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        mHandler.obtainMessage(
                MSG_CHARACTERISTIC_WRITE,
                new GattCharateristicMessage(gatt, characteristic, status, characteristic.getValue())
        ).sendToTarget();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // A changed notification has no status, so null is stored; the Receiver branch for this
        // code does not read it.
        mHandler.obtainMessage(MSG_CHARACTERISTIC_CHANGED,
                new GattCharateristicMessage(gatt, characteristic, null, characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status) {
        // Same snapshot approach as characteristics: descriptor.getValue() is captured when the
        // event arrives.
        mHandler.obtainMessage(
                MSG_DESCRIPTOR_READ,
                new GattDescriptorMessage(gatt, descriptor, status, descriptor.getValue())
        ).sendToTarget();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        mHandler.obtainMessage(
                MSG_DESCRIPTOR_WRITE,
                new GattDescriptorMessage(gatt, descriptor, status, descriptor.getValue())
        ).sendToTarget();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        mHandler.obtainMessage(MSG_RELIABLE_WRITE_COMPLETED,
                new GattMessage(gatt, status)).sendToTarget();
    }

    /**
     * Payload for MSG_CONNECTION_STATE_CHANGE; it adds the new profile state to the gatt and
     * status.
     */
    class GattConnectionStateChange extends GattMessage {

        private int mNewState;

        GattConnectionStateChange(BluetoothGatt gatt, Integer status, int newState) {
            super(gatt, status);
            mNewState = newState;
        }

        int getNewState() {
            return mNewState;
        }

    }

    /**
     * Base payload shared by all message codes. The status is a boxed Integer so that events
     * without a status can carry null.
     */
    class GattMessage {

        private BluetoothGatt mBluetoothGatt;

        private Integer mStatus;

        GattMessage(BluetoothGatt gatt, Integer status) {
            mBluetoothGatt = gatt;
            mStatus = status;
        }

        public BluetoothGatt getBluetoothGatt() {
            return mBluetoothGatt;
        }

        public Integer getStatus() {
            return mStatus;
        }
    }

    /**
     * Payload for characteristic read, write and changed events. The array reference is stored as
     * given, without being copied here.
     */
    class GattCharateristicMessage extends GattMessage {

        private BluetoothGattCharacteristic mCharacteristic;
        private final byte[] mValue;

        GattCharateristicMessage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Integer status, byte[] value) {
            super(gatt, status);
            mCharacteristic = characteristic;
            mValue = value;
        }

        BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        public byte[] getValue() {
            return mValue;
        }
    }

    /**
     * Payload for descriptor read and write events. It holds the value array in the same way as
     * GattCharateristicMessage.
     */
    class GattDescriptorMessage extends GattMessage {

        private BluetoothGattDescriptor mDescriptor;
        private final byte[] mValue;

        GattDescriptorMessage(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, Integer status, byte[] value) {
            super(gatt, status);
            mDescriptor = descriptor;
            mValue = value;
        }

        BluetoothGattDescriptor getDescriptor() {
            return mDescriptor;
        }

        public byte[] getValue() {
            return mValue;
        }
    }
}
