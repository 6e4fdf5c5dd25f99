/*
 * Reply to a product deletion, read only through the base event's accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventDeleteProduct extends rpcEvent {

    public rpcEventDeleteProduct(JSONObject json) {
        super(json);
    }
}
