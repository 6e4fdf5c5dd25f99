/*
 * Builds the catalog request that deletes a product, sending only the product's id; its reply
 * comes back as rpcEventDeleteProduct, which adds nothing to the base event.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;

public class rpcActionDeleteProduct extends rpcAction {

    private static final String COMMAND = "deleteProduct";

    public rpcActionDeleteProduct(kcProduct product) {
        super(COMMAND, "catalog");
        addKV("product_id", product.getId());
    }

    @Override
    public Class getEventClass() {
        return rpcEventDeleteProduct.class;
    }
}
