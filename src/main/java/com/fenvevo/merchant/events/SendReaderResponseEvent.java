/*
 * Payment step event built in one of two forms: a list of reader responses or a single processing
 * result. Whichever form is used, the other field is null. The current order's transaction id is
 * captured at construction.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

/**
 * Sends the reader's answers (PIN+/Datecs EMV responses) or a Datecs processing result to the backend.
 */
public class SendReaderResponseEvent extends PaymentEvent {

    /**
     * The field initializer runs before the constructor body and reads the OrderModel singleton
     * once, so the id is fixed when the event is created.
     */
    private final String mTransactionId = OrderModel.Instance().getTransactionId();
    private final List<ReaderResponse> mReaderResponses;
    /**
     * Boxed Integer so that null can mark the list form; e.g. new SendReaderResponseEvent(list, h)
     * leaves this null.
     */
    private final Integer mProcessingResult;

    public SendReaderResponseEvent(final List<ReaderResponse> readerResponses, final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mReaderResponses = readerResponses;
        mProcessingResult = null;
    }

    public SendReaderResponseEvent(final Integer processingResult, final RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mReaderResponses = null;
        mProcessingResult = processingResult;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public List<ReaderResponse> getReaderResponses() {
        return mReaderResponses;
    }

    public Integer getProcessingResult() {
        return mProcessingResult;
    }

    @Override
    public String toString() {
        return "SendReaderResponseEvent{" +
                "mTransactionId='" + mTransactionId + '\'' +
                ", mReaderResponses=" + mReaderResponses +
                ", mProcessingResult=" + mProcessingResult +
                '}';
    }
}
