package com.fenvevo.readerlib.model;

import android.util.Base64;

/**
 * An unframed PIN+ command and the time to wait for its response.
 */
public class CommandWithTimeout {

    private final byte[] mCommandBytes;
    private final int mTimeout;

    /**
     * @param base64Command the command as the backend sends it, base64 encoded
     */
    public CommandWithTimeout(String base64Command, int timeoutMs) {
        // Base64.DEFAULT accepts line breaks in the input. Malformed base64 throws
        // IllegalArgumentException.
        this(Base64.decode(base64Command, Base64.DEFAULT), timeoutMs);
    }

    /**
     * The array is kept, not copied. Callers must not change it afterwards.
     */
    public CommandWithTimeout(byte[] command, int timeoutMs) {
        mCommandBytes = command;
        mTimeout = timeoutMs;
    }

    public byte[] getCommandBytes() {
        return mCommandBytes;
    }

    public int getTimeout() {
        return mTimeout;
    }
}
