/*
 * Builds the catalog request that creates a new shelf with the given name; its reply is read as an
 * rpcEventCreateShelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;

public class rpcActionCreateShelf extends rpcAction {

    private static final String COMMAND = "createShelf";

    public rpcActionCreateShelf(String name) {
        super(COMMAND, "catalog");
        addKV("name", name);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCreateShelf.class;
    }
}
