/*
 * Package-private abstract base for events that wrap a single reader response. Subclasses read the
 * protected field or call getReaderResponse, and toString prints the response.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

abstract class ReaderResponseEvent {

    protected final ReaderResponse mResponse;

    public ReaderResponseEvent(ReaderResponse response){
        mResponse = response;
    }


    public ReaderResponse getReaderResponse(){
        return mResponse;
    }

    @Override
    public String toString() {
        return "ReaderResponseEvent{" +
                "mResponse=" + mResponse +
                '}';
    }
}
