package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends the reader's answers to the gateway's reader requests, or the result of a reader that
 * processed the card by itself.
 */
public class rpcActionReaderResponses extends rpcActionEmvBase {

    private static final String COMMAND = "readerResponses";

    public rpcActionReaderResponses(String txId, List<ReaderResponse> responses) {
        super(COMMAND, txId);
        // Each reader answer in the list is added under the reader key.
        addReaderBytes(responses);
    }

    /**
     * This form sends only processing_result under the reader key, with no reader bytes.
     */
    public rpcActionReaderResponses(String txId, Integer processingResult) {
        super(COMMAND, txId);
        JSONObject reader = new JSONObject();
        jsonUtil.setInt(reader, "processing_result", processingResult);
        addKV(PARAM_READER, reader);
    }
}
