/*
 * Turns the reply to a getDetails request into the merchant's UserDetails by mapping the whole
 * result object.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(JSONObject json) {
        super(json);
    }

    /**
     * @return the merchant's details of the reply, null if it has none
     */
    public UserDetails getUserDetails() {
        // A parse failure is logged and gives null, which the payment entry activity passes
        // straight to the user model.
        try {
            return JsonHelperFactory.getParser().parse(getResultObject(), UserDetails.class);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse the merchant's details", e);
        }
        return null;
    }
}
