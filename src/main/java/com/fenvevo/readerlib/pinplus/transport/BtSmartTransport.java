/*
 * Drives a Bluetooth Low Energy link to a card reader through a BtSmartStackProtector, which
 * queues GATT actions and reports results back through the anonymous Callback built in the
 * constructor. The constructor runs prepare and then connect. A connection leads to service
 * discovery, and the first matching service goes to the subclass hook. Power-state notifications
 * then drive wake-up, optional bonding, and finally enabling notifications on the read
 * characteristic. When the write of that characteristic's configuration descriptor completes, the
 * transport is ready. Outgoing data is encoded and queued in 20-byte writes, and incoming chunks
 * go to mCacheManager; a complete message comes back through onMessageComplete. One atomic flag
 * makes cleanup run once and silences every later callback.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.PythiaReaderLibLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.CacheManager;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.BluetoothUtils;
import com.fenvevo.readerlib.pinplus.util.ChunkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base implementation for Bluetooth Smart based transport implementations.
 */
abstract class BtSmartTransport implements CacheManager.MessageCompleteListener, PinPlusTransport {


    /**
     * Standard Client Characteristic Configuration descriptor UUID; writing it turns notifications
     * on, and a completed write of it on the read characteristic is what marks the transport
     * ready.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Wake-up timeouts are chosen in onPowerStateRead: 6000 ms when the matched service is the
     * Lite V2 service, 5000 ms for an Air reporting an unsecured OFF, and 3000 ms otherwise.
     */
    private static final int WAKEUP_TIMEOUT_PIN_PLUS_LITE_V2_MS = 6000;
    private static final int WAKEUP_TIMEOUT_MS = 3 * 1000;
    private static final int WAKEUP_TIMEOUT_AIR_UNSECURED_MS = 5 * 1000;
    /**
     * Compared against the first byte of a power-state notification; the OFF pair triggers a
     * wake-up write and the ON pair starts the boot sequence.
     */
    private static final int DEVICE_POWER_STATE_OFF = 0x30;
    private static final int DEVICE_POWER_STATE_OFF_UNSECURED = 0x33;
    private static final int DEVICE_POWER_STATE_ON = 0x31;
    private static final int DEVICE_POWER_STATE_ON_UNSECURED = 0x34;

    // size of bluetooth packages sent from reader to device
    private static final int CHUNK_SIZE = 20;

    private final TransportListener mTransportListener;
    /**
     * Set by the first NACK after each sendData, so a repeated NACK for the same request is
     * dropped in shouldForwardMessage; sendData clears it.
     */
    private boolean mNackReceived;

    /**
     * Only ever switched from false to true, through compareAndSet in cleanup, so a transport
     * instance cannot be reused after teardown.
     */
    private AtomicBoolean mIsCleanupInProgress = new AtomicBoolean(false);

    /**
     * These stay null until assigned outside this class; onDeviceBonded treats a null read
     * characteristic as service discovery not having finished yet.
     */
    BluetoothGattCharacteristic mReadCharacteristic;
    BluetoothGattCharacteristic mPowerStateCharacteristic;
    CacheManager mCacheManager;
    BluetoothGattCharacteristic mWriteCharacteristic;
    private BroadcastReceiver mBluetoothBondingStateReceiver;
    /**
     * mIsTransportBooting is set by the first ON power state and mIsTransportReady by the
     * descriptor write; cleanBt clears both, and onPowerStateRead uses them to ignore repeated ON
     * and to disconnect on a later OFF.
     */
    private boolean mIsTransportBooting;
    private boolean mIsTransportReady;
    private final Context mContext;
    final ReaderParameters mReaderParameters;
    /**
     * Boxed so it can be null after cleanup; the comparisons with the int constants unbox it.
     */
    private Byte mPowerState;
    private final Handler mTimeoutHandler;
    BluetoothGattCharacteristic mWakeCharacteristic;

    private BtSmartStackProtector mBtSmartStackProtector;
    /**
     * Number of chunk writes on the write characteristic still awaiting completion; onMessageSent
     * fires when it reaches zero.
     */
    private int mChunksToSend = 0;

    /**
     * True while a heartbeat is posted but not yet run, so sendHeartBeat schedules at most one at
     * a time.
     */
    private boolean mIsSendingHeartBeat;
    /**
     * The flag is cleared before the write is queued, and the completed wake write calls
     * sendHeartBeat again from onCharacteristicWritten; together they form a repeating heartbeat
     * about every 500 ms while isHeartbeatRequired holds.
     */
    private Runnable mHeartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Heartbeat: write 0x00 to the wake characteristic
            mIsSendingHeartBeat = false;
            mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic, new byte[]{0x00});
        }
    };
    private Handler mHeartBeatHandler;

    /**
     * UUID of the service matched in handleServicesDiscovered; it is only used to pick the Lite V2
     * wake-up timeout.
     */
    private UUID mServiceFound;

    /**
     * Tries to open a connection to the specified device
     */
    public BtSmartTransport(final Context context, final TransportListener transportListener, ReaderParameters parameters) {
        mContext = context;
        mTransportListener = transportListener;
        mReaderParameters = parameters;
        // A Handler built without a Looper binds to the calling thread's looper, so the object
        // must be created on a thread that has one.
        mTimeoutHandler = new Handler();
        mHeartBeatHandler = new Handler();
        // Each callback returns early once cleanup has started, so GATT events arriving after
        // teardown cannot restart the connection flow.
        mBtSmartStackProtector = new BtSmartStackProtector(mContext, new BtSmartStackProtector.Callback() {

            @Override
            public void onDescriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {
                if (isCleanupInProgress()) {
                    return;
                }
                // Only the configuration descriptor write on the read characteristic counts; any
                // other descriptor write is ignored.
                if (descriptor.getCharacteristic().equals(mReadCharacteristic) && descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {

                    mIsTransportBooting = false;
                    mIsTransportReady = true;
                    onTransportReady();
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {

            }

            @Override
            public void onConnected() {
                if (isCleanupInProgress()) {
                    return;
                }
                BtSmartTransport.this.onDeviceConnected();
            }

            @Override
            public void onDisconnected() {
                if (isCleanupInProgress()) {
                    return;
                }
                // Cleanup runs before the listener is told; the listener gets
                // onTransportDisconnected here, not onFatalTransportError.
                cleanup();
                mTransportListener.onTransportDisconnected();
            }

            @Override
            public void onFatalError() {
                if (isCleanupInProgress()) {
                    return;
                }
                BtSmartTransport.this.onCommunicationFailed();
            }

            @Override
            public void onServicesDiscovered() {
                if (isCleanupInProgress()) {
                    return;
                }
                BtSmartTransport.this.handleServicesDiscovered();
            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value) {

            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, byte[] value) {
                if (isCleanupInProgress()) {
                    return;
                }
                // Write completions on the data characteristic count down the queued chunks; for
                // example, three queued chunks set the count to 3, and onMessageSent fires on the
                // third completion.
                if (characteristic.equals(mWriteCharacteristic)) {
                    mChunksToSend--;
                    if (mChunksToSend == 0) {
                        mTransportListener.onMessageSent();
                    }
                } else if (characteristic.equals(mWakeCharacteristic)) {
                    // A completed write to the wake characteristic is what keeps the heartbeat
                    // loop going.
                    if (isHeartbeatRequired()) {
                        sendHeartBeat();
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
                if (isCleanupInProgress()) {
                    return;
                }
                // Power-state changes drive the wake and boot logic; read-characteristic data goes
                // to mCacheManager, which sendData resets before each request.
                if (characteristic.equals(mPowerStateCharacteristic)) {
                    onPowerStateRead(value);
                } else if (characteristic.equals(mReadCharacteristic)) {
                    mCacheManager.addChunk(value);
                }
            }
        });
        // prepare runs inside this superclass constructor, before connect, so it sees subclass
        // fields before their initializers have run.
        prepare();


        final Map<String, String> eventParams = new HashMap<>();
        // If connect returns false, the transport fails at once, and the constructor still
        // completes; both outcomes log a BtCycle event carrying the success flag.
        if (!mBtSmartStackProtector.connect(mReaderParameters.getAddress())) {
            onCommunicationFailed();
            eventParams.put("bt_cycle", "call_to_gatt");
            eventParams.put("success", "false");
            CardReaderManager.getInstance().logToPythia(new PythiaReaderLibLogEvent("BtCycle",
                    eventParams));
        } else {
            eventParams.put("bt_cycle", "call_to_gatt");
            eventParams.put("success", "true");
            CardReaderManager.getInstance().logToPythia(new PythiaReaderLibLogEvent("BtCycle",
                    eventParams));
        }
    }

    private void onPowerStateRead(byte[] powerStates) {
        // Only the first byte is read; an empty value throws ArrayIndexOutOfBoundsException.
        mPowerState = powerStates[0];
        if (mPowerState == DEVICE_POWER_STATE_OFF
                || mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED) {
            // An OFF received after boot has started means the reader went back to sleep; the link
            // is dropped rather than woken again.
            if (mIsTransportReady || mIsTransportBooting) {
                // Avoid an endless loop if device returns DEVICE_POWER_STATE_OFF continuously
                mBtSmartStackProtector.disconnect();

                return;
            }
            // Queues the subclass wake-up bytes and arms a timeout; only onDevicePoweredOn or
            // cleanBt clear the timeout, so if no ON arrives in time the transport fails.
            mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic, getWakeUpMessage());

            int wakeUpTimeoutMs = WAKEUP_TIMEOUT_MS;

            // The Air unsecured check comes first; for example, an Air reporting 0x33 gets 5000 ms
            // even if the Lite V2 service was matched.
            if (mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED &&
                    mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
                wakeUpTimeoutMs = WAKEUP_TIMEOUT_AIR_UNSECURED_MS;
            } else if (BtSmartGmxTransport.GMX_PIN_LITE_V2_SERVICE_UUID.equals(mServiceFound)) {
                wakeUpTimeoutMs = WAKEUP_TIMEOUT_PIN_PLUS_LITE_V2_MS;
            }

            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.w("Wakeup timeout reached");
                    onCommunicationFailed();
                }
            }, wakeUpTimeoutMs);

        } else if (mPowerState == DEVICE_POWER_STATE_ON
                || mPowerState == DEVICE_POWER_STATE_ON_UNSECURED) {
            // ON is acted on once; the first ON sets mIsTransportBooting, and later ON reports are
            // ignored while booting or ready.
            if (mIsTransportReady) {
                return;
            }
            if (mIsTransportBooting) { // Avoid receive power on twice
                return;
            }
            mIsTransportBooting = true;
            onDevicePoweredOn();
        }
    }

    private void onDevicePoweredOn() {
        if (isHeartbeatRequired()) {
            sendHeartBeat();
        }

        // Only a secured ON from an Air or Lite reader goes through the bond check; unsecured ON
        // and other readers go straight to enabling notifications. Both branches cancel the
        // pending wake-up timeout.
        if (mPowerState == DEVICE_POWER_STATE_ON
                && (mReaderParameters.getReaderType() == ReaderType.PINPLUS_AIR || mReaderParameters.isPinLite())) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            // After a 2000 ms delay, the link is rechecked (internal builds skip this check) and
            // the bond state is read from the GATT device.
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTimeoutHandler.removeCallbacksAndMessages(null);
                    if (!CardReaderManager.getInstance().isInternalBuild()) {
                        if (!mBtSmartStackProtector.isConnected()) {
                            Log.w("Transport no longer connected");
                            BtSmartTransport.this.onCommunicationFailed();
                            return;
                        }
                    }
                    BluetoothDevice bluetoothDevice = mBtSmartStackProtector.getGatt().getDevice();
                    int actualBondState = bluetoothDevice.getBondState();
                    StringBuilder stringBuilder = new StringBuilder().append("Bond state ");
                    stringBuilder.append(BluetoothUtils.getBondStateString(actualBondState));
                    // An unbonded reader gets the broadcast receiver registered before the bond
                    // request, so the state changes it triggers are not missed.
                    if (actualBondState != BluetoothDevice.BOND_BONDED) {
                        initBondingStateReceiver();
                        bondDevice(bluetoothDevice);
                    } else {
                        onDeviceBonded();
                    }

                }
            }, 2000);

        } else {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            onReadyToCommunicate();
        }
    }

    /**
     * Listens for bond-state broadcasts and ignores those for other addresses. BONDING pauses the
     * init timeout, BONDED continues through onDeviceBonded, and a drop to NONE either fails
     * (coming from BONDING) or asks for a new bond (coming from BONDED). cleanBt unregisters the
     * receiver.
     */
    private void initBondingStateReceiver() {
        mBluetoothBondingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                final Bundle extras = intent.getExtras();
                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (!mReaderParameters.getAddress().equals(device.getAddress())) {
                            StringBuilder stringBuilder = new StringBuilder().append("Ignoring bonding change event from ");
                            stringBuilder.append(device.getName());
                            return;
                        }
                        int oldBondState = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int newBondState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
                        StringBuilder stringBuilder1 = new StringBuilder().append(device.getName());
                        stringBuilder1.append(": ");
                        stringBuilder1.append("Bond state changed from ");
                        stringBuilder1.append(BluetoothUtils.getBondStateString(oldBondState));
                        stringBuilder1.append(" to ");
                        stringBuilder1.append(BluetoothUtils.getBondStateString(newBondState));
                        switch (newBondState) {
                            case BluetoothDevice.BOND_NONE:
                                if (oldBondState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + device.getName());
                                    onBondingFailed();
                                } else if (oldBondState == BluetoothDevice.BOND_BONDED) {
                                    // device has been unbonded, but we still want to bond
                                    bondDevice(device);
                                }
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                StringBuilder stringBuilder12 = new StringBuilder().append("Bonding to ");
                                stringBuilder12.append(device.getName());
                                // stop retry timer while user is interacting with bonding request
                                mTransportListener.cancelInitTimeout();
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                onDeviceBonded();
                                break;
                        }
                        break;
                    default:
                        Log.w("Unhandled action " + action);
                }

            }
        };

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothBondingStateReceiver, intentFilter);
    }

    private void onBondingFailed() {
        Log.w("onBondingFailed()");
        onCommunicationFailed();
    }

    private void bondDevice(BluetoothDevice device) {
        // createBond is public from API 19; on older releases it is called by reflection, and
        // failures there are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            device.createBond();
        } else {
            try {
                Method createBond = BluetoothDevice.class.getMethod("createBond");
                createBond.invoke(device);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            Log.e("Error while bonding!");
        }
    }

    /**
     * Restarts the init timeout that BONDING cancelled. A null read characteristic means bonding
     * ran before services were found, so the connection step is redone to rediscover them.
     */
    private void onDeviceBonded() {
        // bonding was successfull, restart retry timer
        mTransportListener.installInitTimeout();

        if (mReadCharacteristic == null) {
            Log.w("Bonding triggered before service discovery, triggering services discovery again");
            onDeviceConnected();
        } else {
            onReadyToCommunicate();
        }
    }

    /**
     * Readiness is not set here; it follows when the queued descriptor write completes in
     * onDescriptorWritten.
     */
    private void onReadyToCommunicate() {
        setCharacteristicNotification(mReadCharacteristic, true);
    }

    @Override
    public boolean isConnected() {
        // True only when the GATT link is up and the notification descriptor write on the read
        // characteristic has completed.
        return mBtSmartStackProtector.isConnected() && mIsTransportReady;
    }


    /**
     * Connection priority is raised only on API 21 and above; the discovery result comes back
     * through onServicesDiscovered.
     */
    private void onDeviceConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSmartStackProtector.increaseConnectionPriority();
        }


        StringBuilder stringBuilder = new StringBuilder().append("Connected to GATT server on name: ");
        stringBuilder.append(mBtSmartStackProtector.getGatt().getDevice().getName());
        stringBuilder.append(" / address: ");
        stringBuilder.append(mBtSmartStackProtector.getGatt().getDevice().getAddress());
        mBtSmartStackProtector.discoverServices();
    }

    private void handleServicesDiscovered() {
        final BluetoothGatt gatt = mBtSmartStackProtector.getGatt();
        // UUIDs are tried in the subclass's list order, and the first one present on the device
        // wins; if none is present, the transport fails.
        for (UUID uuid : getPinPlusServiceUUUIDs()) {
            if (mBtSmartStackProtector.getGatt().getService(uuid) != null) {
                onServiceFound(gatt.getService(uuid));
                return;
            }
        }
        Log.e("'Discovery failed: No PIN+ Service found");
        onCommunicationFailed();
    }


    @Override
    public synchronized void sendData(byte[] data) {
        if (mChunksToSend != 0) { // Safety measure to prevent still sending last chunks
            Log.w("Queue not empty, clearing queue");
            mBtSmartStackProtector.clearQueue();
            mChunksToSend = 0;
        }
        mNackReceived = false;
        if (!isConnected()) { // Check if device is connected and enabled
            Log.w("Device not connected");
            onCommunicationFailed();
            return;
        }

        // Clears any partial response before the new request. The encoded bytes are split into
        // chunks of CHUNK_SIZE, and the chunk count is set before the writes are queued so
        // completions are counted against it.
        mCacheManager.reset();
        List<byte[]> chunks = ChunkUtil.chunk(encodeData(data), CHUNK_SIZE);
        mChunksToSend = chunks.size();
        for (byte[] chunk : chunks) {
            mBtSmartStackProtector.addWriteCharacteristicAction(mWriteCharacteristic, chunk);
        }
    }

    /**
     * Heartbeats apply only to Pin Lite readers and only below API 21.
     */
    private boolean isHeartbeatRequired() {
        if (!mReaderParameters.isPinLite()) {
            // BT Heartbeat is required only on Android < 5 for Pin+ lite
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The pending flag makes repeated calls within the 500 ms delay collapse into one posted
     * heartbeat.
     */
    private synchronized void sendHeartBeat() {
        if (mIsSendingHeartBeat) {
            return;
        }
        mHeartBeatHandler.postDelayed(mHeartBeatRunnable, 500);
        mIsSendingHeartBeat = true;
    }

    /**
     * Queues local notification enabling and then the configuration descriptor write. A null
     * characteristic or GATT, or a missing descriptor, throws on internal builds and fails the
     * transport otherwise. The notification action is queued whatever the enabled argument is.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (characteristic == null || mBtSmartStackProtector.getGatt() == null) {
            Log.w("Characteristic can not be null");
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throw new IllegalStateException("Characteristic or Gatt can not be null. characteristic = " + characteristic +
                        ". mBtSmartStackProtector.getGatt()= " + mBtSmartStackProtector.getGatt()
                );
            }
            onCommunicationFailed();
            return;
        }

        mBtSmartStackProtector.addCharacteristicNotificationAction(characteristic);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throwMissingDescriptorException(characteristic, descriptor);
            } else {
                onCommunicationFailed();
            }
            return;
        }

        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        mBtSmartStackProtector.addWriteDescriptorAction(descriptor);
    }

    /**
     * Always throws; its only caller passes a null descriptor.
     */
    private void throwMissingDescriptorException(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        String details = "characteristic = " + characteristic + "\n";
        details += "descriptor = " + descriptor + "\n";

        throw new IllegalStateException("Descriptor of characteristic cannot be null:\n" +
                details
        );
    }

    @Override
    public void onMessageComplete(final byte[] bytes) {
        final byte[] decoded = decode(bytes);
        if (shouldForwardMessage(decoded)) {
            mTransportListener.onReceive(decoded);
        }
    }

    /**
     * Null, empty and unparseable responses are always forwarded. Only the first NACK after a
     * sendData is forwarded; later NACKs are dropped until the next sendData.
     */
    private boolean shouldForwardMessage(byte[] response) {
        if (response == null || response.length == 0) {
            return true;
        }

        try {
            BaseMessage message = new BaseMessage(response, true);
            if (message.isNack()) {
                if (mNackReceived) { // Ignore second nack package
                    return false;
                }
                mNackReceived = true;
            }
        } catch (PinPlusParseErrorException e) { // Message cannot be parsed

        }
        return true;
    }

    /**
     * The ready flag can be cleared by cleanup while the reader wakes; in that case the listener
     * gets a fatal error instead of onTransportReady.
     */
    void sendTransportReady() {
        if (!mIsTransportReady) {
            Log.e("Transport has been disconnected while waiting for reader to wake up");
            onCommunicationFailed();
            return;
        }

        mTransportListener.onTransportReady();
    }

    private void onServiceFound(BluetoothGattService service) {
        // The UUID is stored before the subclass hook runs, so the hook and the later wake-up
        // timeout choice can rely on it.
        mServiceFound = service.getUuid();

        // (Re-) set characteristics
        onPinPlusServiceFound(service);
    }

    /**
     * Protected, so a subclass can override it to add steps before reporting readiness through
     * sendTransportReady.
     */
    protected void onTransportReady() {
        sendTransportReady();
    }

    /**
     * The listener hears onFatalTransportError at most once; once cleanup has started, later calls
     * return early.
     */
    protected void onCommunicationFailed() {
        Log.e("onCommunicationFailed()");
        if (isCleanupInProgress()) {
            return;
        }
        cleanup();
        mTransportListener.onFatalTransportError();
    }

    @Override
    public void cleanup() {
        // compareAndSet lets exactly one caller run cleanBt, even when disconnect and failure
        // paths race.
        if (mIsCleanupInProgress.compareAndSet(false, true)) {
            cleanBt();
        }
    }

    @Override
    public void disconnect() {
        // Does not clean up by itself; teardown happens when the protector reports onDisconnected.
        mBtSmartStackProtector.disconnect();
    }

    /**
     * Order matters: the receiver is unregistered, flags and power state reset, timers and
     * heartbeats cancelled, and the action queue cleared, all before disconnect. The calling
     * thread then blocks for 100 ms between disconnect and close.
     */
    private void cleanBt() {
        if (mBluetoothBondingStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBondingStateReceiver);
            mBluetoothBondingStateReceiver = null;
        }

        mIsTransportReady = false;
        mIsTransportBooting = false;
        mPowerState = null;
        mTimeoutHandler.removeCallbacksAndMessages(null);

        mHeartBeatHandler.removeCallbacksAndMessages(null);
        mBtSmartStackProtector.cleanup();
        mBtSmartStackProtector.disconnect();

        SystemClock.sleep(100);

        mBtSmartStackProtector.close();
    }

    private boolean isCleanupInProgress() {
        if (mIsCleanupInProgress.get()) {
            return true;
        }
        return false;
    }

    /**
     * Identity by default; a subclass can override decode and encodeData to transform incoming and
     * outgoing bytes.
     */
    protected byte[] decode(byte[] bytes) {
        return bytes;
    }

    protected byte[] encodeData(byte[] data) {
        return data;
    }

    /**
     * Ordered candidate service UUIDs; the first one present on the device is used.
     */
    protected abstract List<UUID> getPinPlusServiceUUUIDs();

    /**
     * Bytes written to the wake characteristic when the reader reports an OFF state.
     */
    protected abstract byte[] getWakeUpMessage();

    protected abstract void onPinPlusServiceFound(BluetoothGattService service);

    abstract void prepare();
}
