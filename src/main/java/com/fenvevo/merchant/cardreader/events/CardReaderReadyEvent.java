/*
 * Carries the detected, ready card reader to subscribers; the device is kept as given with no null
 * check, and toString prints it as well.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

/**
 * A card reader was detected and is ready for commands.
 */
public class CardReaderReadyEvent extends CardReaderEvent {

    private final CardReaderDevice mDevice;

    public CardReaderReadyEvent(final CardReaderDevice device) {
        mDevice = device;
    }

    public CardReaderDevice getDevice() {
        return mDevice;
    }

    @Override
    public String toString() {
        return "CardReaderReadyEvent{" +
                "mDevice=" + mDevice +
                '}';
    }
}
