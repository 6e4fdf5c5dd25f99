/*
 * Reader command fixed to the ProcessMessage type that wraps a CommandWithTimeout; toString shows
 * only the wrapped command's bytes as hex, not its timeout.
 */
package com.fenvevo.readerlib.pinplus.model.readercommands;

import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.utils.HexUtils;

public class ProcessMessageCommand extends BaseReaderCommand {

    private final CommandWithTimeout mCommandWithTimeout;


    public ProcessMessageCommand(final OnReaderResponse onReaderResponse, final CommandWithTimeout commandWithTimeout) {
        // The type is always ProcessMessage, so callers cannot choose it as they can with
        // PayloadCommand.
        super(ReaderCommandType.ProcessMessage, onReaderResponse);

        mCommandWithTimeout = commandWithTimeout;
    }

    public CommandWithTimeout getCommandWithTimeout() {
        return mCommandWithTimeout;
    }

    @Override
    public String toString() {
        // Reads the bytes through mCommandWithTimeout each time, so a null passed to the
        // constructor makes toString throw NullPointerException.
        return getClass().getSimpleName() + "{Type=" + mType + ", Command=" + HexUtils.bsToString(mCommandWithTimeout.getCommandBytes()) + "}";
    }
}
