package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * The screen the backend mapped to an unsolicited message of the PIN+ reader (e.g. PIN entry).
 */
public class UnsolicitedMessageScreenEvent {

    /**
     * An already parsed screen, unlike CheckoutScreensReceivedEvent and UpdateReadCardUiEvent,
     * which carry raw JSON.
     */
    private final Screen mScreen;

    public UnsolicitedMessageScreenEvent(final Screen screen) {
        mScreen = screen;
    }

    public Screen getScreen() {
        return mScreen;
    }

    @Override
    public String toString() {
        return "UnsolicitedMessageScreenEvent{" +
                "mScreen=" + mScreen +
                '}';
    }
}
