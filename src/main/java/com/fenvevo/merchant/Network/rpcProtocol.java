package com.fenvevo.merchant.Network;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/**
 * Common protocol of the JSON-RPC envelope classes. An action names the remote method, the target
 * API and base URL it is sent to, and the event class its reply is turned into; the other
 * implementers (replies, models, the client) have none of these.
 */
public interface rpcProtocol {

    default String getMethod() {
        return null;
    }

    default String getTargetApi() {
        return null;
    }

    default String getBaseUrl() {
        return null;
    }

    /**
     * Every default returns null, which marks an implementer that is not an action. Actions supply
     * their own values.
     */
    default Class<? extends rpcEvent> getEventClass() {
        return null;
    }
}
