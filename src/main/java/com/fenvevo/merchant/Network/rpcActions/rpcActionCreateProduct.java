package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;

/**
 * Creates a product on a shelf. The local (negative) ids of the new product and its prices are
 * not sent; the reply holds the product with the ids given by the backend.
 */
public class rpcActionCreateProduct extends rpcAction {

    private static final String COMMAND = "createProduct";

    public rpcActionCreateProduct(int shelfId, kcProduct product) {
        super(COMMAND, "catalog");
        // The shelf id is sent next to the product, not inside its JSON.
        addKV("shelf_id", shelfId);
        // Only negative ids are removed; every other product field is sent as toJson gives it.
        addKV("product", removeNegativeIds(product.toJson()));
    }

    @Override
    public Class getEventClass() {
        return rpcEventCreateProduct.class;
    }
}
