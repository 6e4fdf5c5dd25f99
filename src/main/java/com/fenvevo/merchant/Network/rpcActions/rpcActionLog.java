package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import org.json.JSONObject;

/**
 * Sends an error report (a text or a JSON object) to the backend log.
 */
public class rpcActionLog extends rpcAction {

    private static final String COMMAND = "log";
    /**
     * Every report is sent at error level. Neither constructor lets the caller pick another level.
     */
    private static final String LOG_LEVEL = "error";

    public rpcActionLog(String message) {
        super(COMMAND, "common");
        addKV("log_level", LOG_LEVEL);
        addKV("message", message);
    }

    /**
     * Same as the text form, except that the message goes as a nested JSON object.
     */
    public rpcActionLog(JSONObject message) {
        super(COMMAND, "common");
        addKV("log_level", LOG_LEVEL);
        addKV("message", message);
    }

    @Override
    public Class getEventClass() {
        // The reply needs no typed accessors, so the plain rpcEvent is enough.
        return rpcEvent.class;
    }
}
