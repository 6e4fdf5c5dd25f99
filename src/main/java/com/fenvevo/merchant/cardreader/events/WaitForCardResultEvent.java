/*
 * Result of waiting for a card: it holds either a Datecs processing result or a PinPlus reader
 * response, not both.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class WaitForCardResultEvent {
    protected final Integer mDatecsProcessingResult;
    protected final ReaderResponse mPinPlusReaderResponse;

    /**
     * Each constructor sets the other field to null, so receivers tell the two kinds apart by
     * which getter returns non-null. Passing null here leaves both fields null.
     */
    public WaitForCardResultEvent(Integer result) {
        mDatecsProcessingResult = result;
        mPinPlusReaderResponse = null;
    }

    public WaitForCardResultEvent(ReaderResponse response) {
        mPinPlusReaderResponse = response;
        mDatecsProcessingResult = null;
    }

    public Integer getDatecsProcessingResult() {
        return mDatecsProcessingResult;
    }

    public ReaderResponse getPinPlusReaderResponse() {
        return mPinPlusReaderResponse;
    }

    @Override
    public String toString() {
        return "WaitForCardResultEvent{" +
                "mDatecsProcessingResult=" + mDatecsProcessingResult +
                ", mPinPlusReaderResponse=" + mPinPlusReaderResponse +
                '}';
    }
}
