package com.fenvevo.readerlib.model;

import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * Reader API: The response from a reader, holding the raw data and an optional error.
 */
public class ReaderResponse {

    private final byte[] mResponse;
    private final ReaderError mReaderError;

    public ReaderResponse(byte[] response) {
        this(response, null);
    }

    public ReaderResponse(byte[] response, ReaderError error) {
        mResponse = response;
        mReaderError = error;
    }

    /**
     * @return <tt>true</tt> if there was no error, <tt>false</tt> otherwise
     */
    public boolean isSuccessful() {
        // Success depends only on whether an error was given. A response with null or empty data
        // and no error still counts as successful.
        return (mReaderError == null);
    }

    /**
     * @return a Base64 String representation of the {@code ReaderResponse} byte data
     */
    public String getBase64String() {
        // Null or empty data yields null rather than an empty string, so callers must handle null.
        if (mResponse != null && mResponse.length != 0) {
            try {
            return Base64.encodeToString(mResponse, Base64.NO_WRAP);
            } catch (AssertionError e) {
                // the encoder may fail with an AssertionError
                return null;
            }
        }
        return null;
    }

    public String getHexString() {
        return HexUtils.bsToString(mResponse);
    }

    /**
     * @return the raw data response
     */
    public byte[] getBytes() {
        // This returns the internal array directly, so changes made by a caller are visible to
        // this response.
        return mResponse;
    }

    /**
     * @return the error response. Use {@link #isSuccessful()} to check for an error before using
     * this method.
     */
    public ReaderError getReaderError() {
        return mReaderError;
    }

    @Override
    public String toString() {
        return "ReaderResponse{" +
                ", mResponse='" + mResponse + '\'' +
                ", mReaderError='" + mReaderError + '\'' +
                '}';
    }
}
