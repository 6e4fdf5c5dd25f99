package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.model.ReaderResponse;

abstract class ReaderResponseEvent {

    protected final ReaderResponse mResponse;

    public ReaderResponseEvent(ReaderResponse response){
        mResponse = response;
        // log messages are built but not written anywhere
        if(response == null){
            new StringBuilder().append(getClass().getName()).append(" - No ReaderResponse Received");
        } else {
            new StringBuilder().append(getClass().getName()).append(" - ReaderResponse ")
                    .append(response.getBase64String());
        }
    }


    public ReaderResponse getReaderResponse(){
        new StringBuilder().append(getClass().getName()).append("returning ReaderResponse").append(mResponse);
        return mResponse;
    }

    @Override
    public String toString() {
        return "ReaderResponseEvent{" +
                "mResponse=" + mResponse +
                '}';
    }
}
