/*
 * Reply to a shelf update, read only through the base event's accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventUpdateShelf extends rpcEvent {

    public rpcEventUpdateShelf(JSONObject json) {
        super(json);
    }
}
