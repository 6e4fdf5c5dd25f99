/*
 * Base class for reader worker threads. It keeps the listener it was given at construction and
 * forwards error reports to it.
 */
package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Worker thread of a reader device: runs the device's commands and reports to its listener.
 */
public abstract class BaseReaderThread extends Thread {

    protected final CardReaderDevice.OnCardReaderListener mCardReaderListener;

    public BaseReaderThread(CardReaderDevice.OnCardReaderListener listener) {
        mCardReaderListener = listener;
    }

    /**
     * Reports an error with no reader responses attached.
     */
    public void sendError(CardReaderDevice device, ReaderError error) {
        sendError(device, error, null);
    }

    protected void sendError(CardReaderDevice device, ReaderError error, List<ReaderResponse> responses) {
        // Without a listener, the error is dropped silently.
        if (mCardReaderListener != null) {
            mCardReaderListener.onError(device, responses, error);
        }
    }
}
