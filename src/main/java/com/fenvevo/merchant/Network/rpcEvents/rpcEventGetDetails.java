package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(JSONObject json) {
        super(json);
    }
}
