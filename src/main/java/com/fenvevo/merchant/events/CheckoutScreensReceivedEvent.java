package com.fenvevo.merchant.events;

/**
 * The backend answered with checkout screens to show; carries the JSON result holding them.
 */
public class CheckoutScreensReceivedEvent {

    /**
     * Raw JSON as received; parsing it into screens is left to the receiver of the event.
     */
    private final String mResultJson;

    public CheckoutScreensReceivedEvent(final String resultJson) {
        mResultJson = resultJson;
    }

    public String getResultJson() {
        return mResultJson;
    }

    @Override
    public String toString() {
        return "CheckoutScreensReceivedEvent{" +
                "mResultJson='" + mResultJson + '\'' +
                '}';
    }
}
