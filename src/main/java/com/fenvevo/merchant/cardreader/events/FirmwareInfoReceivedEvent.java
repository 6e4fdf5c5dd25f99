/*
 * Progress event for a firmware transfer, pairing the bytes sent so far with the total.
 */
package com.fenvevo.merchant.cardreader.events;

public class FirmwareInfoReceivedEvent {
    private final int mBytesSent;
    private final int mTotalBytes;

    /**
     * Neither value is range-checked. A receiver that computes progress as bytesSent/totalBytes,
     * for example 512/2048 = 25%, needs totalBytes above zero.
     */
    public FirmwareInfoReceivedEvent(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    @Override
    public String toString() {
        return "FirmwareInfoReceivedEvent{" +
                "mBytesSent=" + mBytesSent +
                ", mTotalBytes=" + mTotalBytes +
                '}';
    }
}
