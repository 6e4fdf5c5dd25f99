/*
 * Event that signals a card reader was attached or removed; getPluggedIn returns true for attached
 * and false for removed.
 */
package com.fenvevo.merchant.cardreader.events;

public class CardReaderHotPluggedEvent extends CardReaderEvent {

	protected final boolean mPluggedIn;

	public CardReaderHotPluggedEvent(boolean pluggedIn) {
		mPluggedIn = pluggedIn;
	}

	public boolean getPluggedIn() {
		return mPluggedIn;
	}

    @Override
    public String toString() {
        return "CardReaderHotPluggedEvent{" +
                "mPluggedIn=" + mPluggedIn +
                '}';
    }
}
