package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Asks the backend for the status of a transaction; without a transaction id, that of the current order.
 */
public class SendGetTransactionStatusRequest {

    /**
     * May be null, meaning the current order's transaction; unlike the payment events, nothing is
     * read from the order at construction.
     */
    private final String mTransactionId;
    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    public SendGetTransactionStatusRequest(final String transactionId, final RpcEventProgressHelper.RpcEventHandler handler) {
        mTransactionId = transactionId;
        mHandler = handler;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    @Override
    public String toString() {
        return "SendGetTransactionStatusRequest{" +
                "mTransactionId='" + mTransactionId + '\'' +
                '}';
    }
}
