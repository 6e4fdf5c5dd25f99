/*
 * Reply to a product update, read only through the base event's accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventUpdateProduct extends rpcEvent {

    public rpcEventUpdateProduct(JSONObject json) {
        super(json);
    }
}
