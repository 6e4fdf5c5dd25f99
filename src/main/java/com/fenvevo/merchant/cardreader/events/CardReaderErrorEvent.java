/*
 * Event that reports a card reader error. It records whether the reader was still connected and
 * any reader responses gathered along with the error.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class CardReaderErrorEvent extends CardReaderEvent {

    protected final boolean mConnected;
    protected final ReaderError mReaderError;
	private final List<ReaderResponse> mReaderResponses;

	public CardReaderErrorEvent(ReaderError readerError, boolean connected,
								List<ReaderResponse> data) {
		mConnected = connected;
		mReaderError = readerError;
		// The list is stored as passed, with no copy and no null check, so getReaderResponses may
		// return null or show later changes to the creator's list.
		mReaderResponses = data;
	}

	public boolean getConnected() {
		return mConnected;
	}

    public ReaderError getReaderError() {
		return mReaderError;
	}

	public List<ReaderResponse> getReaderResponses() {
		return mReaderResponses;
	}

	@Override
    public String toString() {
        return "CardReaderErrorEvent{" +
                "mConnected=" + mConnected +
                ", mReaderError=" + mReaderError +
                '}';
    }
}
