/*
 * Listens on the app event bus from construction on and turns each request event into an
 * rpcAction, handled on the main thread. Every handler ends in post, which points the action at
 * the chosen API's URL and queues it with rpcManager, passing on the event's handler for the
 * reply. The only state is the current API, which covers confirmations, status polls and checkouts
 * without a directive; tutorial updates always take the API from their directive.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sends the checkout requests of the current order to the backend: the checkout itself, its
 * confirmation, the polling of the transaction status, and the merchant's choice on a tutorial page of
 * the flow. The API is the one of the directive that comes with a request, else the one of the reader
 * in use ({@link #setApi(Directive.Api)}).
 */
public class CheckoutFlowController {

    static final String METHOD_CONFIRM_CHECKOUT = "confirmCheckout";
    static final String METHOD_GET_TRANSACTION_STATUS = "getTransactionStatus";
    static final String METHOD_MERCHANT_TUTORIAL_UPDATE = "merchantTutorialUpdate";
    /**
     * Target APIs: the confirmation and the status poll go to payment, the tutorial update goes to
     * user.
     */
    private static final String TARGET_PAYMENT = "payment";
    private static final String TARGET_USER = "user";

    /**
     * API used when a request brings no directive of its own; it stays TRIANGLE until setApi is
     * called.
     */
    private Directive.Api mApi = Directive.Api.TRIANGLE;

    public CheckoutFlowController() {
        // Registering here means the subscriptions below receive events as soon as the controller
        // exists.
        CoreState.getBus().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendCheckout(SendCheckoutRequestEvent event) {
        // The checkout is built from the shared current order, so the order must be complete
        // before the event is posted.
        final rpcActionCheckout action = new rpcActionCheckout(event.getDeviceInfo(), event.getParams(), OrderModel.Instance());
        final Directive directive = event.getDirective();
        // A directive sent with the event decides the API; without one, the current API is used.
        post(action, directive != null ? directive.getApi() : mApi, event.getHandler());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void confirmCheckout(ConfirmCheckoutRequestEvent event) {
        post(new ConfirmCheckoutAction(event.getTransactionId(), event.getStatus()), mApi, event.getHandler());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTransactionStatus(SendGetTransactionStatusRequest event) {
        // When the event carries no id, the current order's transaction id is polled.
        final String transactionId = event.getTransactionId() != null
                ? event.getTransactionId() : OrderModel.Instance().getTransactionId();
        post(new GetTransactionStatusAction(transactionId), mApi, event.getHandler());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMerchantTutorial(SendMerchantTutorialUpdateEvent event) {
        final Directive directive = event.getDirective();
        // A directive is required here: both its API and its params are read without a null check.
        post(new MerchantTutorialUpdateAction(directive, event.getParams()), directive.getApi(), event.getHandler());
    }

    private void post(rpcAction action, Directive.Api api, RpcEventProgressHelper.RpcEventHandler handler) {
        // Sets the action's URL for the API first, then posts it; the given handler receives the
        // reply.
        EndpointResolver.setActionUrlForApi(action, api);
        rpcManager.Instance().postAction(action, true, null, handler);
    }

    public void setApi(Directive.Api api) {
        // Affects only requests posted after this call.
        mApi = api;
    }

    /**
     * Tells the backend the app has the result of a checkout.
     */
    static class ConfirmCheckoutAction extends rpcAction {

        ConfirmCheckoutAction(int transactionId, TransactionStatus status) {
            super(METHOD_CONFIRM_CHECKOUT, TARGET_PAYMENT);
            addKV("transaction_id", transactionId);
            // The status is optional; without it, only the transaction id is sent.
            if (status != null) {
                addKV("status", status.getCode());
            }
        }

        @Override
        public Class<? extends rpcEvent> getEventClass() {
            // The reply is read as a plain rpcEvent, with no typed fields.
            return rpcEvent.class;
        }
    }

    /**
     * Sends the merchant's choice on a tutorial page (its switch) with the params of the directive.
     */
    static class MerchantTutorialUpdateAction extends rpcAction {

        MerchantTutorialUpdateAction(Directive directive, Params params) {
            super(METHOD_MERCHANT_TUTORIAL_UPDATE, TARGET_USER);
            // The directive's params come first and may be absent; the page's own params are added
            // after them.
            if (directive.getParams() != null) {
                for (Map.Entry<String, Object> entry : directive.getParams().entrySet()) {
                    addKV(entry.getKey(), entry.getValue());
                }
            }
            for (String key : params.getKeys()) {
                addKV(key, params.get(key));
            }
        }

        @Override
        public Class<? extends rpcEvent> getEventClass() {
            return rpcEvent.class;
        }
    }

    /**
     * Asks the backend for the status of a transaction.
     */
    static class GetTransactionStatusAction extends rpcAction {

        GetTransactionStatusAction(String transactionId) {
            super(METHOD_GET_TRANSACTION_STATUS, TARGET_PAYMENT);
            // The id is sent under tx_id here, while the confirmation uses transaction_id.
            addKV("tx_id", transactionId);
        }

        @Override
        public Class<? extends rpcEvent> getEventClass() {
            // Replies are parsed as rpcEventGetTransactionStatus so that the status code can be
            // read.
            return rpcEventGetTransactionStatus.class;
        }
    }
}
