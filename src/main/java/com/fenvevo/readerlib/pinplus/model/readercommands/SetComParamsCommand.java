package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

/**
 * Sets the audio link parameters of a PIN+: the reader's wait before it answers and its sending divider.
 */
public class SetComParamsCommand extends BaseReaderCommand {

    private final int mPreCarrierMs;
    /**
     * A divider, not a frequency. ManchesterUtil.calcFrequencyMilliHz turns a divider into the mHz
     * value that createSetComParametersCommand takes.
     */
    private final int mRxDivider;

    /**
     * The type is not fixed to SetComParams here. The caller chooses it.
     */
    public SetComParamsCommand(ReaderCommandType type, OnReaderResponse callback, int preCarrierMs, int rxDivider) {
        super(type, callback);
        mPreCarrierMs = preCarrierMs;
        mRxDivider = rxDivider;
    }

    public int getPreCarrierMs() {
        return mPreCarrierMs;
    }

    public int getRxDivider() {
        return mRxDivider;
    }
}
