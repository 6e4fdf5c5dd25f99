/*
 * Payment step event that holds the checkout data and the reader's device-info response; the
 * PaymentEvent base keeps the reply handler, which is read through getHandler.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

/**
 * Sends the PIN+ reader's device info answer to the backend at the start of a transaction.
 */
public class DeviceInfoEvent extends PaymentEvent {

    /**
     * Unlike several other payment events, this one reads no transaction id from OrderModel at
     * construction; it carries the checkout data instead.
     */
    private final CheckoutResponseData mCheckoutData;
    private final ReaderResponse mReaderResponse;

    public DeviceInfoEvent(final CheckoutResponseData checkoutData, final ReaderResponse readerResponse,
                           final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mCheckoutData = checkoutData;
        mReaderResponse = readerResponse;
    }

    public CheckoutResponseData getCheckoutData() {
        return mCheckoutData;
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    @Override
    public String toString() {
        return "DeviceInfoEvent{" +
                "mCheckoutData=" + mCheckoutData +
                ", mReaderResponse=" + mReaderResponse +
                '}';
    }
}
