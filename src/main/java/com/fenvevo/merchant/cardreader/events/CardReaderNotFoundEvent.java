package com.fenvevo.merchant.cardreader.events;

/**
 * The detection found no card reader.
 */
public class CardReaderNotFoundEvent extends CardReaderEvent {

    /**
     * The event carries no data. toString serves logging only.
     */
    @Override
    public String toString() {
        return "CardReaderNotFoundEvent{}";
    }
}
