package com.fenvevo.merchant.events;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Result of connecting to a PIN+ reader during setup, with the reader's info on success. Posted
 * sticky, as the setup screen may be in the background when it arrives.
 */
public class PinPlusConnectionResultEvent extends PinPlusResultEvent {

    /**
     * Not checked against the result here; test isSuccess() before relying on the device info.
     */
    private final CardReaderDeviceInfo mDeviceInfo;

    public PinPlusConnectionResultEvent(final Result result, final CardReaderDeviceInfo deviceInfo) {
        super(result);
        mDeviceInfo = deviceInfo;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public String toString() {
        return "PinPlusConnectionResultEvent{" +
                "mResult=" + getResult() +
                ", mDeviceInfo=" + mDeviceInfo +
                '}';
    }
}
