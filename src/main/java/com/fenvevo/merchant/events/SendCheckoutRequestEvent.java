package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Asks for the checkout of the current order. Either a directive names the API to use (EMV over the
 * transaction gateway), or the checkout goes to the API set on the checkout flow with extra params
 * (e.g. the signature).
 */
public class SendCheckoutRequestEvent {

    /**
     * Each constructor nulls one of directive and params; the other may be null too, if the caller
     * passes null.
     */
    private final Directive mDirective;
    private final Params mParams;
    private final CardReaderDeviceInfo mDeviceInfo;
    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    /**
     * Directive form: the directive names the API to use, and params stay null.
     */
    public SendCheckoutRequestEvent(final Directive directive, final CardReaderDeviceInfo deviceInfo,
                                    final RpcEventProgressHelper.RpcEventHandler handler) {
        mDirective = directive;
        mParams = null;
        mDeviceInfo = deviceInfo;
        mHandler = handler;
    }

    /**
     * Params form: the receiver uses the API set on the checkout flow. The handler in first place
     * is what tells this form apart when params are passed as null, as DatecsReaderHelper does.
     */
    public SendCheckoutRequestEvent(final RpcEventProgressHelper.RpcEventHandler handler, final Params params,
                                    final CardReaderDeviceInfo deviceInfo) {
        mDirective = null;
        mParams = params;
        mDeviceInfo = deviceInfo;
        mHandler = handler;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Params getParams() {
        return mParams;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    @Override
    public String toString() {
        return "SendCheckoutRequestEvent{" +
                "mDirective=" + mDirective +
                ", mParams=" + mParams +
                ", mDeviceInfo=" + mDeviceInfo +
                '}';
    }
}
