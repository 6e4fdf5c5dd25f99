/*
 * Builds the sendSignature command for a transaction, carrying the given signature JSON under the
 * key signature.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import org.json.JSONObject;

/**
 * Sends the cardholder's signature for the transaction.
 */
public class rpcActionSendSignature extends rpcActionEmvBase {

    private static final String COMMAND = "sendSignature";

    public rpcActionSendSignature(String txId, JSONObject signature) {
        super(COMMAND, txId);
        addKV("signature", signature);
    }
}
