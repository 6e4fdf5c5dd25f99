/*
 * Reads the fields of a checkout reply from its result object; each accessor parses on demand and
 * returns a fallback (null, 0 or UNKNOWN) instead of throwing when a field is missing or
 * malformed.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Reply to a checkout: the checked-out transaction (its gateway data for the EMV flow, or its
 * id and status for a payment the backend concluded), and the screens that follow.
 */
public class rpcEventCheckout extends rpcEvent implements rpcEventTransactionInfo {

    public rpcEventCheckout(JSONObject json) {
        super(json);
    }

    /**
     * Maps the whole result object onto CheckoutResponseData; a parse failure is logged and yields
     * null, so callers must check for it.
     */
    public CheckoutResponseData getCheckoutResponseData() {
        try {
            return JsonHelperFactory.getParser().parse(getResultObject(), CheckoutResponseData.class);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse checkout response data", e);
        }
        return null;
    }

    /**
     * The transaction_id read as text, null when the reply has none.
     */
    public String getCheckoutTransactionId() {
        return jsonUtil.getString(getResultObject(), "transaction_id", null);
    }

    /**
     * The same transaction_id as an int; 0 when absent, so 0 cannot be told apart from a missing
     * id.
     */
    public int getCheckoutTransactionIdAsInt() {
        return jsonUtil.getInt(getResultObject(), "transaction_id", 0);
    }

    public TransactionStatus getTransactionStatus() {
        // A reply without a status falls back to the UNKNOWN code before the code is mapped to the
        // enum.
        return TransactionStatus.valueOf(jsonUtil.getInt(getResultObject(), "status", TransactionStatus.UNKNOWN.getCode()));
    }

    @Override
    public Transaction getTransaction() {
        // An error reply carries no transaction, so nothing is parsed.
        if (isError()) {
            return null;
        }

        // The transaction arrives as a JSON string rather than a nested object, and is parsed as a
        // model; missing or empty text skips parsing and gives null.
        String transactionString = jsonUtil.getString(getResultObject(), "transaction", "");
        if (!TextUtils.isEmpty(transactionString)) {
            try {
                return JsonHelperFactory.getParser().parseModel(transactionString, Transaction.class);
            } catch (JsonParsingException e) {
                Log.e("Unable to parse transaction object from checkout reply", e);
            }
        }
        return null;
    }
}
