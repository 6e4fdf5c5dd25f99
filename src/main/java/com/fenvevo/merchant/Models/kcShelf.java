package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shelf of the product catalog (JSON keys id, name, order, products) and the products on it.
 */
public final class kcShelf extends kcEntity {

    private final List<kcProduct> mProducts = new ArrayList<>();

    public kcShelf(JSONObject json) {
        fromJson(json);
    }

    public final String getName() {
        // A missing name reads as "", and a missing order as 0.
        return jsonUtil.getString(mJson, "name", "");
    }

    public final kcShelf setName(final String name) {
        jsonUtil.setString(mJson, "name", name);
        return this;
    }

    public final int getOrder() {
        return jsonUtil.getInt(mJson, "order", 0);
    }

    /**
     * Replaces the shelf's products with the given ones and registers them in the
     * {@link ProductsModel}.
     */
    public final void loadProducts(JSONArray products) {
        // The list is cleared before the null check, so a null array leaves the shelf empty rather
        // than keeping the old products.
        mProducts.clear();
        if (products == null) {
            return;
        }
        for (int i = 0; i < products.length(); i++) {
            // Entries that are not JSON objects are skipped without error.
            JSONObject productJson = products.optJSONObject(i);
            if (productJson != null) {
                kcProduct product = new kcProduct(productJson);
                // The shelf id is set before registering, so the product in ProductsModel already
                // points at this shelf.
                product.setShelfId(getId());
                ProductsModel.Instance().addEntity(product);
                mProducts.add(product);
            }
        }
    }

    public final void addProduct(kcProduct product) {
        // Null and equal duplicates are ignored. Unlike loadProducts, this neither sets the shelf
        // id nor registers the product in ProductsModel.
        if (product != null && !mProducts.contains(product)) {
            mProducts.add(product);
        }
    }

    public final boolean removeProduct(kcProduct product) {
        return mProducts.remove(product);
    }
}
