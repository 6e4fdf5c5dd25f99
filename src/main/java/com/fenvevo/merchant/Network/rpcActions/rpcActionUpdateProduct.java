package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;

/**
 * Saves a changed product; prices added locally are sent without their (negative) local ids.
 */
public class rpcActionUpdateProduct extends rpcAction {

    private static final String COMMAND = "updateProduct";

    public rpcActionUpdateProduct(kcProduct product) {
        super(COMMAND, "catalog");
        // Prices added locally carry negative ids. removeNegativeIds strips those ids and keeps
        // the non-negative ones the backend already knows.
        addKV("product", removeNegativeIds(product.toJson()));
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateProduct.class;
    }
}
