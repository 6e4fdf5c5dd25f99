package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the card application the merchant chose, as the reader parameters of the chosen option.
 */
public class rpcActionAppSelection extends rpcActionEmvBase {

    private static final String COMMAND = "appSelection";

    public rpcActionAppSelection(String txId, Map<String, Object> readerParams) {
        super(COMMAND, txId);
        JSONObject reader = new JSONObject();
        if (readerParams != null) {
            for (Map.Entry<String, Object> entry : readerParams.entrySet()) {
                // JSONObject.wrap turns maps, collections and arrays into JSON values. A null map
                // sends an empty reader object.
                jsonUtil.setObject(reader, entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        }
        addKV(PARAM_READER, reader);
    }
}
