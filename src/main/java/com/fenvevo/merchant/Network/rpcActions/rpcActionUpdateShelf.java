package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;

import org.json.JSONObject;

/**
 * Saves a shelf's own attributes (e.g. its new name); its products are not sent.
 */
public class rpcActionUpdateShelf extends rpcAction {

    private static final String COMMAND = "updateShelf";

    public rpcActionUpdateShelf(kcShelf shelf) {
        super(COMMAND, "catalog");
        JSONObject shelfJson = shelf.toJson();
        // Dropping the "products" key limits the request to the shelf's own attributes. Products
        // are saved through the product actions.
        shelfJson.remove("products");
        addKV("shelf", shelfJson);
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateShelf.class;
    }
}
