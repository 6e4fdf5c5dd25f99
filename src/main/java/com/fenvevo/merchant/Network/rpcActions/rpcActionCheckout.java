/*
 * Builds the checkout payment request from an OrderModel. The main constructor stores the order
 * first, because every add step reads it. It then adds card data, line items, amounts, time info,
 * custom parameters, payment type, signature, affiliate info, the customer's phone, a key request
 * and pass-through parameters, in that order. A reader object is added unless the payment type is
 * exempt.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

public class rpcActionCheckout extends rpcAction {

    private final static String COMMAND = "checkout";
    /**
     * Must be assigned before the add calls, since every one of them and requiresReaderInfo read
     * it.
     */
    private final OrderModel mOrder;

    public rpcActionCheckout(CardReaderDeviceInfo readerInfo, Params customParams, OrderModel order) {
        // The delegated constructor passes a null phone and has already added a reader object
        // built from null (an empty object); the real reader details are added after it returns.
        this(customParams, order, null);
        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(readerInfo));
        }
    }

    public rpcActionCheckout(Params customParams,
                             OrderModel order,
                             String mobileNumber) {
        super(COMMAND, "payment");

        mOrder = order;

        addCardInfo();
        addPriceItems();
        addCustomItems();
        addAmounts();
        addTimeInfo();
        addCustomParams(customParams);
        addPaymentType();
        addSignature();
        addAffiliateInfo();
        addCustomerMobileNumber(mobileNumber);
        addPublicKeyRequest();
        addPassThroughParams();

        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(null));
        }
    }

    /**
     * Payment types 1 and 8 are sent without reader information.
     */
    private boolean requiresReaderInfo() {
        // An unset type of -1 still counts as needing reader info; only 1 and 8 are exempt.
        int paymentType = mOrder.getPaymentType();
        return paymentType != 1 && paymentType != 8;
    }

    private void addPassThroughParams() {
        Params passThroughParams = mOrder.getPassThroughParams();
        addCustomParams(passThroughParams);
    }

    private void addCustomParams(Params customParams) {
        // Keys the Params object reports as known are skipped, so only unrecognised keys are
        // copied to the top level of the request.
        if (customParams == null) {
            return;
        }
        for (final String key : customParams.getKeys()) {
            if (!customParams.isKnownKeyParam(key)) {
                addKV(key, customParams.get(key));
            }
        }
    }

    private void addAffiliateInfo() {
        // Affiliate data is added only once the user's API information has been populated.
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            addAffiliateInfo(true);
        }
    }

    private void addSignature() {
        if (mOrder.getSignature() != null) {
            addKV("signature", mOrder.getSignature());
        }
    }

    private void addTimeInfo() {
        addKV("tz", TimeUtils.getGMT());
        addKV("client_transaction_id", mOrder.getClientUniqueTransactionId());
        addKV("client_start_time", TimeUtils.getCurrentDateAndTime());
    }

    private void addPaymentType() {
        int type = mOrder.getPaymentType();

        // -1 means no payment type has been set, and the key is left out.
        if (type != -1) {
            addKV("payment_type", type);
        }
    }

    /**
     * Requests a public key from the server for the manual entry and e-commerce reader flows.
     */
    private void addPublicKeyRequest() {
        Directive.Api activePaymentFlow = CoreState.Instance().getPaymentController().getApi();
        // The public key is asked for only when the active payment flow is manual entry or the
        // e-commerce reader.
        if (activePaymentFlow == Directive.Api.TXGW_MANUAL_ENTRY
                || activePaymentFlow == Directive.Api.TXGW_ECOM_READER) {
            addKV("requires_key", true);
        }
    }

    private void addAmounts() {
        OrderModel.kcAmountDetails amount = mOrder.calculateAmounts();
        // Every amount goes through the backend number format, so the server gets the same textual
        // form for amount, VAT and tip.
        addKV("amount", BackendMoneyFormatUtils.getStandardNF().format(amount.totalAmount()));
        // Terminal-mode orders send no vat_amount; tip_amount and currency are always sent.
        if (!mOrder.isOrderFromTerminalMode()) {
            addKV("vat_amount", BackendMoneyFormatUtils.getStandardNF().format(amount.taxAmount()));
        }
        addKV("tip_amount", BackendMoneyFormatUtils.getStandardNF().format(amount.tipAmount()));
        addKV("currency", mOrder.getCurrency());
    }

    private void addCardInfo() {
        CardReaderDevice.CardInfo cardInfo = mOrder.getCardInfo();
        if (cardInfo != null) {
            JSONObject jsonCard = new JSONObject();
            jsonUtil.setString(jsonCard, "track2", cardInfo.getCard());
            jsonUtil.setString(jsonCard, "schema", "datecs");
            // Base64.DEFAULT inserts line breaks into long output, and those breaks are kept in
            // the packet string.
            jsonUtil.setString(jsonCard, "base_64_packet", Base64.encodeToString(cardInfo.getData(), Base64.DEFAULT));

            addKV("card", jsonCard);
        }
    }

    private void addCustomerMobileNumber(String customerMobilePhone) {
        // Both null and empty numbers leave customer_mobile_phone out.
        if (!TextUtils.isEmpty(customerMobilePhone)) {
            addKV("customer_mobile_phone", customerMobilePhone);
        }
    }

    private void addPriceItems() {
        Object order = mOrder.getJsonPriceIds();
        // price_items and custom_items are omitted when the order has none rather than sent as
        // null.
        if (order != null) {
            addKV("price_items", order);
        }
    }

    private void addCustomItems() {
        Object order = mOrder.getJsonCustomItems();
        if (order != null) {
            addKV("custom_items", order);
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckout.class;
    }
}
