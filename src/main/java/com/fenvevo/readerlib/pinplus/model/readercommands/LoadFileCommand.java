/*
 * Queues one firmware block as a LoadFile command, with a flag marking whether it is the file's
 * final block.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;

/**
 * One block of a firmware file.
 */
public class LoadFileCommand extends PayloadCommand {

    /**
     * Set by the caller, and this class does not check the order of blocks.
     */
    private final boolean mLastBlock;

    public LoadFileCommand(byte[] block, boolean lastBlock, OnReaderResponse onReaderResponse) {
        super(ReaderCommandType.LoadFile, block, onReaderResponse);
        mLastBlock = lastBlock;
    }

    public boolean isLastBlock() {
        return mLastBlock;
    }
}
