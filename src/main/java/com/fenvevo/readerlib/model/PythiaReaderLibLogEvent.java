/*
 * Pairs a log message with a map of string tags for one log event. The constants give a message
 * name, the tag keys bt_status, bt_cycle and success, and the string forms used as true and false
 * tag values.
 */
package com.fenvevo.readerlib.model;

import java.util.Map;

/**
 * Model class for log events with a message and tags
 */

public class PythiaReaderLibLogEvent {

    public static final String PYTHIA_MESSAGE_BT_CYCLE = "BtCycle";
    public static final String PYTHIA_LOG_BT_STATUS = "bt_status";
    public static final String PYTHIA_LOG_BT_CYCLE = "bt_cycle";
    public static final String PYTHIA_LOG_SUCCESS = "success";
    public static final String PYTHIA_LOG_VALUE_TRUE = "true";
    public static final String PYTHIA_LOG_VALUE_FALSE = "false";

    private final String mMessage;
    private final Map<String, String> mTags;

    public PythiaReaderLibLogEvent(String message, Map<String, String> tags) {
        mMessage = message;
        // Keeps the caller's map itself, not a copy, so later changes to that map show through
        // getTags.
        mTags = tags;
    }

    public String getMessage() {
        return mMessage;
    }

    public Map<String, String> getTags() {
        return mTags;
    }
}
