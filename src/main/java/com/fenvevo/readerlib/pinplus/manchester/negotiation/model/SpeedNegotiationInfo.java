/*
 * Immutable record of one step of a Manchester speed negotiation. It holds the reader's wait, both
 * dividers being tried, their frequencies, and the reader parameters and device info in use. Only
 * the dividers have getters, and toString writes every value for logging.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;

/**
 * Snapshot of a speed negotiation: the link parameters being tried and the reader they are tried on.
 */
public class SpeedNegotiationInfo {

    /**
     * Milliseconds the reader waits before it answers.
     */
    private final int mTxWaitMs;
    private final int mRxDivider;
    private final int mTxDivider;
    /**
     * Both frequencies are stored as given, not computed from the dividers here. With
     * ManchesterUtil.calcFrequencyHz, a 44100 Hz sample rate and divider 16 give 2756.25 Hz.
     */
    private final double mRxFrequencyHz;
    private final double mTxFrequencyHz;
    private final ReaderParameters mReaderParameters;
    private final PinPlusDeviceInfo mPinPlusDeviceInfo;

    public SpeedNegotiationInfo(int txWaitMs, int rxDivider, int txDivider, double rxFrequencyHz, double txFrequencyHz,
                                ReaderParameters readerParameters, PinPlusDeviceInfo pinPlusDeviceInfo) {
        mTxWaitMs = txWaitMs;
        mRxDivider = rxDivider;
        mTxDivider = txDivider;
        mRxFrequencyHz = rxFrequencyHz;
        mTxFrequencyHz = txFrequencyHz;
        mReaderParameters = readerParameters;
        mPinPlusDeviceInfo = pinPlusDeviceInfo;
    }

    /**
     * The reader's sending divider, which sets the frequency the phone receives at.
     */
    public int getRxDivider() {
        return mRxDivider;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    @Override
    public String toString() {
        return "SpeedNegotiationInfo{" +
                "mTxWaitMs=" + mTxWaitMs +
                ", mRxDivider=" + mRxDivider +
                ", mTxDivider=" + mTxDivider +
                ", mRxFrequencyHz=" + mRxFrequencyHz +
                ", mTxFrequencyHz=" + mTxFrequencyHz +
                ", mReaderParameters=" + mReaderParameters +
                ", mPinPlusDeviceInfo=" + mPinPlusDeviceInfo +
                '}';
    }
}
