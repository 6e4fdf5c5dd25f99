package com.fenvevo.merchant.Models;

/**
 * Audio (Manchester) link settings of a PIN+ reader on the cable: the sample rate dividers for
 * sending to and receiving from the reader, and whether the voice recognition input is used.
 */
public class ManchesterPreferences {

    private final int mTxDivider;
    private final int mRxDivider;
    private final boolean mUseVoiceRec;

    /**
     * Immutable value. The dividers are stored exactly as given, with no range or zero check.
     */
    public ManchesterPreferences(int txDivider, int rxDivider, boolean useVoiceRec) {
        mTxDivider = txDivider;
        mRxDivider = rxDivider;
        mUseVoiceRec = useVoiceRec;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public boolean isUseVoiceRec() {
        return mUseVoiceRec;
    }

    @Override
    public String toString() {
        // Prints all three settings, so a logged instance shows the full link setup.
        return "ManchesterPreferences{txDivider=" + mTxDivider + ", rxDivider=" + mRxDivider
                + ", useVoiceRec=" + mUseVoiceRec + '}';
    }
}
