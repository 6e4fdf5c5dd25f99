package com.fenvevo.merchant.cardreader.events;

/**
 * The PIN+ reader accepted new communication parameters for the audio link.
 */
public class SetCommParamsResultEvent extends CardReaderEvent {

    /**
     * Carries no data. The accepted parameters are not echoed in it.
     */
    @Override
    public String toString() {
        return "SetCommParamsResultEvent{}";
    }
}
