package com.fenvevo.readerlib.pinplus.model;

/**
 * A PIN+ message that cannot be parsed, with the bytes it came from where known.
 */
public class PinPlusParseErrorException extends RuntimeException {

    /**
     * Null when the one-argument constructor was used. Kept by reference, not copied.
     */
    private final byte[] mData;

    public PinPlusParseErrorException(String message) {
        this(message, null);
    }

    public PinPlusParseErrorException(String message, byte[] data) {
        super(message);
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
