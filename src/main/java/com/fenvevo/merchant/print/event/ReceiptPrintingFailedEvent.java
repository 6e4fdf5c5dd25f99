/*
 * Event naming why a receipt could not be printed; it wraps one Reason, and each Reason carries
 * the string resource of its message, read through getMessageId.
 */
package com.fenvevo.merchant.print.event;

import androidx.annotation.StringRes;

import com.fenvevo.merchant.R;

/**
 * A receipt could not be printed.
 */
public class ReceiptPrintingFailedEvent {

    /**
     * Each constant is built with the string resource id of the message to show for it.
     */
    public enum Reason {
        IMAGE_UNAVAILABLE(R.string.sumup_l10n_print_failed_image_unavailable);

        @StringRes
        private final int mMessageId;

        Reason(@StringRes int messageId) {
            mMessageId = messageId;
        }

        @StringRes
        public int getMessageId() {
            return mMessageId;
        }
    }

    private final Reason mReason;

    public ReceiptPrintingFailedEvent(Reason reason) {
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "ReceiptPrintingFailedEvent{reason=" + mReason + '}';
    }
}
