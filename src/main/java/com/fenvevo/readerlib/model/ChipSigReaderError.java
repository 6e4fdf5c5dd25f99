/*
 * Wraps an int error code as a ReaderError. The two constants give the codes 0x01 and 0x02, but
 * the constructor accepts any value and stores it unchanged.
 */
package com.fenvevo.readerlib.model;

public class ChipSigReaderError implements ReaderError {

    public static final int GENERAL_ERROR = 0x01;
    public static final int READER_STOPPING = 0x02;
    int mErrorCode;

    public ChipSigReaderError(int errCode) {
        mErrorCode = errCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ChipSigReaderResponseStatus{" +
                "mErrorCode=" + mErrorCode +
                '}';
    }
}
