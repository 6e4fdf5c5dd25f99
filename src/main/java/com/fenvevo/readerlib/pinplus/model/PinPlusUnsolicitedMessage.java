/*
 * Holds the command id and notification id of an unsolicited reader message; the static helper
 * extracts the notification id from byte 2 of a payload.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * Unsolicited message from the reader, for example a PIN entry or
 * double tap notification.
 */

public class PinPlusUnsolicitedMessage {

    public static final int NOTIFICATION_ID_PIN_ENTRY = 1;
    public static final int NOTIFICATION_ID_DOUBLE_TAB = 2;

    int mCommandId;
    int mNotificationId;

    public PinPlusUnsolicitedMessage(int commandId, int notificationId) {
        mCommandId = commandId;
        mNotificationId = notificationId;
    }

    /**
     * Rejects a null payload or one shorter than three bytes with IllegalArgumentException, then
     * converts byte 2 with HexUtils.byteToInt.
     */
    public static int getNotificationIdFromPayload(final byte[] payload) throws IllegalArgumentException {
        if (payload == null || payload.length < 3) {
            throw new IllegalArgumentException("Payload is too short" + HexUtils.bsToString(payload));
        }
        return HexUtils.byteToInt(payload[2]);
    }

    public int getCommandId() {
        return mCommandId;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

}
