package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader stored a block of a file being loaded.
 */
public class LoadFileResultEvent {

    /**
     * Carries no data, including no block number, and is not a CardReaderEvent.
     */
    @Override
    public String toString() {
        return "LoadFileResultEvent{}";
    }
}
