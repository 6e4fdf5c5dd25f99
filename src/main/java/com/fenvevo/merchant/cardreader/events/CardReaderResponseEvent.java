/*
 * Wraps the reader's answers to processed messages in one event. The list is kept by reference,
 * not copied, so later changes to it show through getReaderResponses. Unlike the state events, it
 * does not extend CardReaderEvent.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * The reader's answers to processed messages.
 */
public class CardReaderResponseEvent {

    private final List<ReaderResponse> mReaderResponses;

    public CardReaderResponseEvent(final List<ReaderResponse> readerResponses) {
        mReaderResponses = readerResponses;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    @Override
    public String toString() {
        return "CardReaderResponseEvent{" +
                "mReaderResponses=" + mReaderResponses +
                '}';
    }
}
