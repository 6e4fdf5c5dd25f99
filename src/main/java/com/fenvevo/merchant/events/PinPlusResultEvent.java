/*
 * Base event that holds one Result for a PIN+ setup step; subclasses add their own data and reuse
 * isSuccess and toString.
 */
package com.fenvevo.merchant.events;

/**
 * Base of the results of the PIN+ setup steps (connection, firmware update).
 */
public class PinPlusResultEvent {

    public enum Result {
        SUCCESS,
        FAILURE,
        FW_DOWNLOAD_FAILED,
        CANCELLED,
        NO_AUDIO_DEVICE_CONNECTED,
        LOCATION_DISABLED
    }

    private final Result mResult;

    public PinPlusResultEvent(final Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }

    /**
     * Only SUCCESS counts; every other Result, CANCELLED included, reads as false.
     */
    public boolean isSuccess() {
        return mResult == Result.SUCCESS;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so PinPlusFirmwareUpdateResultEvent prints under its own
        // name.
        return getClass().getSimpleName() + "{" +
                "mResult=" + mResult +
                '}';
    }
}
