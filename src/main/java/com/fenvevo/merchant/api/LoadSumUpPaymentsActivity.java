package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcPrice;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

/**
 * The entry of the payment for other apps: it takes the payment request and hands the outcome
 * back to the app that started it.
 */
public class LoadSumUpPaymentsActivity extends SumUpBaseActivity {

    // The payment request, as extras of the intent that starts this activity
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_AFFILIATE_KEY = "affiliate_key";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign_transaction_id";
    public static final String EXTRA_ADDITIONAL_INFO = "additional_info";

    // The outcome handed back to the calling app, as extras of the result intent
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TRANSACTION_CODE = "transaction_code";
    public static final String EXTRA_RECEIPT_SENT = "receipt_sent";

    /**
     * These values travel in EXTRA_RESULT_CODE. Only RESULT_CODE_SUCCESSFUL maps to RESULT_OK.
     */
    private static final int RESULT_CODE_SUCCESSFUL = 1;
    private static final int RESULT_CODE_FAILED = 2;
    /**
     * Request code of the checkout screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHECKOUT = 1;

    /**
     * Sets the payment's outcome as the result of the given activity, for the app that started the
     * payment: RESULT_OK for a successful payment, RESULT_CANCELED otherwise, with the result code
     * and message as extras. The entry activity itself is then done and finishes.
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message, boolean receiptSent) {
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_CODE, resultCode);
        result.putExtra(EXTRA_MESSAGE, message);
        // The transaction code is read from the current order at call time.
        result.putExtra(EXTRA_TRANSACTION_CODE, OrderModel.Instance().getTransactionCode());
        result.putExtra(EXTRA_RECEIPT_SENT, receiptSent);
        // Any code other than RESULT_CODE_SUCCESSFUL gives RESULT_CANCELED, including codes this
        // class does not define.
        activity.setResult(resultCode == RESULT_CODE_SUCCESSFUL ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        // Other activities of the flow only set the result and are left open for their own
        // finishing.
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
        // Re-reading the intent here would reset the order and start the flow a second time.
        if (savedInstanceState != null) {
            // the payment is already under way
            return;
        }
        Intent request = getIntent();
        UserModel.ApiInformation apiInformation = CoreState.Instance().get(UserModel.class).APIInformation();
        // The calling app's credentials replace any stored ones. A missing extra sets null.
        apiInformation.setAffiliateKey(request.getStringExtra(EXTRA_AFFILIATE_KEY));
        apiInformation.setAppId(request.getStringExtra(EXTRA_APP_ID));
        apiInformation.setAccessToken(request.getStringExtra(EXTRA_ACCESS_TOKEN));
        apiInformation.setForeignTransactionId(request.getStringExtra(EXTRA_FOREIGN_TRANSACTION_ID));
        // Cleared first so that keys from an earlier payment do not carry over into this one.
        apiInformation.getAdditionalInfo().clear();
        Bundle additionalInfo = request.getBundleExtra(EXTRA_ADDITIONAL_INFO);
        if (additionalInfo != null) {
            for (String key : additionalInfo.keySet()) {
                // Values are read as strings. Bundle.getString gives null for a value of any other
                // type.
                apiInformation.getAdditionalInfo().put(key, additionalInfo.getString(key));
            }
        }

        // A new payment is a new order of one item with the requested amount
        OrderModel.reset();
        kcProduct item = kcProduct.newProduct(OrderModel.NO_VAT_ID).setTitle(request.getStringExtra(EXTRA_TITLE));
        item.setIsCustomItem(true);
        // The amount string is passed on as given and is not checked here.
        item.addPrice(new kcPrice("", request.getStringExtra(EXTRA_AMOUNT)));
        OrderModel.Instance().addOrderItem(item, 0);

        // The details are fetched first. The handler stores them before it compares the requested
        // currency with the order's.
        rpcManager.Instance().postAction(new rpcActionGetDetails(), true, null, new DetailsResponseHandler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECKOUT) {
            // The checkout's outcome goes on to the app that asked for the payment
            Intent outcome = data != null ? data : new Intent();
            // A missing result intent or extra counts as a failure, with a null message and no
            // receipt sent.
            sendAffiliateResponse(this, outcome.getIntExtra(EXTRA_RESULT_CODE, RESULT_CODE_FAILED),
                    outcome.getStringExtra(EXTRA_MESSAGE), outcome.getBooleanExtra(EXTRA_RECEIPT_SENT, false));
        }
    }

    /**
     * Shows the processing dialog while the details request runs. Every outcome ends either in a
     * result for the calling app or in the checkout screen.
     */
    private class DetailsResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDetails> {

        DetailsResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(LoadSumUpPaymentsActivity.this));
        }

        @Override
        public void onSuccess(@NonNull rpcEventGetDetails event) {
            CoreState.Instance().get(UserModel.class).setUserDetails(event.getUserDetails());
            // The amount is in the currency of the merchant's account
            if (!TextUtils.equals(getIntent().getStringExtra(EXTRA_CURRENCY), OrderModel.Instance().getCurrency())) {
                // TextUtils.equals is exact and treats two nulls as equal. A missing currency
                // extra therefore fails unless the order currency is also null.
                sendAffiliateResponse(LoadSumUpPaymentsActivity.this, RESULT_CODE_FAILED, "Currency not supported.", false);
                return;
            }
            // The checkout's outcome comes back through onActivityResult under REQUEST_CHECKOUT.
            startActivityForResult(new Intent(LoadSumUpPaymentsActivity.this, CheckoutAPIDrivenPageActivity.class),
                    REQUEST_CHECKOUT);
        }

        @Override
        public void onError(@NonNull rpcEvent event) {
            // The backend's printable error text goes to the calling app as the message.
            sendAffiliateResponse(LoadSumUpPaymentsActivity.this, RESULT_CODE_FAILED,
                    event.getPrintableErrorMessage(), false);
        }

        /**
         * Left empty, so this screen shows no error of its own.
         */
        @Override
        public void showErrorMessage(rpcEvent response) {
            // The calling app gets the message
        }
    }
}
