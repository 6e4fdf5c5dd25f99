/*
 * Bluetooth Low Energy transport for readers with one of the six GMX service UUIDs. Outgoing data
 * is framed by BtSmartGmxEncodeUtil, incoming data is decoded by it, and the wake-up bytes come
 * from a CRC16 of the Bluetooth name. Services have two layouts. The PINCSR and PIN_LITE services
 * use one data characteristic for both directions plus separate state and wake characteristics,
 * with notifications on the state one. The other two use one data characteristic with
 * notifications on it. The constructor sets the new EOM flag for PinLite and PinCSR readers. Wuble
 * readers get their transport-ready signal two seconds late, on a background thread.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.GmxInputCacheManager;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.utils.CRC16;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BtSmartGmxTransport extends BtSmartTransport {

    public static final UUID GMX_SERVICE_UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
    public static final UUID GMX_WUBLE_SERVICE_UUID= UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1");
    public static final UUID GMX_PINCSR_SERVICE_UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B");
    public static final UUID GMX_PINCSR_WAKE_FIX_SERVICE_UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C");
    public static final UUID GMX_PIN_LITE_SERVICE_UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BF9");
    public static final UUID GMX_PIN_LITE_V2_SERVICE_UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BFA");


    /**
     * Handed to the base class by getPinPlusServiceUUUIDs as the services to look for.
     */
    public static final List<UUID> PINPLUS_GMX_SERVICE_UUIDS = Arrays.asList(GMX_SERVICE_UUID, GMX_WUBLE_SERVICE_UUID, GMX_PINCSR_SERVICE_UUID, GMX_PINCSR_WAKE_FIX_SERVICE_UUID, GMX_PIN_LITE_SERVICE_UUID, GMX_PIN_LITE_V2_SERVICE_UUID);

    private static final UUID DATA_CHARACTERISTIC = UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");

    private static final UUID PINCSR_STATE_CHARACTERISTIC = UUID.fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");
    private static final UUID PINCSR_WAKE_CHARACTERISTIC = UUID.fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");
    private static final UUID PINCSR_DATA_CHARACTERISTIC = UUID.fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");

    /**
     * Starts false and only ever becomes true; it is read on every encodeData call.
     */
    private boolean mIsNewEOMSupported;

    public BtSmartGmxTransport(final Context context, final TransportListener transportListener, final ReaderParameters readerParameters) {
        super(context, transportListener, readerParameters);

        // Decided once from the reader parameters; setNewEOMSupported can still set it later, but
        // nothing here clears it.
        if (mReaderParameters.isPinLite() || mReaderParameters.isPinCSR()) {
            setNewEOMSupported();
        }
    }

    @Override
    public void prepare() {
        mCacheManager = new GmxInputCacheManager(this);
    }

    @Override
    protected List<UUID> getPinPlusServiceUUUIDs() {
        return PINPLUS_GMX_SERVICE_UUIDS;
    }

    @Override
    protected void onPinPlusServiceFound(BluetoothGattService pinPlusService) {
        // Four of the six services use this layout; GMX_SERVICE_UUID and GMX_WUBLE_SERVICE_UUID
        // fall through to the else branch.
        if (pinPlusService.getUuid().equals(GMX_PINCSR_SERVICE_UUID) || pinPlusService.getUuid().equals(GMX_PINCSR_WAKE_FIX_SERVICE_UUID) || pinPlusService.getUuid().equals(GMX_PIN_LITE_SERVICE_UUID) || pinPlusService.getUuid().equals(GMX_PIN_LITE_V2_SERVICE_UUID)) {
            mWriteCharacteristic = pinPlusService.getCharacteristic(PINCSR_DATA_CHARACTERISTIC);
            // Reads and writes share one characteristic, so both fields point at the same object.
            mReadCharacteristic = mWriteCharacteristic;

            mPowerStateCharacteristic = pinPlusService.getCharacteristic(PINCSR_STATE_CHARACTERISTIC);
            mWakeCharacteristic = pinPlusService.getCharacteristic(PINCSR_WAKE_CHARACTERISTIC);
            // Only the state characteristic is subscribed; the data characteristic gets no
            // notification call in this branch.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        } else {
            // mPowerStateCharacteristic and mWakeCharacteristic are not assigned in this branch
            // and keep whatever values they already held.
            mWriteCharacteristic = pinPlusService.getCharacteristic(DATA_CHARACTERISTIC);
            mReadCharacteristic = mWriteCharacteristic;

            setCharacteristicNotification(mReadCharacteristic, true);
        }
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // Wake-up message is the inverted CRC16 of the reader's Bluetooth name
        final byte[] bluetoothName = mReaderParameters.getBluetoothName().getBytes();
        final CRC16 crc16 = new CRC16();
        // The CRC covers every byte of the name, from offset 0 to its full length, as encoded by
        // the default charset.
        crc16.update(bluetoothName, 0, bluetoothName.length);
        return crc16.toInvertedByteArray();
    }

    @Override
    protected void onTransportReady() {
        // For Wuble readers this method returns at once, and sendTransportReady runs about 2000 ms
        // later on the new thread, not on the caller's.
        if (mReaderParameters.isWubleReader()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendTransportReady();
                }
            }).start();
        } else {
            sendTransportReady();
        }
    }

    @Override
    protected byte[] encodeData(byte[] data) {
        // The flag is read at call time, so calling setNewEOMSupported affects every later encode.
        return BtSmartGmxEncodeUtil.encode(data, mIsNewEOMSupported);
    }

    @Override
    protected byte[] decode(byte[] data) {
        // Unlike encodeData, decoding is passed no EOM flag.
        return BtSmartGmxEncodeUtil.decode(data);
    }

    /**
     * Public, so the new EOM encoding can be turned on after construction; it can never be turned
     * off.
     */
    public void setNewEOMSupported() {
        mIsNewEOMSupported = true;
    }
}
