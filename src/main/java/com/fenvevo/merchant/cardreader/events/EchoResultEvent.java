package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The PIN+ reader's answer to an echo command.
 */
public class EchoResultEvent extends ReaderResponseEvent {

    /**
     * The echo's answer is passed to ReaderResponseEvent untouched.
     */
    public EchoResultEvent(final ReaderResponse response) {
        super(response);
    }
}
