/*
 * Immutable event that carries the card details read from a reader. The constructor rejects null,
 * so receivers can call getCardDetails without checking for null.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardDetailsReceivedEvent extends CardReaderEvent {
    private final CardReaderDevice.CardInfo mCardDetails;

    public CardDetailsReceivedEvent(CardReaderDevice.CardInfo cardDetails) {
        if (cardDetails == null) {
            throw new NullPointerException("Card details may not be null.");
        }
        mCardDetails = cardDetails;
    }

    public CardReaderDevice.CardInfo getCardDetails() {
        return mCardDetails;
    }
}
