package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Point of sale bookkeeping at the end of a checkout: the metadata of the finished order (ids,
 * amount, items) is written down. The point of sale service itself is not part of this build, so
 * the metadata goes to the log.
 */
public class PosHelper {

    @Inject
    public PosHelper() {
    }

    /**
     * Everything comes from the current order singleton, so this must run while that order is the
     * finished one.
     */
    public void createOrderMetadata() {
        final OrderModel order = OrderModel.Instance();
        final JSONObject metadata = new JSONObject();
        jsonUtil.setString(metadata, "client_transaction_id", order.getClientUniqueTransactionId());
        jsonUtil.setString(metadata, "transaction_id", order.getTransactionId());
        jsonUtil.setString(metadata, "transaction_code", order.getTransactionCode());
        // Plain decimal text without an exponent. For example, a value of 1.25E+1 is written as
        // 12.5.
        jsonUtil.setString(metadata, "amount", order.getGrossAmount().toPlainString());
        jsonUtil.setString(metadata, "currency", order.getCurrency());
        jsonUtil.setInt(metadata, "item_count", order.getTotalItemCount());
        Log.i("Order metadata: " + metadata);
    }
}
