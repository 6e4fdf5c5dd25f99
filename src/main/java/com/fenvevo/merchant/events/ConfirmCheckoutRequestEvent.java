/*
 * Immutable request event that pairs a numeric transaction id and the status the app observed with
 * the handler meant for the backend's reply.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Confirms to the backend that the app received the result of a checkout.
 */
public class ConfirmCheckoutRequestEvent {

    /**
     * Held as an int, unlike the String ids that several payment events read from OrderModel.
     */
    private final int mTransactionId;
    private final TransactionStatus mStatus;
    /**
     * The handler for the reply; toString leaves it out, so logs show only the id and the status.
     */
    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    public ConfirmCheckoutRequestEvent(final int transactionId, final TransactionStatus status,
                                       final RpcEventProgressHelper.RpcEventHandler handler) {
        mTransactionId = transactionId;
        mStatus = status;
        mHandler = handler;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    public TransactionStatus getStatus() {
        return mStatus;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    @Override
    public String toString() {
        return "ConfirmCheckoutRequestEvent{" +
                "mTransactionId=" + mTransactionId +
                ", mStatus=" + mStatus +
                '}';
    }
}
