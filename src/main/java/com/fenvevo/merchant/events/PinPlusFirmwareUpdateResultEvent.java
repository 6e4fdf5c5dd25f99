package com.fenvevo.merchant.events;

/**
 * Result of uploading new firmware to the PIN+ reader.
 */
public class PinPlusFirmwareUpdateResultEvent extends PinPlusResultEvent {

    /**
     * Adds no data; only its type tells it apart from a connection result.
     */
    public PinPlusFirmwareUpdateResultEvent(final Result result) {
        super(result);
    }
}
