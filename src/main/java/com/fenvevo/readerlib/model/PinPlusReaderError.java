/*
 * Lists PinPlus reader failures as ReaderError values. Every constant carries the code 0x03, so
 * getErrorCode alone cannot tell them apart. toString includes name(), which does.
 */
package com.fenvevo.readerlib.model;

public enum PinPlusReaderError implements ReaderError {
    GENERAL_ERROR(0x03),
    TRANSPORT_ERROR(0x03),
    TRANSPORT_DISCONNECTED(0x03),
    TRANSMISSION_ERROR(0x03),
    NOT_ALLOWED(0x03),
    INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE(0x03);

    int mErrorCode;
    PinPlusReaderError(int errCode) {
        mErrorCode = errCode;
    }

    @Override
    public final int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public final String toString() {
        return "PinPlusReaderError{" +
                "Name = " + name() +
                " mErrorCode=" + mErrorCode +
                '}';
    }
}
