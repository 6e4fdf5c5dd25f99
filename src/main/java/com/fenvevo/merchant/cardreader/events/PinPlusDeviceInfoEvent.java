package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader answered the device info command; the info is on the device.
 */
public class PinPlusDeviceInfoEvent extends CardReaderEvent {

    /**
     * Carries no data. The info is read from the device after this event.
     */
    @Override
    public String toString() {
        return "PinPlusDeviceInfoEvent{}";
    }
}
