/*
 * Wraps a JSON-RPC reply and answers questions about it: whether it holds an error and what that
 * error says, its id, and its result object. A reply counts as an error whenever its error member
 * is present. Every error accessor reads that member again through getErrorAsJson.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;

import org.json.JSONObject;

public class rpcEvent extends jsonEnvelope implements rpcProtocol {
    public rpcEvent(JSONObject json) {
        super(json);
    }

    public JSONObject getErrorAsJson() {
        if (jsonObject() != null) {
            // The cast expects the error member, when present, to be a JSON object.
            return (JSONObject) jsonObject().opt("error");
        }
        return null;
    }

    public com.fenvevo.merchant.serverdriven.model.Error getError() {
        try {
            return JsonHelperFactory.getParser().parseModel(getErrorAsJson().toString(),
                    com.fenvevo.merchant.serverdriven.model.Error.class);
        } catch (JsonParsingException e) {
            Log.e("Error parsing JSON to Error", e);
        }
        return null;
    }

    public String getTechnicalErrorMessage() {
        if (getErrorAsJson() != null) {
            return jsonUtil.getString(getErrorAsJson(), "message", null);
        }
        return null;
    }

    public String getUserReadableErrorMessage() {
        if (getErrorAsJson() != null) {
            // Prefers data.message inside the error. If that is absent, it falls back to the
            // error's message.
            return jsonUtil.getString(getErrorAsJson(), "data.message", getTechnicalErrorMessage());
        }
        return null;
    }

    public boolean isError() {
        return getErrorAsJson() != null;
    }

    public boolean isIOError() {
        return jsonUtil.getBool(getErrorAsJson(), "isIOException");
    }

    public int getErrorCode() {
        // Gives 0 both when there is no error and when the error has no code.
        return isError() ? jsonUtil.getInt(getErrorAsJson(), "code", 0) : 0;
    }

    public String getTransactionId() {
        Object id = jsonObject().opt("id");

        return id != null ? (String) id : null;
    }

    public JSONObject getResultObject() {
        // The cast expects the result member, when present, to be a JSON object.
        return (JSONObject) jsonObject().opt("result");
    }

    public String getResultString() {
        JSONObject result = jsonObject().optJSONObject("result");
        return result == null ? null : result.toString();
    }

    public boolean hasScreens() {
        // True when the screens value read as a string is non-empty, so an empty screens array
        // might still count as true.
        return !TextUtils.isEmpty(jsonUtil.getString(getResultObject(), "screens", ""));
    }

    public String getPrintableErrorMessage() {
        // A reply without an error gives an empty string. A missing envelope gives the generic
        // unexpected-response text. Anything else gives the user-readable message.
        if (!isError() && jsonObject() != null) {
            return "";
        }

        if (jsonObject() == null) {
            return Utils.getString(R.string.sumup_error_unexpected_response);
        }

        return getUserReadableErrorMessage();
    }
}
