/*
 * Payment step event for the chosen EMV application. It captures the current order's transaction
 * id when built and exposes the directive's params as the reader parameters.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

import java.util.Map;

/**
 * Sends the EMV application the cardholder chose; the directive of the chosen button carries the
 * reader parameters for it.
 */
public class SendAppSelectionEvent extends PaymentEvent {

    /**
     * Read from the OrderModel singleton during construction, so the event keeps the id as it
     * stood then, even if the order changes later.
     */
    private final String mTransactionId = OrderModel.Instance().getTransactionId();
    private final Directive mDirective;

    public SendAppSelectionEvent(final Directive directive, final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mDirective = directive;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    /**
     * A null directive yields null here, not an empty map.
     */
    public Map<String, Object> getReaderParams() {
        return mDirective == null ? null : mDirective.getParams();
    }

    @Override
    public String toString() {
        return "SendAppSelectionEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mDirective=" + mDirective +
                '}';
    }
}
