package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Reply to a transaction status request: the status code and, once final, the result screens.
 */
public class rpcEventGetTransactionStatus extends rpcEvent {

    public rpcEventGetTransactionStatus(JSONObject json) {
        super(json);
    }

    public TransactionStatus getTransactionStatus() {
        // A reply without "status" falls back to the UNKNOWN code, so valueOf always gets a known
        // code.
        return TransactionStatus.valueOf(jsonUtil.getInt(getResultObject(), "status", TransactionStatus.UNKNOWN.getCode()));
    }
}
