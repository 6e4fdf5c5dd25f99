/*
 * Reply to a shelf deletion, read only through the base event's accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventDeleteShelf extends rpcEvent {

    public rpcEventDeleteShelf(JSONObject json) {
        super(json);
    }
}
