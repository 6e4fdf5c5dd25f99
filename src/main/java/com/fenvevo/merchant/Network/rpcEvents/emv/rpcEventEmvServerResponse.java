/*
 * Reads the server's reply to an EMV request: the transaction, the next action, reader requests
 * and timeouts, unprotected reader commands, and which screens are present. No getter caches
 * anything. Each call reads the wrapped JSON again, using keys such as result.reader.requests
 * passed to jsonUtil. When parsing fails, the method logs it and either skips the bad element or
 * returns null. The exception is hasSignatureScreen, which throws instead.
 */
package com.fenvevo.merchant.Network.rpcEvents.emv;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpcEventEmvServerResponse extends rpcEvent implements rpcEventTransactionInfo {

    public rpcEventEmvServerResponse(JSONObject json) {
        super(json);
    }

    @Override
    public Transaction getTransaction() {
        // A null result comes from an error reply, a missing or empty transaction string, or a
        // string the parser rejects.
        if (isError()) {
            return null;
        }

        // The transaction arrives as a JSON string inside the result and is parsed into a
        // Transaction model.
        String transactionString = jsonUtil.getString(getResultObject(), "transaction", "");
        if (!TextUtils.isEmpty(transactionString)) {
            try {
                return JsonHelperFactory.getParser().parseModel(transactionString, Transaction.class);
            } catch (JsonParsingException e) {
                Log.e("Unable to parse transaction object from " + getClass().getCanonicalName() + "event", e);
            }
        }
        return null;
    }

    public String getResultAction() {
        // Returns null whenever the reply carries an error, even if a result is also present.
        return !isError() ? jsonUtil.getString(getResultObject(), "action", null) : null;
    }

    public String getTransactionMessageKey() {
        // Reads relative to the result object, whereas the getters below read from the whole
        // envelope and so start their keys with "result.".
        return jsonUtil.getString(getResultObject(), "reader.transaction_message_key", null);
    }

    public String getTxId() {
        return jsonUtil.getString(jsonObject(), "result.tx_id");
    }

    public List<String> getReaderRequests() {
        // An entry that getString rejects is logged and left out, so the returned list can be
        // shorter than the array and later entries move to lower indices.
        JSONArray requestsJsonArray = jsonUtil.getArrayObject(jsonObject(), "result.reader.requests");
        List<String> readerRequests = new ArrayList<>();
        for (int i = 0; i < requestsJsonArray.length(); i++) {
            try {
                readerRequests.add(requestsJsonArray.getString(i));
            } catch (JSONException e) {
                Log.e("JSONException when parsing requests for the reader: ", e);
            }
        }
        return readerRequests;
    }

    public List<Integer> getReaderTimeouts() {
        // Entries that cannot be read as int are logged and dropped, so positions in this list
        // need not match positions in the requests list.
        JSONArray timeoutsJsonArray = jsonUtil.getArrayObject(jsonObject(), "result.reader.sdk_timeouts");
        List<Integer> readerTimeouts = new ArrayList<>();
        for (int i = 0; i < timeoutsJsonArray.length(); i++) {
            try {
                final Integer timeoutsInt = timeoutsJsonArray.getInt(i);
                readerTimeouts.add(timeoutsInt);
            } catch (JSONException e) {
                Log.e("JSONException when parsing timeouts for the reader: ", e);
            }
        }
        return readerTimeouts;
    }

    public String getLeaveProtectedModeCommand() {
        return jsonUtil.getString(jsonObject(), "result.reader.leave_protected_session");
    }

    public List<UnprotectedCommand> getReaderUnprotectedCommands() {
        // Loops over every UnprotectedCommand.Type in declaration order and looks each one up by
        // its text. The output therefore follows the enum's order, not the JSON's. A type with no
        // entry is skipped, and an entry missing cmd or app_timeout is logged and skipped.
        JSONObject unprotectedCommandsJson = jsonUtil.getJSONObject(jsonObject(), "result.reader.unprotected_cmds");
        List<UnprotectedCommand> readerUnprotectedCommands = new ArrayList<>();
        for (UnprotectedCommand.Type type : UnprotectedCommand.Type.values()) {
            JSONObject unprotectedCommandJson = jsonUtil.getJSONObject(unprotectedCommandsJson, type.getText());
            if (unprotectedCommandJson != null) {
                UnprotectedCommand unprotectedCommand = null;
                try {
                    unprotectedCommand = new UnprotectedCommand(type, unprotectedCommandJson.getString("cmd"), unprotectedCommandJson.getInt("app_timeout"));
                } catch (JSONException e) {
                    Log.e("Exception during json parsing", e);
                }
                if (unprotectedCommand != null) {
                    readerUnprotectedCommands.add(unprotectedCommand);
                }
            }
        }
        return readerUnprotectedCommands;
    }

    public boolean hasTransactionProgressScreen() {
        // The hasScreens check runs before the screens array is read. The type is matched ignoring
        // case, so "transaction_progress" matches TRANSACTION_PROGRESS. An unreadable element is
        // logged, and the scan moves on to the next one.
        if (hasScreens()) {
            final JSONArray screensList = jsonUtil.getArrayObject(getResultObject(), "screens");
            for (int i = 0; i < screensList.length(); ++i) {
                try {
                    final String currentScreenType = jsonUtil.getString(screensList.getJSONObject(i), "type", "");
                    if (currentScreenType.equalsIgnoreCase(Screen.Type.TRANSACTION_PROGRESS.name())) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.e("JsonException when parsing screens list ", e);
                }
            }
        }
        return false;
    }

    public boolean hasSignatureScreen() {
        if (hasScreens()) {
            final JSONArray screensList = jsonUtil.getArrayObject(getResultObject(), "screens");
            for (int i = 0; i < screensList.length(); ++i) {
                try {
                    final String currentScreenType = jsonUtil.getString(screensList.getJSONObject(i), "type", "");
                    if (currentScreenType.equalsIgnoreCase(Screen.Type.SIGNATURE.name())) {
                        return true;
                    }
                } catch (JSONException e) {
                    // Here an unreadable element ends the scan with an IllegalStateException
                    // instead of being skipped.
                    throw new IllegalStateException("Can not parse the list" + e);
                }
            }
        }
        return false;
    }

    public List<Screen> getUnsolicitedMessageScreens() {
        // Returns null when notification_screens is absent or the parser rejects it; otherwise
        // returns the parsed list.
        final String screensString = jsonUtil.getString(jsonObject(), "result.notification_screens");
        if (screensString == null) {
            return null;
        }
        try {
            return JsonHelperFactory.getParser().parseModelList(screensString, Screen[].class);
        } catch (JsonParsingException e) {
            Log.e("Exception during json parsing", e);
        }
        return null;
    }

    @Override
    public String toString() {
        // Assembled from the getters, so the action prints as null for an error reply.
        return "rpcEventEmvServerResponse { "
               + "tx_id: " + getTxId() + ", "
               + "transaction_message_key: " + getTransactionMessageKey() + ", "
               + "action: " + getResultAction()
               + "}";
    }
}
