package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Base of the events that carry one step of a payment to the backend, together with the handler
 * that receives the backend's reply.
 */
public abstract class PaymentEvent {

    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    /**
     * Protected: only subclasses create it, each adding the data of its payment step.
     */
    protected PaymentEvent(final RpcEventProgressHelper.RpcEventHandler handler) {
        mHandler = handler;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }
}
