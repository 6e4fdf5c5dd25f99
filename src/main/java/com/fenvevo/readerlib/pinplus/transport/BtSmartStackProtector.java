/*
 * Serialises GATT operations on one connection so that at most one action is in progress at a
 * time. Callers add read, write, descriptor and notification actions to mActionQueue. The running
 * action is handed as a message to a worker HandlerThread, whose BtSmartDispatcher performs it.
 * Results come back through BtSmartReceiver on its own thread: a successful read or write result
 * clears the current action, starts the next one and informs the owner, while a failed status, or
 * an attempt to run while disconnected, ends in onFatalError. The expected order is connect(),
 * then onConnected (which creates the worker), then discoverServices() and queued actions, and
 * finally disconnect(), close() and cleanup().
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the BTSmart requests via a Message Dispatcher,
 * making sure that only one request is running at a time.
 */
public class BtSmartStackProtector implements BtSmartReceiver.Callback {

    /**
     * Events reported to the owner. Read and write events carry the value snapshot taken by
     * BtSmartReceiver.
     */
    public interface Callback {

        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value);

        public void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value);

        public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, byte[] value);

        public void onDescriptorWritten(BluetoothGattDescriptor descriptor, byte[] value);

        public void onConnected();

        public void onDisconnected();

        public void onServicesDiscovered();

        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);

        public void onFatalError();

    }

    // Message types handled by the BtSmartDispatcher
    private static final int MSG_DISCOVER_SERVICES = 10;
    private static final int MSG_READ_CHARACTERISTIC = 20;
    private static final int MSG_WRITE_CHARACTERISTIC = 30;
    private static final int MSG_READ_DESCRIPTOR = 40;
    private static final int MSG_WRITE_DESCRIPTOR = 50;
    private static final int MSG_ENABLE_CHARACTERISTIC_NOTIFICATION = 60;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to CONNECTING or DISCONNECTING when a request is made here, and overwritten by each
     * state-change event. executeNextAction only runs actions while this is STATE_CONNECTED.
     */
    private int mConnectionState;
    /**
     * Null until the first CONNECTED event, so discoverServices() and every action's execute()
     * require a connection first. It is replaced on each reconnection.
     */
    private Handler mBTSmartHandler;
    /**
     * Passed to connectGatt. It calls this object back on its own thread.
     */
    private final BtSmartReceiver mBtSmartReceiver;
    private final BtActionQueue mActionQueue;
    private Context mContext;
    private Callback mCallback;

    /**
     * The receiver is created before connect(), which hands it to connectGatt. If no adapter
     * exists, onFatalError is called from inside the constructor.
     */
    BtSmartStackProtector(Context context, Callback callback) {
        super();
        mContext = context;
        mCallback = callback;
        mActionQueue = new BtActionQueue();
        mBtSmartReceiver = new BtSmartReceiver(this);
        boolean initSuccess = initializeBluetooth();
        if (!initSuccess) {
            mCallback.onFatalError();
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    private boolean initializeBluetooth() {
        // The adapter is looked up only once. BluetoothAdapter.getDefaultAdapter() returns null on
        // hardware without Bluetooth.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("Unable to initialize Bluetooth adapter");
                return false;
            }
        }
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through calling the callback class
     */
    public boolean connect(final String address) {
        boolean result = false;
        if (mBluetoothAdapter != null && address != null) {
            // The previous connection's GATT must be released with close() first; otherwise a
            // second connect() throws instead of reusing it.
            if (mBluetoothGatt != null) {
                throw new RuntimeException("BluetoothGATT not null");
            }

            final BluetoothDevice device = mBluetoothAdapter
                    .getRemoteDevice(address);

            if (device == null) {
                Log.w("Device not found. Unable to connect.");
            } else {

                // We want to directly connect to the device, so we are setting
                // the
                // autoConnect parameter to false.
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                new StringBuilder().append("Connect to Gatt of ")
                        .append(device).toString();
                // The GATT is stored immediately, and is overwritten again by the instance
                // delivered with STATE_CONNECTED.
                mBluetoothGatt = device.connectGatt(mContext, false, mBtSmartReceiver);
                result = true;
            }
        }
        return result;
    }

    /**
     * Has no effect once the state is DISCONNECTING or DISCONNECTED, so repeated calls are
     * harmless. The GATT object is kept until close().
     */
    void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
            return;
        }

        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTING
                && mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT and nulls it, which allows connect() to be called again.
     */
    protected void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Empties both queues, stops the worker looper and then stops the receiver thread. The GATT
     * itself is left to close().
     */
    public void cleanup() {
        clearQueue();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
        mBtSmartReceiver.cleanup();
    }

    /**
     * Clears two levels: actions still waiting in mActionQueue, and messages already posted to the
     * worker but not yet run.
     */
    void clearQueue() {
        mActionQueue.clear();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.removeCallbacksAndMessages(null);
        }
    }

    BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    public boolean isConnected() {
        return (mBluetoothGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Posted straight to the worker instead of going through mActionQueue. Its result still calls
     * onActionExecuted in onServicesDiscovered.
     */
    void discoverServices() {
        mBTSmartHandler.obtainMessage(MSG_DISCOVER_SERVICES, mBluetoothGatt).sendToTarget();
    }

    void increaseConnectionPriority() {
        // Called on the GATT directly from the caller's thread, without using the worker.
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * Runs on the receiver thread. On CONNECTED, the gatt is adopted before initHandler() so the
     * new dispatcher is bound to it, and the worker exists before onConnected, which may queue
     * actions. On DISCONNECTED, the current action is cleared because its result will never arrive
     * and would otherwise block executeNextAction. Any other state only updates mConnectionState.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        mConnectionState = newState;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothGatt = gatt;
            initHandler();
            mCallback.onConnected();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mActionQueue.clear();
            mActionQueue.onActionExecuted();
            mCallback.onDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The current action is cleared, but the next queued action is not started from here.
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mCallback.onServicesDiscovered();
        } else {
            Log.e("Discovery failed! Status code:"
                    + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    /**
     * Quits any previous worker looper and starts a new thread with a dispatcher bound to the
     * current mBluetoothGatt. The dispatcher's fatal errors are forwarded to the owner.
     */
    private void initHandler() {
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
        HandlerThread handlerThread = new HandlerThread("BtSmart-Worker");
        handlerThread.start();
        BtSmartDispatcher dispatcher = new BtSmartDispatcher(mBluetoothGatt,
                new BtSmartDispatcher.Callback() {

                    @Override
                    public void onFatalError() {
                        mCallback.onFatalError();
                    }
                });
        mBTSmartHandler = new Handler(handlerThread.getLooper(), dispatcher);
    }

    /**
     * On success the next action is posted before the owner is told, so the owner's callback runs
     * while the next operation is already on its way. On failure the queue is not advanced, and
     * onFatalError is reported instead.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicRead(characteristic, value);
        } else {
            Log.e("Error reading characteristic! Status code: "
                    + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // Same sequence as a read: clear the current action, advance the queue on GATT_SUCCESS,
        // then notify the owner; otherwise report a fatal error.
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicWritten(characteristic, value);
        } else {
            Log.e("Error writing characteristic! Status code "
                    + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, int status, byte[] value) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onDescriptorRead(descriptor, value);
        } else {
            Log.e("Error reading mDescriptor! Status code: "
                    + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status, byte[] value) {

        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onDescriptorWritten(descriptor, value);
        } else {
            Log.e("Error writing descriptor! Status code "
                    + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    /**
     * A notification is not the result of a queued action, so the current action is left as it is.
     * executeNextAction returns early if an action is still running.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, byte[] value) {

        mActionQueue.executeNextAction();
        mCallback.onCharacteristicChanged(characteristic, value);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // The status is not checked here; the queue is simply advanced.
        mActionQueue.onActionExecuted();
        mActionQueue.executeNextAction();

    }

    /**
     * LinkedBlockingQueue makes add and remove thread-safe across the caller's thread and the
     * receiver thread. mCurrentAction is the action whose result has not yet arrived.
     */
    class BtActionQueue extends LinkedBlockingQueue<BtSmartServiceAction> {
        // the queue is blocked while this action is running
        private BtSmartServiceAction mCurrentAction;

        @Override
        public boolean add(BtSmartServiceAction object) {
            boolean result = super.add(object);
            // Starts an action immediately only when the queue was idle. For example, with an
            // empty queue and no current action, adding one gives size 1, so executeNextAction
            // removes and runs it. When another action is running, the new one waits for that
            // action's result callback.
            if (mCurrentAction == null && this.size() == 1) {

                executeNextAction();
            }
            return result;
        }

        /**
         * Executes the next action in queue. If Gatt is disconnected it reports
         * a fatal error; if an action is already running, it won't execute any
         * action. This method uses a lock.
         */
        private synchronized void executeNextAction() {
            // Synchronized so that an add from the caller and a result on the receiver thread
            // cannot both remove an action. Being disconnected is treated as fatal even when the
            // queue is empty.
            if (mBluetoothGatt == null
                    || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                Log.e("Device is disconnected, aborting");
                mCallback.onFatalError();
                return;
            }

            if (mCurrentAction != null) {
                Log.w("Already processing action, stack is busy");
                return;
            }

            if (isEmpty()) {
                return;
            }

            // The action is marked current before execute(), so a result arriving on another
            // thread finds it set.
            mCurrentAction = remove();
            mCurrentAction.execute();
        }

        void onActionExecuted() {
            mCurrentAction = null;
        }
    }

    /**
     * execute() only posts a message to the worker. It runs inside the synchronized
     * executeNextAction, and the actual GATT call happens on the worker thread.
     */
    abstract class BtSmartServiceAction {

        abstract void execute();

    }

    class ReadCharacteristicAction extends BtSmartServiceAction {
        private final BluetoothGattCharacteristic mCharacteristic;

        private ReadCharacteristicAction(
                BluetoothGattCharacteristic characteristic) {
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            // The characteristic travels as msg.obj, and the dispatcher interprets it according to
            // the message code.
            mBTSmartHandler
                    .obtainMessage(
                            MSG_READ_CHARACTERISTIC,
                            mCharacteristic).sendToTarget();
        }

    }

    public void addReadCharacteristicAction(
            BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new ReadCharacteristicAction(characteristic));
    }

    class WriteCharacteristicAction extends BtSmartServiceAction {

        private final BluetoothGattCharacteristic mCharacteristic;
        private final byte[] mValue;

        WriteCharacteristicAction(BluetoothGattCharacteristic characteristic,
                                  byte[] value) {
            mCharacteristic = characteristic;
            mValue = value;
        }

        @Override
        void execute() {
            // The characteristic and the value are combined into one object so that the dispatcher
            // receives both in a single message.
            Message msg = mBTSmartHandler
                    .obtainMessage(
                            MSG_WRITE_CHARACTERISTIC,
                            new BtSmartDispatcher.CharacteristicWithValue(
                                    mCharacteristic, mValue));
            // The write reaches the worker after a 5 ms delay, unlike the other actions, which are
            // posted without delay.
            mBTSmartHandler.sendMessageDelayed(msg, 5);
        }
    }

    public void addWriteCharacteristicAction(
            BluetoothGattCharacteristic characteristic, byte[] value) {
        mActionQueue.add(new WriteCharacteristicAction(characteristic, value));
    }

    class ReadDescriptorAction extends BtSmartServiceAction {
        private final BluetoothGattDescriptor mDescriptor;

        private ReadDescriptorAction(BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            mBTSmartHandler.obtainMessage(MSG_READ_DESCRIPTOR, mDescriptor).sendToTarget();
        }

    }

    public void addReadDescriptorAction(BluetoothGattDescriptor descriptor) {
        mActionQueue.add(new ReadDescriptorAction(descriptor));
    }

    class WriteDescriptorAction extends BtSmartServiceAction {
        private final BluetoothGattDescriptor mDescriptor;

        private WriteDescriptorAction(BluetoothGattDescriptor descriptor) {
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            mBTSmartHandler.obtainMessage(MSG_WRITE_DESCRIPTOR, mDescriptor).sendToTarget();
        }

    }

    public void addWriteDescriptorAction(BluetoothGattDescriptor descriptor) {
        mActionQueue.add(new WriteDescriptorAction(descriptor));
    }

    /**
     * Clears the current action before posting, because this class receives no result event that
     * would end it. This lets later adds start the next action without waiting.
     */
    class WriteCharacteristicNotification extends BtSmartServiceAction {

        private final BluetoothGattCharacteristic mCharacteristic;

        WriteCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            mActionQueue.onActionExecuted();
            mBTSmartHandler.obtainMessage(MSG_ENABLE_CHARACTERISTIC_NOTIFICATION, mCharacteristic).sendToTarget();
        }
    }

    /**
     * Goes through the queue like the other actions, so it is run only after the action ahead of
     * it.
     */
    public void addCharacteristicNotificationAction(BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new WriteCharacteristicNotification(characteristic));
    }

}
