package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

public class WaitForCardResultEvent {
    protected final Integer mDatecsProcessingResult;
    protected final ReaderResponse mPinPlusReaderResponse;

    public WaitForCardResultEvent(Integer result) {
        if (result != null) {
            // log message is built but not written anywhere
            new StringBuilder("WaitForCardResultEvent: mProcessingResult: ").append(result);
        }
        mDatecsProcessingResult = result;
        mPinPlusReaderResponse = null;
    }

    public WaitForCardResultEvent(ReaderResponse response) {
        mPinPlusReaderResponse = response;
        mDatecsProcessingResult = null;
    }

    public Integer getDatecsProcessingResult() {
        new StringBuilder("getReaderResponse() called: mProcessingResult: ").append(mDatecsProcessingResult);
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
