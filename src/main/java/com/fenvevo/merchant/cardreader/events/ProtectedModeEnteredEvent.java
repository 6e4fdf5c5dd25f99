package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The reader entered protected mode; the response carries its encrypted identity.
 */
public class ProtectedModeEnteredEvent extends ReaderResponseEvent {

    /**
     * The encrypted identity stays inside the response. This event does not read it.
     */
    public ProtectedModeEnteredEvent(final ReaderResponse response) {
        super(response);
    }
}
