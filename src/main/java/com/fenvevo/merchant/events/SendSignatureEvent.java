/*
 * Payment step event that carries the signature params and the current order's transaction id,
 * which is read from OrderModel when the event is built.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Sends the cardholder's signature (in the params) for the current transaction.
 */
public class SendSignatureEvent extends PaymentEvent {

    private final String mTransactionId = OrderModel.Instance().getTransactionId();
    private final Params mParams;

    public SendSignatureEvent(final Params params, final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mParams = params;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public Params getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        // Only the transaction id is printed; the params are left out of the log string.
        return "SendSignatureEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                '}';
    }
}
