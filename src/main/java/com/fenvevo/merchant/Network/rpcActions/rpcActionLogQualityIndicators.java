/*
 * Sends a "log" request at info level to the "common" target with reader link-quality data. Each
 * ReaderQualityIndicator is turned into JSON by the shared parser and listed under "events". The
 * same list is summed into a "total" object, and the connection type from CoreState is added.
 * Parser and JSON errors propagate out of the constructor.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpcActionLogQualityIndicators extends rpcAction {

    private static final String COMMAND = "log";

    /**
     * Running totals across all indicators; the parser serialises this object to build the "total"
     * entry.
     */
    private class ReaderQualityIndicatorSummary {
        private int mAckRecv;
        private int mCmdLength;
        private long mDurationMs;
        private int mResend;
        private int mNackSent;
        private int mNackRecv;
        private int mRspLength;
        private int mSendTimeouts;

        public void add(ReaderQualityIndicator indicator) {
            mAckRecv += indicator.getAckRecv();
            mCmdLength += indicator.getCmdLength();
            mDurationMs += indicator.getDurationMs();
            mResend += indicator.getResend();
            mNackSent += indicator.getNackSent();
            mNackRecv += indicator.getNackRecv();
            mRspLength += indicator.getRspLength();
            // The send-timeout total is summed from each indicator's ack timeouts.
            mSendTimeouts += indicator.getAckTimeouts();
        }

        public int getAckRecv() {
            return mAckRecv;
        }

        public int getCmdLength() {
            return mCmdLength;
        }

        public long getDurationMs() {
            return mDurationMs;
        }

        public int getResend() {
            return mResend;
        }

        public int getRspLength() {
            return mRspLength;
        }

        public int getSendTimeouts() {
            return mSendTimeouts;
        }
    }

    public rpcActionLogQualityIndicators(List<ReaderQualityIndicator> indicators, String identifier)
            throws JsonParsingException, JSONException {
        super(COMMAND, "common");

        JSONObject message = new JSONObject();

        JSONArray events = new JSONArray();

        // An empty list yields an empty events array and a total with every counter at zero.
        for (ReaderQualityIndicator indicator : indicators) {
            // The parser's string is parsed again so it can sit in the JSON tree; invalid output
            // throws JSONException out of the constructor.
            JSONObject json = new JSONObject(JsonHelperFactory.getParser().toJsonString(indicator));
            events.put(json);
        }
        addKV(message, "events", events);

        ReaderQualityIndicatorSummary total = new ReaderQualityIndicatorSummary();
        for (ReaderQualityIndicator indicator : indicators) {
            total.add(indicator);
        }
        JSONObject json = new JSONObject(JsonHelperFactory.getParser().toJsonString(total));
        addKV(message, "total", json);

        // Stays null when CoreState has no connection mode, which happens after logout according
        // to the warning below.
        String connectionType = null;
        ConnectionMode connectionMode = CoreState.getConnectionMode();
        if (connectionMode != null) {
            switch (connectionMode) {
                case BLUETOOTH_SMART:
                    connectionType = "btle";
                    break;
                case CABLE:
                    // Cable maps to "audio_pp" here, unlike "audio" in createReaderInfo, except
                    // that PINPLUS_AIR becomes "usb" in both.
                    connectionType = "audio_pp";
                    if (CoreState.getReaderType() == ReaderType.PINPLUS_AIR) {
                        connectionType = "usb";
                    }
                    break;
                case NOT_SET:
                    Log.w("Connection mode should not be NOT_SET at that point");
                    connectionType = "not_set";
                    break;
                // Any other mode throws, so a new ConnectionMode value must be added to this
                // switch.
                default:
                    throw new IllegalStateException("Unknown connection mode" + CoreState.getConnectionMode());
            }
        } else {
            Log.w("No connectionMode available, possibly because user already logged out.");
        }
        jsonUtil.setString(message, "connection_type", connectionType);

        addKV("log_level", "info");
        addKV("identifier", identifier);
        addKV("message", message);
    }

    @Override
    public Class getEventClass() {
        // The reply is mapped to the base rpcEvent, since this log call has no dedicated event
        // type.
        return rpcEvent.class;
    }
}
