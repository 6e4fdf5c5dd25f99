/*
 * Builds the sendStoneResponse command from an event, copying its response map into a JSON object
 * sent as stone_response.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.events.SendStoneResponseEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the Stone terminal's answer for the transaction.
 */
public class rpcActionSendStoneResponse extends rpcActionEmvBase {

    private static final String COMMAND = "sendStoneResponse";

    public rpcActionSendStoneResponse(SendStoneResponseEvent event) {
        super(COMMAND, event.getTransactionId());
        JSONObject response = new JSONObject();
        // A null map still sends an empty stone_response object.
        if (event.getResponse() != null) {
            for (Map.Entry<String, Object> entry : event.getResponse().entrySet()) {
                // JSONObject.wrap turns nested maps, collections and arrays into their JSON forms.
                jsonUtil.setObject(response, entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
        }
        addKV("stone_response", response);
    }
}
