package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;

/**
 * Asks for the details of the merchant the access token belongs to: business, settings and
 * checkout preferences.
 */
public class rpcActionGetDetails extends rpcAction {

    private static final String COMMAND = "getDetails";

    public rpcActionGetDetails() {
        // Targets the user API. No parameters are added, because the access token decides which
        // merchant's details come back.
        super(COMMAND, "user");
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDetails.class;
    }
}
