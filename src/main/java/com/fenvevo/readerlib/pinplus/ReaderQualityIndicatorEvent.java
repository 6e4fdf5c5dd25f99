package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * Link quality figures of one command exchanged with a PIN+ reader, with the framed response (null if none came).
 */
public class ReaderQualityIndicatorEvent {

    private final ReaderQualityIndicator mReaderQualityIndicator;
    /**
     * Used only by toString, which prints it as hex. A null response prints as an empty string.
     */
    private final byte[] mResponse;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator readerQualityIndicator, byte[] response) {
        mReaderQualityIndicator = readerQualityIndicator;
        mResponse = response;
    }

    public ReaderQualityIndicator getReaderQualityIndicator() {
        return mReaderQualityIndicator;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicatorEvent{" +
                "mReaderQualityIndicator=" + mReaderQualityIndicator +
                ", mResponse=" + HexUtils.bsToString(mResponse) +
                '}';
    }
}
