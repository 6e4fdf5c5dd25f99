/*
 * Bluetooth Low Energy transport for readers whose GATT service UUID is in
 * PINPLUS_AIR_SERVICE_UUIDS; it supplies the UUID list and the wake-up bytes to the base
 * transport. prepare installs an AirInputCacheManager that reports back to this object. When a
 * matching service is found, four inherited characteristic fields are filled from it: write, read,
 * power state and wake. If any of the four is absent, internal builds throw with a dump of all
 * four and other builds call onCommunicationFailed; otherwise notifications are enabled on the
 * power-state characteristic.
 */
package com.fenvevo.readerlib.pinplus.transport;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.AirInputCacheManager;
import com.fenvevo.readerlib.pinplus.CacheManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BtSmartAirTransport extends BtSmartTransport implements AirInputCacheManager.MessageListener, CacheManager.MessageCompleteListener {

    // Writing from phone to reader
    private static final UUID WRITE_TO_PERIPHERAL_CHARACTERISTIC = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    // Reading from reader to phone
    private static final UUID READ_FROM_PERIPHERAL_CHARACTERISTIC = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");

    private static final UUID POWER_STATE_CHARACTERISTIC = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");

    private static final UUID CONNECT_CHARATERISTIC = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");

    public static final UUID BP_55_PIN_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255125");
    public static final UUID AIR_LITE_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255126");
    public static final UUID AIR_PIN_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255127");
    public static final UUID AIR_LITE_V2_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255128");

    public static final UUID AIR_V3_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255129");

    /**
     * Handed to the base class by getPinPlusServiceUUUIDs as the services to look for;
     * Arrays.asList makes it fixed-size, so add or remove throws.
     */
    public static final List<UUID> PINPLUS_AIR_SERVICE_UUIDS = Arrays.asList(AIR_LITE_SERVICE_UUID, AIR_LITE_V2_SERVICE_UUID, AIR_PIN_SERVICE_UUID, AIR_V3_SERVICE_UUID, BP_55_PIN_SERVICE_UUID);

    public BtSmartAirTransport(final Context context, TransportListener transportListener, final ReaderParameters readerParameters) {
        super(context, transportListener, readerParameters);
    }

    @Override
    public void prepare() {
        // Each call replaces any earlier cache manager with a new one that has this transport as
        // its listener.
        mCacheManager = new AirInputCacheManager(this);
    }

    @Override
    protected void onPinPlusServiceFound(BluetoothGattService pinPlusService) {
        Log.d("onPinPlusServiceFound(): " + pinPlusService.getUuid());
        mWriteCharacteristic = pinPlusService.getCharacteristic(WRITE_TO_PERIPHERAL_CHARACTERISTIC);
        mReadCharacteristic = pinPlusService.getCharacteristic(READ_FROM_PERIPHERAL_CHARACTERISTIC);
        mPowerStateCharacteristic = pinPlusService.getCharacteristic(POWER_STATE_CHARACTERISTIC);
        mWakeCharacteristic = pinPlusService.getCharacteristic(CONNECT_CHARATERISTIC);

        // A single null among the four characteristics is enough to take the failure path.
        if (isMissingCharacteristics()) {
            Log.w("One or more characteristics are missing");
            // Internal builds fail with an exception naming every characteristic; other builds
            // report through onCommunicationFailed and do not throw.
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throwMissingCharacteristicsException();
            } else {
                onCommunicationFailed();
            }
        } else {
            // Only the power-state characteristic is subscribed here; the read characteristic gets
            // no notification call in this method.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        }
    }

    @Override
    protected List<UUID> getPinPlusServiceUUUIDs() {
        return PINPLUS_AIR_SERVICE_UUIDS;
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // getBytes() uses the default charset, so for a name "AB" the wake-up bytes are 0x41 0x42.
        return mReaderParameters.getBluetoothName().getBytes();
    }

    private boolean isMissingCharacteristics() {
        return mWriteCharacteristic == null || mReadCharacteristic == null || mPowerStateCharacteristic == null || mWakeCharacteristic == null;
    }

    private void throwMissingCharacteristicsException() {
        // Each line prints the field as it stands, so a missing characteristic appears as "null"
        // and a present one as its toString.
        String writeCharacteristicMissingMessage = "write characteristic = " + mWriteCharacteristic + "\n";
        String readCharacteristicMissingMessage = "read characteristic = " + mReadCharacteristic + "\n";
        String powerStateCharacteristicMissingMessage = "power characteristic = " + mPowerStateCharacteristic + "\n";
        String connectCharacteristicMissingMessage = "wake characteristic = " + mWakeCharacteristic + "\n";
        throw new IllegalStateException("Characteristics cannot be null:\n" + writeCharacteristicMissingMessage + readCharacteristicMissingMessage + powerStateCharacteristicMissingMessage + connectCharacteristicMissingMessage);

    }
}
