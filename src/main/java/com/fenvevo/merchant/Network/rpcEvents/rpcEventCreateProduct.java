package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcProduct;

import org.json.JSONObject;

/**
 * Reply to creating a product. Each getSelf call builds a new kcProduct from the result.
 */
public class rpcEventCreateProduct extends rpcEvent {

    public rpcEventCreateProduct(JSONObject json) {
        super(json);
    }

    /**
     * @return the product as the backend returned it
     */
    public kcProduct getSelf() {
        return new kcProduct(getResultObject());
    }
}
