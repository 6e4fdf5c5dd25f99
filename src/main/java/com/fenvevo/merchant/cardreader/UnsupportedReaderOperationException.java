package com.fenvevo.merchant.cardreader;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * Thrown when a reader command is asked of a device that cannot carry it out.
 */
public class UnsupportedReaderOperationException extends Exception {

    public UnsupportedReaderOperationException(final CardReaderDevice device, final Class<?> expectedType) {
        // A null device is allowed and reported as "no device". expectedType must not be null.
        super("Operation not supported by " + (device == null ? "no device" : device.getClass().getSimpleName())
                + ", expected " + expectedType.getSimpleName());
    }
}
