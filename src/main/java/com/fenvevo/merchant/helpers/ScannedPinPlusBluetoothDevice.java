/*
 * An immutable record of one Bluetooth scan hit: name, address, optional advertised service UUID
 * and signal strength. The is... queries classify the device by comparing that UUID against
 * service UUID constants from the GMX and Air transport classes. Equality and hashing use only the
 * address, and the natural order is by rssi.
 */
package com.fenvevo.merchant.helpers;

import androidx.annotation.NonNull;

import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;

import java.io.Serializable;
import java.util.UUID;

/**
 * Helper class to put the scanned "pinPlus-readers" in a list that holds the MAC Address together
 * with the name, an associated service UUID and the rssi linked to it. Equality is based on the
 * address only, as the name can be null.
 */
public class ScannedPinPlusBluetoothDevice implements Serializable,
        Comparable<ScannedPinPlusBluetoothDevice> {

    private final String mName;
    private final String mAddress;
    private final UUID mServiceUUID;
    /**
     * The signal strength as scanned; it is the only field compareTo uses.
     */
    private final int mRssi;

    public ScannedPinPlusBluetoothDevice(final String name, final String address,
            final UUID serviceUUID, final int rssi) {
        mName = name;
        mAddress = address;
        mServiceUUID = serviceUUID;
        mRssi = rssi;
    }

    /**
     * Leaves the service UUID null, so every classification query returns false, since the
     * constants' equals(null) is false.
     */
    public ScannedPinPlusBluetoothDevice(final String name, final String address, final int mRssi) {
        this(name, address, null, mRssi);
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    public int getRssi() {
        return mRssi;
    }

    public boolean isPinPlusWuble() {
        return BtSmartGmxTransport.GMX_WUBLE_SERVICE_UUID.equals(getServiceUUID());
    }

    /**
     * The Lite UUIDs appear here too, so a Lite reader answers true to both isPinPlusCSR and
     * isPinPlusLite.
     */
    public boolean isPinPlusCSR() {
        return BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartGmxTransport.GMX_PINCSR_WAKE_FIX_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartGmxTransport.GMX_PIN_LITE_V2_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isPinPlusLite() {
        return BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartGmxTransport.GMX_PIN_LITE_V2_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isAirPin() {
        return BtSmartAirTransport.AIR_PIN_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartAirTransport.AIR_V3_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isThreeG() {
        return BtSmartAirTransport.BP_55_PIN_SERVICE_UUID.equals(getServiceUUID());
    }

    /**
     * Two results with the same address are equal even when name, rssi or UUID differ, so a hash
     * set keeps one entry per address.
     */
    @Override
    public boolean equals(final Object o) {
        //Do not compare on name as the name can be null
        return mAddress.equals(((ScannedPinPlusBluetoothDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        // Uses only the address, to stay consistent with equals.
        return mAddress.hashCode();
    }

    @Override
    public int compareTo(@NonNull final ScannedPinPlusBluetoothDevice another) {
        // The other device's rssi is passed first, which reverses the usual order; with an
        // ascending compare, -40 sorts before -70, so stronger signals come first.
        return Utils.compare(another.mRssi, mRssi);
    }

    @Override
    public String toString() {
        // The name is left out; only address, rssi and service UUID are printed.
        return "ScannedPinPlusBTDevice{"
                + "mAddress='" + mAddress + '\''
                + ", mRssi=" + mRssi
                + ", mServiceUUID=" + mServiceUUID
                + '}';
    }
}
