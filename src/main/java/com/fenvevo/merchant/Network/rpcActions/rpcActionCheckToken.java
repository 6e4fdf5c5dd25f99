package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/**
 * Checks that the access token is still valid. An expired token comes back as an error reply,
 * which rpcManager handles for every action.
 */
public class rpcActionCheckToken extends rpcAction {

    private static final String COMMAND = "checkToken";

    public rpcActionCheckToken() {
        super(COMMAND, "user");
    }

    @Override
    public Class getEventClass() {
        // A plain rpcEvent is enough, since a successful reply carries no data beyond the token
        // being valid.
        return rpcEvent.class;
    }
}
