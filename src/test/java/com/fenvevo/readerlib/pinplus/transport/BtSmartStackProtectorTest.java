/*
 * Drives BtSmartStackProtector under Robolectric, calling its GATT callback methods directly as
 * the Android stack would. The shadow GATT's own callback copies each value the protector writes
 * into mWrites, and nextWrite waits on that queue after running the main looper. The tests check
 * three things: a second queued write goes out only after the first one's onCharacteristicWrite; a
 * write queued after a disconnect and reconnect still goes out; a failed connection leaves the
 * client closed once disconnect and close have run.
 */
package com.fenvevo.readerlib.pinplus.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One GATT request at a time, over a connection that drops and comes back; the reader's GATT side is played by the
 * test, which answers each write when it chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class BtSmartStackProtectorTest {

    /**
     * Must be a well-formed colon-separated MAC, since getRemoteDevice rejects any other; the same
     * address finds the shadow device whose GATT client connect() opened.
     */
    private static final String ADDRESS = "00:11:22:33:44:77";
    private static final byte[] FIRST = {0x01};
    private static final byte[] SECOND = {0x02};

    /**
     * Holds what the reader side received, in order; a blocking queue lets nextWrite wait with a
     * timeout instead of failing at once when a write is late.
     */
    private final BlockingQueue<byte[]> mWrites = new LinkedBlockingQueue<>();
    private BtSmartStackProtector mProtector;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;

    @Before
    public void connect() {
        // The tests watch the GATT side only, so every protector callback is left empty.
        mProtector = new BtSmartStackProtector(RuntimeEnvironment.getApplication(), new BtSmartStackProtector.Callback() {
            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value) {
            }

            @Override
            public void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, byte[] value) {
            }

            @Override
            public void onDescriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onServicesDiscovered() {
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
            }

            @Override
            public void onFatalError() {
            }
        });
        mProtector.connect(ADDRESS);
        // connect() must run first; the test relies on it having opened a GATT client for this
        // device, and get(0) takes the first one listed.
        mGatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // the reader's side notes each write, and leaves its answer to the test
        shadowOf(mGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Cloned so the queued bytes stay as written even if the characteristic's value
                // array is later altered or reused.
                mWrites.add(characteristic.getValue().clone());
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Added to a service so the characteristic has one, as a discovered characteristic would.
        mCharacteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(mCharacteristic);
    }

    @After
    public void cleanup() {
        // Runs after each test so the protector made in connect() does not outlive it.
        mProtector.cleanup();
    }

    @Test
    public void holdsTheNextWriteUntilTheCurrentOneIsAnswered() throws InterruptedException {
        // The link is reported up before any write is queued.
        mProtector.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        mProtector.addWriteCharacteristicAction(mCharacteristic, FIRST);
        mProtector.addWriteCharacteristicAction(mCharacteristic, SECOND);
        // Only FIRST arrives here; SECOND stays queued behind it.
        assertArrayEquals(FIRST, nextWrite(1000));

        // a notification is no answer to the write
        mProtector.onCharacteristicChanged(mGatt, mCharacteristic, new byte[]{0x03});
        // A short wait is enough, since no write is expected until FIRST is answered.
        assertNull(nextWrite(200));

        // The success answer for FIRST is what releases SECOND.
        mProtector.onCharacteristicWrite(mGatt, mCharacteristic, BluetoothGatt.GATT_SUCCESS, FIRST);
        assertArrayEquals(SECOND, nextWrite(1000));
    }

    @Test
    public void writesAgainWhenTheLinkComesBackAfterDroppingMidWrite() throws InterruptedException {
        mProtector.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        mProtector.addWriteCharacteristicAction(mCharacteristic, FIRST);
        assertArrayEquals(FIRST, nextWrite(1000));

        // The link drops while FIRST is still unanswered and then comes back; FIRST is never
        // answered, so the check shows that the write left pending does not hold back the next
        // one.
        mProtector.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        mProtector.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        mProtector.addWriteCharacteristicAction(mCharacteristic, SECOND);

        assertArrayEquals(SECOND, nextWrite(1000));
    }

    @Test
    public void closesTheClientOfAConnectionThatFails() {
        // A connection attempt that fails, reported as GATT_FAILURE together with
        // STATE_DISCONNECTED.
        mProtector.onConnectionStateChange(mGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        // as the transport cleans up
        mProtector.disconnect();
        mProtector.close();

        assertTrue(shadowOf(mGatt).isClosed());
    }

    /** The next write that reaches the reader within the given time, or null. */
    private byte[] nextWrite(long millis) throws InterruptedException {
        // a write goes out 5 ms after the protector takes it up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Idling the looper for 10 ms runs the delayed send; poll then waits up to millis of real
        // time and gives null if nothing came.
        return mWrites.poll(millis, TimeUnit.MILLISECONDS);
    }
}
