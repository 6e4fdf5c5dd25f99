/*
 * Immutable progress snapshot of a firmware upload: the estimated milliseconds left and the
 * percent done, both as the poster gives them.
 */
package com.fenvevo.merchant.events;

/**
 * Progress of a firmware upload to the PIN+ reader.
 */
public class FirmwareFileLoadUpdateEvent {

    /**
     * Remaining time in milliseconds, held as a long.
     */
    private final long mEstimatedRemainingTimeMs;
    /**
     * The constructor does not clamp this value to the range 0 to 100.
     */
    private final int mProgressPercent;

    public FirmwareFileLoadUpdateEvent(final long estimatedRemainingTimeMs, final int progressPercent) {
        mEstimatedRemainingTimeMs = estimatedRemainingTimeMs;
        mProgressPercent = progressPercent;
    }

    public long getEstimatedRemainingTimeMs() {
        return mEstimatedRemainingTimeMs;
    }

    public int getProgressPercent() {
        return mProgressPercent;
    }

    @Override
    public String toString() {
        return "FirmwareFileLoadUpdateEvent{" +
                "mEstimatedRemainingTimeMs=" + mEstimatedRemainingTimeMs +
                ", mProgressPercent=" + mProgressPercent +
                '}';
    }
}
