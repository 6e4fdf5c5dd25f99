/*
 * Immutable event that carries why a USB connection attempt failed; the reason is fixed at
 * construction and printed by toString for logging.
 */
package com.fenvevo.merchant.events;

/**
 * A PIN+ Air could not be reached over USB.
 */
public class AirUsbConnectionFailedEvent {

    /**
     * Causes of failure; the constructor does not check for null.
     */
    public enum Reason {
        PERMISSION_DENIED,
        NO_USB_DEVICE,
        NO_AIR_USB_DEVICE
    }

    private final Reason mReason;

    public AirUsbConnectionFailedEvent(final Reason reason) {
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "AirUsbConnectionFailedEvent{" +
                "mReason=" + mReason +
                '}';
    }
}
