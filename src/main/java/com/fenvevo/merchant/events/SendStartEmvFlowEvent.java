/*
 * Payment step event that bundles the checkout data, the reader's response and the reader's device
 * info; the PaymentEvent base keeps the reply handler. Unlike some sibling events, it takes no
 * transaction id from OrderModel.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * Starts the EMV flow on the backend with the reader's answer to entering protected mode.
 */
public class SendStartEmvFlowEvent extends PaymentEvent {

    private final CheckoutResponseData mCheckoutData;
    private final ReaderResponse mReaderResponse;
    private final CardReaderDeviceInfo mDeviceInfo;

    /**
     * The handler comes last but is passed to super first; the three payload values are stored as
     * given, null included.
     */
    public SendStartEmvFlowEvent(final CheckoutResponseData checkoutData, final ReaderResponse readerResponse,
                                 final CardReaderDeviceInfo deviceInfo, final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mCheckoutData = checkoutData;
        mReaderResponse = readerResponse;
        mDeviceInfo = deviceInfo;
    }

    public CheckoutResponseData getCheckoutData() {
        return mCheckoutData;
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public String toString() {
        // All three payload values are printed; the handler is not.
        return "SendStartEmvFlowEvent{" +
                "mCheckoutData=" + mCheckoutData +
                ", mReaderResponse=" + mReaderResponse +
                ", mDeviceInfo=" + mDeviceInfo +
                '}';
    }
}
