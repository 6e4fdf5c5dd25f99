/*
 * Reader command that carries a raw byte message along with its command type and response
 * callback; toString shows the type and the message as hex.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

public class PayloadCommand extends BaseReaderCommand {

    private final byte[] mMessage;

    /**
     * The array is stored by reference, so later changes to the caller's array show up in
     * getMessage and toString.
     */
    public PayloadCommand(final ReaderCommandType type, final byte[] message, final OnReaderResponse onReaderResponse) {
        super(type, onReaderResponse);
        mMessage = message;
    }

    public byte[] getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{Type=" + mType + ", Command=" + HexUtils.bsToString(getMessage()) + "}";
    }
}
