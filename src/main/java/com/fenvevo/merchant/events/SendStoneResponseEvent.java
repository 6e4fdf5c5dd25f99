/*
 * Payment step event that carries a map of the Stone terminal's answer and the current order's
 * transaction id, captured from OrderModel when the event is built.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import java.util.Map;

/**
 * Sends the Stone terminal's answer for the current transaction to the transaction gateway.
 */
public class SendStoneResponseEvent extends PaymentEvent {

    private final String mTransactionId = OrderModel.Instance().getTransactionId();
    /**
     * Stored as given, so the event reflects later changes to the caller's map; toString prints
     * the map whole.
     */
    private final Map<String, Object> mResponse;

    public SendStoneResponseEvent(final Map<String, Object> response, final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mResponse = response;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public Map<String, Object> getResponse() {
        return mResponse;
    }

    @Override
    public String toString() {
        return "SendStoneResponseEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mResponse=" + mResponse +
                '}';
    }
}
