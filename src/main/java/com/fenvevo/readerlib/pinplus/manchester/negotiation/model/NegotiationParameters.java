package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

/**
 * Search bounds of a speed negotiation: the reader's (receiving) and the phone's (sending) divider, each counted down
 * from its start to its stop value.
 */
public class NegotiationParameters {

    /**
     * Counted down, so each start should be at or above its stop. A higher divider means a slower
     * link.
     */
    private final int mReaderDividerStart;
    private final int mReaderDividerStop;
    private final int mPhoneDividerStart;
    private final int mPhoneDividerStop;

    /**
     * Argument order is reader start, reader stop, phone start, phone stop. All are int, so the
     * compiler cannot catch a swap.
     */
    public NegotiationParameters(int readerDividerStart, int readerDividerStop, int phoneDividerStart, int phoneDividerStop) {
        mReaderDividerStart = readerDividerStart;
        mReaderDividerStop = readerDividerStop;
        mPhoneDividerStart = phoneDividerStart;
        mPhoneDividerStop = phoneDividerStop;
    }

    public int getReaderDividerStart() {
        return mReaderDividerStart;
    }

    public int getReaderDividerStop() {
        return mReaderDividerStop;
    }

    public int getPhoneDividerStart() {
        return mPhoneDividerStart;
    }

    public int getPhoneDividerStop() {
        return mPhoneDividerStop;
    }
}
