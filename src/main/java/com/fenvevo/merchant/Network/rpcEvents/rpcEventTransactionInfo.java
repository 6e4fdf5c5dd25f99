package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.Transaction;

/**
 * A reply that may carry the transaction it concluded.
 */
public interface rpcEventTransactionInfo {

    /**
     * May return null, as rpcEventCheckout does for error replies and missing transactions.
     */
    Transaction getTransaction();
}
