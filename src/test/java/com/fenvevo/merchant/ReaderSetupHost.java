package com.fenvevo.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;

import de.iosphere.sumup.pinplus.manchesterlib.PinPlusCableReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The system around the PIN+ reader setup under Robolectric, joining ProgramHost's main loop: the Bluetooth adapter and
 * its broadcasts, the system's dialog that asks to switch Bluetooth on, PIN+ readers in Bluetooth LE range (their
 * advertising and their GATT side), the USB port and its permission dialog, and location services. The reader behind
 * Bluetooth and USB is the PIN+ reader of the Manchester stand-in (PinPlusCableReader). Where a shadow
 * leaves a step to the test, its own test calls do it: ShadowBluetoothAdapter.setEnabled (the user switches
 * Bluetooth), ShadowBluetoothLeScanner.addScanResult (a reader advertises), ShadowBluetoothDevice.setName /
 * setCreatedBond / setGattConnectionInterceptor and ShadowBluetoothGatt.addDiscoverableService /
 * allowCharacteristicNotification / setGattCallback / notifyConnection (the reader's GATT side),
 * ShadowUsbManager.addOrUpdateUsbDevice / removeUsbDevice (a USB device plugged in or out) and
 * ShadowLocationManager.setLocationEnabled. The broadcasts the system sends (Bluetooth state, bond state, USB
 * permission) are sent here; USB data and the permission dialog go through the shadows below.
 */
class ReaderSetupHost {

    // the main loop's time per step of 10 ms: the scans' periods and the app's timeouts pass a few times faster
    private static final long STEP_MS = 50;

    // the GATT table of the readers
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The reader's GATT table. The Air service gets the first four characteristics and the other
     * service gets GMX_DATA alone.
     */
    private static final UUID AIR_WRITE = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    private static final UUID AIR_READ = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");
    private static final UUID AIR_POWER_STATE = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
    private static final UUID AIR_CONNECT = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");
    private static final UUID GMX_DATA = UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");
    private static final byte POWER_STATE_ON = 0x31;
    /**
     * Answers go back in notifications of at most 20 bytes. For example, a 45-byte answer goes as
     * 20, 20 and 5.
     */
    private static final int CHUNK_SIZE = 20;

    static final int AIR_VENDOR_ID = 0xfff0;
    static final int AIR_PRODUCT_ID = 0x100;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final ProgramHost mHost;
    private final List<BleReader> mReaders = new ArrayList<>();
    private final List<Integer> mBluetoothSwitches = new ArrayList<>();
    /**
     * This starts at 0, which is neither STATE_ON nor STATE_OFF, so the first step always
     * announces the adapter's state.
     */
    private int mBroadcastState;

    ReaderSetupHost(ProgramHost host) {
        mHost = host;
        shadowOf(mApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // These statics outlive the test, so whatever the previous test left in them is dropped
        // here.
        UsbPermissionDialog.sRequest = null;
        UsbReaderConnection.sReader = null;
        // From here on, ProgramHost's main loop runs doSystemPart at every step, with 50 ms of app
        // time per step.
        host.setSystemPart(this::doSystemPart, STEP_MS);
    }

    /** The user switches Bluetooth on or off in the system settings. */
    void switchBluetooth(boolean on) {
        shadowOf(mAdapter).setEnabled(on);
        broadcastBluetoothState();
    }

    /** Location services on or off in the system settings. */
    void switchLocation(boolean on) {
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /**
     * A PIN+ reader in Bluetooth LE range, advertising the given service.
     *
     * @param serial its serial number; the end of its Bluetooth name
     */
    BleReader addBleReader(String name, long serial, String address, UUID service, int rssi) {
        BleReader reader = new BleReader(name, serial, address, service, rssi);
        mReaders.add(reader);
        // When Bluetooth is off, the reader is not heard now. broadcastBluetoothState advertises
        // it once the adapter is on.
        if (mAdapter.isEnabled()) {
            reader.advertise();
        }
        return reader;
    }

    /**
     * A USB device plugged in: a PIN+ Air on its cable with the reader stand-in behind it, or any other device.
     */
    UsbDevice plugInUsb(int vendorId, int productId, long serial) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 0, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker",
                "device", "1.0", new UsbConfiguration[]{configuration}, String.valueOf(serial), false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return String.valueOf(serial);
                    }
                });
        // The device appears without permission. Permission comes only through
        // answerUsbPermission(true).
        usbManager().addOrUpdateUsbDevice(device, false);
        // Only this vendor and product get a reader behind the cable. For any other device, out
        // transfers return -1.
        if (vendorId == AIR_VENDOR_ID && productId == AIR_PRODUCT_ID) {
            PinPlusCableReader reader = new PinPlusCableReader();
            reader.setIdentity(serial, "1.0.37.8", 90);
            UsbReaderConnection.plugIn(reader);
        }
        return device;
    }

    void unplugUsb(UsbDevice device) {
        usbManager().removeUsbDevice(device);
        // With no reader, out transfers fail with -1 from now on.
        UsbReaderConnection.sReader = null;
    }

    /** The user answers the system's dialog that asks whether the app may use a USB device. */
    void answerUsbPermission(boolean allow) {
        mHost.runUntil("the USB permission dialog", () -> UsbPermissionDialog.sRequest != null);
        UsbPermissionDialog.Request request = UsbPermissionDialog.sRequest;
        // The request is cleared so that the next call waits for a new request.
        UsbPermissionDialog.sRequest = null;
        if (allow) {
            // Permission is granted before the intent is sent, so the app sees it when the answer
            // arrives.
            usbManager().addOrUpdateUsbDevice(request.mDevice, true);
        }
        try {
            request.mIntent.send(mApplication, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, request.mDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** The states of the Bluetooth adapter, as the system announced them. */
    List<Integer> getBluetoothSwitches() {
        return mBluetoothSwitches;
    }

    /** The system's part at each step of the main loop. */
    private void doSystemPart() {
        broadcastBluetoothState();
        answerBluetoothRequests();
        for (BleReader reader : mReaders) {
            reader.broadcastBondState();
        }
    }

    /** The system tells the apps when the adapter was switched; on, the readers in range are heard again. */
    private void broadcastBluetoothState() {
        int state = mAdapter.getState();
        // Only ON and OFF are announced. States in between are skipped, and so is a state that was
        // already announced.
        if (state == mBroadcastState || (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF)) {
            return;
        }
        // Readers advertise before the broadcast goes out, so their scan results are in place when
        // the app hears the adapter is on.
        if (state == BluetoothAdapter.STATE_ON) {
            for (BleReader reader : mReaders) {
                reader.advertise();
            }
        }
        mApplication.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, mBroadcastState)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        mBroadcastState = state;
        mBluetoothSwitches.add(state);
    }

    /**
     * The system's dialog that asks the user to switch Bluetooth on, over the activity in front: the user allows.
     * (Robolectric keeps one list of the activities started, for all activities.)
     */
    private void answerBluetoothRequests() {
        if (mHost.front() == null) {
            return;
        }
        ShadowActivity front = shadowOf(mHost.front().get());
        ShadowActivity.IntentForResult request = front.peekNextStartedActivityForResult();
        // Only the enable request is answered. Any other started-for-result intent stays in the
        // queue for startRequested.
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            // The request is taken off the queue so that it is answered only once.
            front.getNextStartedActivityForResult();
            switchBluetooth(true);
            front.receiveResult(request.intent, Activity.RESULT_OK, null);
        }
    }

    /** Takes the frames a transport wrote that are complete; for the Bluetooth PIN+, each is followed by its EOM. */
    private static List<byte[]> takeFrames(ByteArrayOutputStream input, int trailer) {
        List<byte[]> frames = new ArrayList<>();
        byte[] bytes = input.toByteArray();
        int start = 0;
        // A frame needs at least 3 bytes before its length can be read. Fewer bytes wait for the
        // next write.
        while (bytes.length - start >= 3) {
            int length = ((bytes[start + 1] & 0x3F) << 8) | (bytes[start + 2] & 0xFF);
            // For example, with byte 1 = 0x00 and byte 2 = 0x04, the length is 4 and the frame
            // spans 11 bytes. With bit 0x80 set in byte 1, it spans 16.
            int end = start + 7 + length + ((bytes[start + 1] & 0x80) != 0 ? 5 : 0);
            // An incomplete frame, or one whose trailer has not arrived yet, stays in the buffer.
            if (bytes.length < end + trailer) {
                break;
            }
            frames.add(Arrays.copyOfRange(bytes, start, end));
            // The trailer is skipped and not handed on with the frame. With a trailer of 2, the
            // next frame starts at end + 2.
            start = end + trailer;
        }
        input.reset();
        // Only the unread remainder is kept, so the next write appends to a partial frame.
        input.write(bytes, start, bytes.length - start);
        return frames;
    }

    /** A PIN+ Air or Bluetooth PIN+ in range: it advertises its service and serves it over GATT. */
    final class BleReader {

        final String mName;
        final BluetoothDevice mDevice;
        private final UUID mService;
        private final int mRssi;
        private final boolean mAir;
        private final PinPlusCableReader mReader = new PinPlusCableReader();
        private int mBroadcastBondState = BluetoothDevice.BOND_NONE;
        volatile int mDeviceInfoReads;

        BleReader(String name, long serial, String address, UUID service, int rssi) {
            mName = name;
            mService = service;
            mRssi = rssi;
            // The advertised service alone decides between the Air's GATT table and the
            // single-characteristic table.
            mAir = BtSmartAirTransport.PINPLUS_AIR_SERVICE_UUIDS.contains(service);
            mReader.setIdentity(serial, "1.0.37.8", 90);
            mDevice = mAdapter.getRemoteDevice(address);
            shadowOf(mDevice).setName(name);
            shadowOf(mDevice).setCreatedBond(true);
            // The interceptor runs when the app connects, and it sets up a new GATT side for each
            // connection.
            shadowOf(mDevice).setGattConnectionInterceptor(this::serve);
        }

        private void advertise() {
            byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(mService.getLeastSignificantBits()).putLong(mService.getMostSignificantBits()).array();
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(new byte[]{2, 0x01, 0x06, 17, 0x07}, 0, 5);
            record.write(uuid, 0, 16);
            shadowOf(mAdapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mDevice,
                    ScanRecord.parseFromBytes(record.toByteArray()), mRssi, System.nanoTime()));
        }

        /** The system tells the apps of a bond the app asked for (createBond bonds at once in the shadow). */
        private void broadcastBondState() {
            // This runs once per reader. After it, mBroadcastBondState is BONDED and the check
            // returns early.
            if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED || mBroadcastBondState != BluetoothDevice.BOND_NONE) {
                return;
            }
            // BONDING and then BONDED are announced, each with the state before it as the previous
            // state.
            for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
                mApplication.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, mBroadcastBondState)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
                mBroadcastBondState = state;
            }
        }

        /** An app connects: the reader's services, then the connection, as the shadow's test calls make them. */
        private void serve(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(mService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write;
            BluetoothGattCharacteristic read;
            BluetoothGattCharacteristic power = null;
            if (mAir) {
                write = characteristic(service, AIR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
                read = characteristic(service, AIR_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                power = characteristic(service, AIR_POWER_STATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                characteristic(service, AIR_CONNECT, BluetoothGattCharacteristic.PROPERTY_WRITE);
                // Only the Air has a power characteristic. For the other reader, mPower stays null
                // and onDescriptorWrite never matches it.
                shadow.allowCharacteristicNotification(power);
            } else {
                write = characteristic(service, GMX_DATA,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                read = write;
            }
            shadow.allowCharacteristicNotification(read);
            shadow.addDiscoverableService(service);
            // The app's callback is wrapped, so everything the shadow reports reaches the app
            // through GattSide.
            shadow.setGattCallback(new GattSide(shadow.getGattCallback(), write, read, power));
            // Posting makes the connection report arrive on the main loop after this call returns,
            // with the services and callback already in place.
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mDevice.getAddress()));
        }

        private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        /** Between the app's callback and the shadow: what the app writes reaches the reader, which notifies back. */
        private final class GattSide extends BluetoothGattCallback {

            private final BluetoothGattCallback mApp;
            private final BluetoothGattCharacteristic mWrite;
            private final BluetoothGattCharacteristic mRead;
            private final BluetoothGattCharacteristic mPower;
            private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();

            GattSide(BluetoothGattCallback app, BluetoothGattCharacteristic write, BluetoothGattCharacteristic read,
                    BluetoothGattCharacteristic power) {
                mApp = app;
                mWrite = write;
                mRead = read;
                mPower = power;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mApp.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mApp.onServicesDiscovered(gatt, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mApp.onDescriptorWrite(gatt, descriptor, status);
                // For the Air, enabling notifications on the power characteristic makes the reader
                // report that it is on.
                if (descriptor.getCharacteristic() == mPower) {
                    // the Air reports its power state once notified of it
                    notify(gatt, mPower, new byte[]{POWER_STATE_ON});
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                // The value is taken before the app's callback runs, so nothing the callback does
                // to the characteristic changes the chunk noted here.
                byte[] chunk = characteristic.getValue();
                mApp.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic != mWrite) {
                    return;
                }
                mInput.write(chunk, 0, chunk.length);
                // Bluetooth PIN+ frames are each followed by a 2-byte EOM, and Air frames have
                // none.
                for (byte[] frame : takeFrames(mInput, mAir ? 0 : 2)) {
                    // These frames are counted in mDeviceInfoReads, which the test can read.
                    if ((frame[1] & 0x80) == 0 && frame[4] == 0x01 && frame[5] == 0x01) {
                        mDeviceInfoReads++;
                    }
                    for (byte[] answer : mReader.receive(frame)) {
                        // Answers to the Air go out as they are. The other reader's answers are
                        // encoded first and then cut into chunks.
                        byte[] bytes = mAir ? answer : BtSmartGmxEncodeUtil.encode(answer, true);
                        for (int i = 0; i < bytes.length; i += CHUNK_SIZE) {
                            notify(gatt, mRead, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK_SIZE)));
                        }
                    }
                }
            }

            @SuppressWarnings("deprecation")
            private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                characteristic.setValue(value);
                mApp.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    /** The system's dialog that asks the user whether the app may use a USB device: noted, answered by the test. */
    @Implements(UsbManager.class)
    public static class UsbPermissionDialog extends ShadowUsbManager {

        static volatile UsbPermissionDialog.Request sRequest;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // Only the latest request is kept. No permission is granted until the test answers.
            sRequest = new Request(device, pendingIntent);
        }

        static final class Request {
            final UsbDevice mDevice;
            final PendingIntent mIntent;

            Request(UsbDevice device, PendingIntent intent) {
                mDevice = device;
                mIntent = intent;
            }
        }
    }

    /**
     * The cable of a PIN+ Air on USB: ShadowUsbDeviceConnection writes every bulk transfer, in or out, to one pipe,
     * so here a transfer out goes to the reader and a transfer in returns what the reader answered.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbReaderConnection extends ShadowUsbDeviceConnection {

        /**
         * There is a single reader for all connections. plugIn replaces it, and unplugUsb clears
         * it.
         */
        static volatile PinPlusCableReader sReader;
        private static final BlockingQueue<byte[]> sAnswers = new LinkedBlockingQueue<>();
        private static final ByteArrayOutputStream sInput = new ByteArrayOutputStream();

        /**
         * This locks the same class lock as the out transfer, so a reset cannot interleave with
         * frames being taken.
         */
        static synchronized void plugIn(PinPlusCableReader reader) {
            sAnswers.clear();
            sInput.reset();
            sReader = reader;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            PinPlusCableReader reader = sReader;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (reader == null) {
                    return -1;
                }
                synchronized (UsbReaderConnection.class) {
                    sInput.write(buffer, 0, length);
                    for (byte[] frame : takeFrames(sInput, 0)) {
                        sAnswers.addAll(reader.receive(frame));
                    }
                }
                return length;
            }
            try {
                // An in transfer waits up to 20 ms for an answer and returns 0 when none came, as
                // a read with nothing to read.
                byte[] answer = sAnswers.poll(20, TimeUnit.MILLISECONDS);
                if (answer == null) {
                    return 0;
                }
                // Each answer goes back whole in one transfer.
                System.arraycopy(answer, 0, buffer, 0, answer.length);
                return answer.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
}
