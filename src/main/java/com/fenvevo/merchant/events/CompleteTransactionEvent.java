/*
 * Immutable bus event carrying a transaction's outcome: its id, its status, an optional result
 * JSON, and an error message and code. The shorter constructors chain to the full one, leaving the
 * JSON and error message null and the error code 0. Callers can ask whether the status is
 * `SUCCESSFUL`, and whether the JSON describes screens.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteTransactionEvent {
    
    private final String mTxId;
    private final TransactionStatus mStatus;
    private final String mJson;
    private final String mErrorMessage;
    /**
     * 0 whenever the event was built without an explicit error.
     */
    private final int mErrorCode;

    public CompleteTransactionEvent(String txId, TransactionStatus status) {
        this(txId, status, null);
    }
    
    public CompleteTransactionEvent(String txId, TransactionStatus status, String json) {
        this(txId, status, json, null, 0);
    }

    public CompleteTransactionEvent(final String txId, final TransactionStatus status, final String json, final String errorMessage, final int errorCode) {
        mTxId = txId;
        mStatus = status;
        mJson = json;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }
    
    public boolean isSuccessful() {
        // Only the `SUCCESSFUL` status counts; every other status, including null, gives false.
        return (mStatus == TransactionStatus.SUCCESSFUL);
    }
    
    public TransactionStatus getStatus() {
        return mStatus;
    }
    
    public String getTransactionId() {
        return mTxId;
    }

    public String getResultJson() {
        return mJson;
    }

    /**
     * True only when the JSON parses and has a `screens` key holding an array; null JSON,
     * malformed JSON or a non-array `screens` value all give false.
     */
    public boolean hasScreens() {
        boolean hasScreens = false;
        try {
            if (mJson != null) {
                final JSONObject json = new JSONObject(mJson);
                hasScreens = json.optJSONArray("screens") != null;
            }
        } catch (JSONException e) {
            // ignore
        }
        return hasScreens;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
