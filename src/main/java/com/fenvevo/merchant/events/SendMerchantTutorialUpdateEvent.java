/*
 * Immutable request event that holds a directive, params and a reply handler for one tutorial
 * choice; it is not a PaymentEvent, so it keeps the handler itself.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * Sends the merchant's choice on a tutorial page (e.g. "do not show again") as the directive says.
 */
public class SendMerchantTutorialUpdateEvent {

    private final Directive mDirective;
    private final RpcEventProgressHelper.RpcEventHandler mHandler;
    private final Params mParams;

    /**
     * The arguments come in the order directive, handler, params; none is checked for null.
     */
    public SendMerchantTutorialUpdateEvent(final Directive directive, final RpcEventProgressHelper.RpcEventHandler handler,
                                           final Params params) {
        mDirective = directive;
        mHandler = handler;
        mParams = params;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    public Params getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        // The handler is left out of the log string; only the directive and the params show.
        return "SendMerchantTutorialUpdateEvent{" +
                "mDirective=" + mDirective +
                ", mParams=" + mParams +
                '}';
    }
}
