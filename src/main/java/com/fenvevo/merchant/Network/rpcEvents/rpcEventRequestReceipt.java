/*
 * Reply to a receipt request, read only through the base event's accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventRequestReceipt extends rpcEvent {

    public rpcEventRequestReceipt(JSONObject json) {
        super(json);
    }
}
