package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

/**
 * The entry of the payment for other apps: it takes the payment request and hands the outcome
 * back to the app that started it.
 */
public class LoadSumUpPaymentsActivity extends SumUpBaseActivity {

    // The outcome handed back to the calling app, as extras of the result intent
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TRANSACTION_CODE = "transaction_code";
    public static final String EXTRA_RECEIPT_SENT = "receipt_sent";

    private static final int RESULT_CODE_SUCCESSFUL = 1;

    /**
     * Sets the payment's outcome as the result of the given activity, for the app that started the
     * payment: RESULT_OK for a successful payment, RESULT_CANCELED otherwise, with the result code
     * and message as extras. The entry activity itself is then done and finishes.
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message, boolean receiptSent) {
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_CODE, resultCode);
        result.putExtra(EXTRA_MESSAGE, message);
        result.putExtra(EXTRA_TRANSACTION_CODE, OrderModel.Instance().getTransactionCode());
        result.putExtra(EXTRA_RECEIPT_SENT, receiptSent);
        activity.setResult(resultCode == RESULT_CODE_SUCCESSFUL ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        if (activity instanceof LoadSumUpPaymentsActivity) {
            activity.finish();
        }
    }

    @Override
    protected boolean requiresAccessToken() {
        // The calling app hands over its access token with the payment request
        return false;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
