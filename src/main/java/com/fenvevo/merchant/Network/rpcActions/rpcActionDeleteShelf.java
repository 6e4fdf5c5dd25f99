/*
 * Builds the catalog request that deletes the shelf with the given id, sent under shelf_id; its
 * reply is read as rpcEventDeleteShelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;

public class rpcActionDeleteShelf extends rpcAction {

    private static final String COMMAND = "deleteShelf";

    public rpcActionDeleteShelf(int shelfId) {
        super(COMMAND, "catalog");
        addKV("shelf_id", shelfId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventDeleteShelf.class;
    }
}
