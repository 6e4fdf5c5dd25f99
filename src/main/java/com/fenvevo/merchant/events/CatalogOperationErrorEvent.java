package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/**
 * A catalog change was refused by the backend; carries the error reply.
 */
public class CatalogOperationErrorEvent {

    /**
     * The backend's error reply as received; it is read only through toString, e.g. when the event
     * is logged.
     */
    private final rpcEvent mErrorEvent;

    public CatalogOperationErrorEvent(final rpcEvent errorEvent) {
        mErrorEvent = errorEvent;
    }

    @Override
    public String toString() {
        return "CatalogOperationErrorEvent{" +
                "mErrorEvent=" + mErrorEvent +
                '}';
    }
}
