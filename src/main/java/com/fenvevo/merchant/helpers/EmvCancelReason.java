package com.fenvevo.merchant.helpers;

/**
 * Why an EMV transaction is cancelled; sent to the backend with the cancellation.
 */
public enum EmvCancelReason {
    CANCELLATION_BY_USER,
    CANCELLATION_APP_IN_BACKGROUND,
    CANCELLATION_BACK_BUTTON_PRESSED,
    READER_NOT_RESPOND,
    READER_UNPLUGGED,
    /**
     * Used when the cause of the cancellation is none of the above.
     */
    UNKNOWN
}
