package com.fenvevo.readerlib.model;

import org.json.JSONObject;

/**
 * A reader log entry for the backend, posted on the bus.
 */
public class BackendLogEvent {

    /**
     * Held by reference, so later changes to the JSON object show through.
     */
    private final JSONObject mMessage;

    public BackendLogEvent(JSONObject message) {
        mMessage = message;
    }

    public JSONObject getMessage() {
        return mMessage;
    }
}
