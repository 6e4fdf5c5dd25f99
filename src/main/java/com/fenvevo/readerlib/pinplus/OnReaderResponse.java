package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.model.PinPlusReaderError;

/**
 * Result of one PIN+ command.
 */
public interface OnReaderResponse {

    /**
     * @param result the response without its frame (no STX, CRC, ETX)
     */
    void onResult(byte[] result);

    /**
     * Reports a failed command in place of a result.
     */
    void onError(PinPlusReaderError error);
}
