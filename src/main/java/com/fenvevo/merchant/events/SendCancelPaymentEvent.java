/*
 * Bus event asking to cancel the current payment, which `PaymentController.sendCancel` turns into
 * a cancel action. It carries the cancel reason and optional reader responses. It also carries the
 * progress handler stored by `PaymentEvent`. The transaction id is captured from `OrderModel` when
 * the event is built.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class SendCancelPaymentEvent extends PaymentEvent {

    /**
     * The initializer runs during construction, so the id is the order's id at that moment; later
     * changes to the order do not affect this event.
     */
    private final String mTransactionId = OrderModel.Instance().getTransactionId();
    private final EmvCancelReason mReason;
    private final List<ReaderResponse> mReaderResponses;

    public SendCancelPaymentEvent(final EmvCancelReason reason, final RpcEventProgressHelper.RpcEventHandler handler) {
        // Leaves reader responses null, and `PaymentController` passes that null on to the cancel
        // action unchanged.
        this(reason, handler, null);
    }

    public SendCancelPaymentEvent(final EmvCancelReason reason, final RpcEventProgressHelper.RpcEventHandler handler, final List<ReaderResponse> responses) {
        super(handler);
        mReason = reason;
        mReaderResponses = responses;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public EmvCancelReason getReason() {
        return mReason;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    @Override
    public String toString() {
        return "SendCancelPaymentEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mReason=" + mReason +
                ", mReaderResponses=" + mReaderResponses +
                '}';
    }
}
