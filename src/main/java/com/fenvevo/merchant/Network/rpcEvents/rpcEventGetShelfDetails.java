/*
 * Turns a result array of shelf objects into kcShelf models, loads each one with its products
 * array, and builds the list only once.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class rpcEventGetShelfDetails extends rpcEvent {
    protected ArrayList<kcShelf> mShelves = null;

    public rpcEventGetShelfDetails(JSONObject json) {
        super(json);
    }

    public ArrayList<kcShelf> getShelves() {
        // Built on the first call and returned from the cache afterwards. A missing result array
        // leaves an empty cached list, and entries that are not objects are skipped.
        if (mShelves == null) {
            mShelves = new ArrayList<kcShelf>();

            JSONArray resultArray = jsonObject().optJSONArray("result");
            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); ++i) {
                    JSONObject shelfObj = resultArray.optJSONObject(i);
                    if (shelfObj != null) {
                        kcShelf shelf = new kcShelf(shelfObj);
                        mShelves.add(shelf);
                        shelf.loadProducts(jsonUtil.getArrayObject(shelfObj, "products"));
                    }
                }
            }
        }
        return mShelves;
    }

    public int getCount() {
        // Reads only the cache, so it reports 0 until getShelves has been called.
        return mShelves != null ? mShelves.size() : 0;
    }
}
