package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * The PIN+ reader's answer to the card status command.
 */
public class CardStatusResultEvent extends ReaderResponseEvent {

    /**
     * Unlike the data-less PIN+ results, this event carries the reader's raw response.
     */
    public CardStatusResultEvent(final ReaderResponse response) {
        super(response);
    }
}
