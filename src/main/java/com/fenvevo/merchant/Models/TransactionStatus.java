package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.R;

/**
 * API statuses carry a server code and a string resource. SDK statuses have no resource, so
 * getText returns 0 for them.
 */
public enum TransactionStatus {

    // API status
    PENDING(10, R.string.sumup_cancel_pending_payment_title),
    SUCCESSFUL(11, R.string.sumup_successful_transaction),
    FAILED(20, R.string.sumup_failed_transaction),
    CUSTOMER_ENTRY_PENDING(30, R.string.sumup_cancel_pending_payment_title),
    CUSTOMER_ENTRY_CANCELLED(33, R.string.sumup_installment_cancelled),

    // SDK status
    UNKNOWN(-1),
    CANCELLED_IN_APP,
    CANCELLED_IN_APP_LOCAL,
    SERVER_CONNECTION_LOST,
    READER_ERROR,
    READER_NOT_DETECTED,
    UNEXPECTED_RESPONSE;

    private final int mCode;
    private int mText;

    // Creates a new status with a code not defined by the API. These statuses are used in the SDK
    // when Reader handling or network is not in a status known.
    TransactionStatus() {
        // Integer.MIN_VALUE stands for "no API code" and is shared by every SDK status. As a
        // result, valueOf(Integer.MIN_VALUE) returns the first of them, CANCELLED_IN_APP.
        this(Integer.MIN_VALUE);
    }

    TransactionStatus(int code) {
        mCode = code;
    }

    TransactionStatus(int code, int text) {
        mCode = code;
        mText = text;
    }

    public final int getCode() {
        return mCode;
    }

    public final int getText() {
        return mText;
    }

    public final boolean isCancellation() {
        return this == CUSTOMER_ENTRY_CANCELLED || this == CANCELLED_IN_APP;
    }

    public static boolean isTransactionPending(TransactionStatus status) {
        return status == CUSTOMER_ENTRY_PENDING;
    }

    // Falls back to UNKNOWN when no status has the given code
    public static TransactionStatus valueOf(int value) {
        // The first match in declaration order wins. UNKNOWN's -1 is unique, so valueOf(-1)
        // returns UNKNOWN.
        for (TransactionStatus transactionStatus : values()) {
            if (value == transactionStatus.mCode) {
                return transactionStatus;
            }
        }
        return UNKNOWN;
    }

}
