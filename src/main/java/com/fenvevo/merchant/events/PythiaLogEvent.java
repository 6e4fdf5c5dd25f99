/*
 * Immutable log event that carries a log type, a message and a map of string codes, exposed
 * through getters and joined in toString.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.LogType;

import java.util.Map;

/**
 * A structured log entry (message plus codes) for the monitoring log.
 */
public class PythiaLogEvent {

    private final LogType mLogType;
    private final String mMessage;
    /**
     * The caller's map is stored as given and not copied, so later changes to it show in this
     * event.
     */
    private final Map<String, String> mCodes;

    public PythiaLogEvent(final LogType logType, final String message, final Map<String, String> codes) {
        mLogType = logType;
        mMessage = message;
        mCodes = codes;
    }

    public LogType getLogType() {
        return mLogType;
    }

    public String getMessage() {
        return mMessage;
    }

    public Map<String, String> getCodes() {
        return mCodes;
    }

    @Override
    public String toString() {
        return "PythiaLogEvent{" +
                "mLogType=" + mLogType +
                ", mMessage='" + mMessage + '\'' +
                ", mCodes=" + mCodes +
                '}';
    }
}
