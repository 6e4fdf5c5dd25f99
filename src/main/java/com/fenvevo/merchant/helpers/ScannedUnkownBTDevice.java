/*
 * Holds the address and signal strength of a scanned Bluetooth device that has no further
 * classification. Equality and hashing use the address only. compareTo passes the other device's
 * rssi first, so with an ascending compare higher rssi values sort first.
 */
package com.fenvevo.merchant.helpers;

import androidx.annotation.NonNull;

import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;

public class ScannedUnkownBTDevice implements Serializable, Comparable<ScannedUnkownBTDevice> {

    private final String mAddress;
    private final int mRssi;

    public ScannedUnkownBTDevice(final String address, final int mRssi) {
        mAddress = address;
        this.mRssi = mRssi;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * The same address means equal, whatever the rssi.
     */
    @Override
    public boolean equals(final Object o) {
        //Compare on address only
        return mAddress.equals(((ScannedUnkownBTDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public int compareTo(@NonNull final ScannedUnkownBTDevice another) {
        return Utils.compare(another.mRssi, mRssi);
    }

    @Override
    public String toString() {
        return "ScannedUnkownBTDevice{"
                + "mAddress='" + mAddress + '\''
                + ", mRssi=" + mRssi
                + '}';
    }
}
