/*
 * Base for EMV request actions: it builds a request whose parameters can carry a transaction id
 * and a summary of reader responses. Every such action reads its reply into
 * rpcEventEmvServerResponse.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class rpcActionEmvBase extends rpcAction {

    public static final String PARAM_READER = "reader";

    public rpcActionEmvBase(final String action) {
        super(action, "");
    }

    /**
     * Builds the action first through the one-argument constructor, then adds the given id under
     * "tx_id".
     */
    public rpcActionEmvBase(final String action, final String txId) {
        this(action);
        addKV("tx_id", txId);
    }

    @Override
    public final Class getEventClass() {
        return rpcEventEmvServerResponse.class;
    }

    /**
     * A null list adds nothing. Otherwise each response becomes one object with is_successful,
     * plus either its base64 payload under "response" or its reader error code under "error". The
     * objects keep the list's order, and the array is stored as reader.responses.
     */
    protected void addReaderBytes(final List<ReaderResponse> responses) {
        if (responses == null) {
            return;
        }

        final JSONObject readerObj = new JSONObject();
        final JSONArray responsesArray = new JSONArray();
        for (final ReaderResponse response : responses) {
            final JSONObject responseObj = new JSONObject();
            jsonUtil.setBool(responseObj, "is_successful", response.isSuccessful());
            if (response.isSuccessful()) {
                addKV(responseObj, "response", response.getBase64String());
            } else {
                addKV(responseObj, "error", response.getReaderError().getErrorCode());
            }
            responsesArray.put(responseObj);
        }
        jsonUtil.setArrayObject(readerObj, "responses", responsesArray);
        // Sets the reader parameter, so calling this a second time replaces the earlier array.
        addKV(PARAM_READER, readerObj);
    }
}
