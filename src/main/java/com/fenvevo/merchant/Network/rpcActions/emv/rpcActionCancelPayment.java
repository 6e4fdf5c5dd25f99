package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;
import java.util.Locale;

/**
 * Cancels the transaction with its reason, passing on the reader's last answers if there are any.
 */
public class rpcActionCancelPayment extends rpcActionEmvBase {

    private static final String COMMAND = "cancelPayment";

    public rpcActionCancelPayment(String txId, EmvCancelReason reason, List<ReaderResponse> readerResponses) {
        super(COMMAND, txId);
        // A reason constant FOO_BAR is sent as "foo_bar". A null reason throws
        // NullPointerException.
        addKV("reason", reason.name().toLowerCase(Locale.US));
        // The reader responses go along with the cancel when there are any.
        addReaderBytes(readerResponses);
    }
}
