package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader accepted the signature of a file to be loaded.
 */
public class PrepareFileLoadResultEvent {

    /**
     * Carries no data and is not a CardReaderEvent.
     */
    @Override
    public String toString() {
        return "PrepareFileLoadResultEvent{}";
    }
}
