/*
 * An echo command whose type is always Echo. It hands its data to PayloadCommand and records how
 * many bytes are expected back.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

/**
 * Echo: the reader answers with {@code responseLength} bytes of the data.
 */
public class EchoCommand extends PayloadCommand {

    /**
     * The number of bytes expected back, which is not checked against the data length here.
     */
    private final int mResponseLength;

    public EchoCommand(byte[] data, int responseLength, OnReaderResponse onReaderResponse) {
        super(ReaderCommandType.Echo, data, onReaderResponse);
        mResponseLength = responseLength;
    }

    public int getResponseLength() {
        return mResponseLength;
    }
}
