/*
 * Copies transaction data from backend replies onto the shared current order: the transaction
 * object and its code from a transaction info event, and the ids from a checkout event.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;

/**
 * Keeps what the backend tells about the transaction on the current order.
 */
public class TransactionHelper {

    public static void storeTransactionInfo(final rpcEventTransactionInfo event) {
        final Transaction transaction = event.getTransaction();
        // An event without a transaction leaves the order untouched.
        if (transaction == null) {
            return;
        }
        final OrderModel order = OrderModel.Instance();
        order.setTransaction(transaction);
        // A missing code keeps whatever code the order already holds.
        if (transaction.getTxCode() != null) {
            order.setTransactionCode(transaction.getTxCode());
        }
    }

    public static void storeTransactionIdsForOrder(final rpcEventCheckout event) {
        final String transactionId = event.getCheckoutTransactionId();
        OrderModel.Instance().setTransactionId(transactionId);
        // The same checkout id is stored both as the order's transaction id and as its server
        // transaction id.
        OrderModel.Instance().setServerTransactionId(transactionId);
    }
}
