package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader shows the "please wait" text.
 */
public class DisplayedTextPleaseWaitResultEvent {

    /**
     * Carries no data and is neither a CardReaderEvent nor a ReaderResponseEvent.
     */
    @Override
    public String toString() {
        return "DisplayedTextPleaseWaitResultEvent{}";
    }
}
