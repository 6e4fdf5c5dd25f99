package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;

import org.json.JSONObject;

/**
 * Reply to creating a shelf. Each getSelf call builds a new kcShelf from the result.
 */
public class rpcEventCreateShelf extends rpcEvent {

    public rpcEventCreateShelf(JSONObject json) {
        super(json);
    }

    /**
     * @return the new shelf as the backend returned it (its products are loaded by the caller)
     */
    public kcShelf getSelf() {
        return new kcShelf(getResultObject());
    }
}
