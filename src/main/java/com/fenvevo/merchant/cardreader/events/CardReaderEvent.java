package com.fenvevo.merchant.cardreader.events;

/**
 * Common base of the events about the state of the card reader (found, ready, unplugged, failed, ...),
 * on which the read card presenter dispatches.
 */
public abstract class CardReaderEvent {
}
