/*
 * Turns payment-step events from the app's event bus into RPC actions and posts them to the
 * server. Each `@Subscribe` handler reads its event's fields and builds the matching action. It
 * then passes the action to `sendPaymentAction`, which picks the endpoint from the reader selected
 * in `CoreState`. It hands the action to `rpcManager` together with the event's own progress
 * handler. `mApi` is the only per-instance state and matters only when neither a PinPlus nor a
 * Stone reader is selected.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionAppSelection;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionCancelPayment;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendSignature;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendStoneResponse;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionStartEmvFlow;
import com.fenvevo.merchant.Network.rpcActions.pinplus.rpcActionDeviceInfo;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.events.SendStoneResponseEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PaymentController {

    /**
     * Fallback endpoint API, used only when no PinPlus or Stone reader is selected; defaults to
     * TXGW and can be replaced through `setApi`.
     */
    private Directive.Api mApi = Directive.Api.TXGW;

    public PaymentController() {
        // Registering in the constructor means every instance starts receiving the subscribed
        // events as soon as it is created.
        CoreState.getBus().register(this);
    }

    /**
     * `MAIN` thread mode makes the bus deliver this and every other handler here on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendReaderResponse(SendReaderResponseEvent event) {
        final String transactionId = event.getTransactionId();
        final List<ReaderResponse> responses = event.getReaderResponses();
        final Integer processingResult = event.getProcessingResult();

        final rpcActionReaderResponses action;

        // A non-null responses list wins even when a processing result is also present. With
        // neither present, the handler throws instead of posting, so no action is sent.
        if (responses != null) {
            action = new rpcActionReaderResponses(transactionId, responses);
        } else if (processingResult != null) {
            action = new rpcActionReaderResponses(transactionId, processingResult);
        } else {
            throw new IllegalStateException("Invalid SendReaderResponse event: responses list or processing result required!");
        }

        sendPaymentAction(action, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendSignature(SendSignatureEvent event) {
        final String transactionId = event.getTransactionId();
        // The signature is read from the event params under the `SIGNATURE` key; a value of any
        // other type fails this cast with `ClassCastException`.
        final JSONObject signatureObject = (JSONObject) event.getParams().get(Params.Key.SIGNATURE);

        sendPaymentAction(new rpcActionSendSignature(transactionId, signatureObject), event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendStoneResponse(SendStoneResponseEvent event) {
        // The action is built from the whole event rather than from selected fields.
        sendPaymentAction(new rpcActionSendStoneResponse(event), event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendStartEmvFlow(SendStartEmvFlowEvent event) {
        final ReaderResponse readerResponse = event.getReaderResponse();
        final CheckoutResponseData checkoutResponseData = event.getCheckoutData();
        final CardReaderDeviceInfo deviceInfo = event.getDeviceInfo();
        sendPaymentAction(new rpcActionStartEmvFlow(checkoutResponseData, readerResponse, deviceInfo), event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendDeviceInfo(DeviceInfoEvent event) {
        final ReaderResponse readerResponse = event.getReaderResponse();
        final CheckoutResponseData checkoutResponseData = event.getCheckoutData();
        sendPaymentAction(new rpcActionDeviceInfo(checkoutResponseData, readerResponse), event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendAppSelection(SendAppSelectionEvent event) {
        final String transactionId = event.getTransactionId();
        final Map<String, Object> readerParams = event.getReaderParams();
        sendPaymentAction(new rpcActionAppSelection(transactionId, readerParams), event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendCancel(SendCancelPaymentEvent event) {
        final String transactionId = event.getTransactionId();
        final EmvCancelReason reason = event.getReason();
        final List<ReaderResponse> readerResponses = event.getReaderResponses();
        sendPaymentAction(new rpcActionCancelPayment(transactionId, reason, readerResponses), event);
    }

    private void sendPaymentAction(rpcAction action, PaymentEvent event) {
        final RpcEventProgressHelper.RpcEventHandler handler = event.getHandler();
        // The PinPlus check runs first, so if both reader flags were set the PinPlus endpoint
        // would be used.
        if (CoreState.isPinPlusSelected()) {
            EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_PINPLUS_READER);
        } else if (CoreState.isStoneReaderSelected()) {
            EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_STONE_PAYMENT);
        } else {
            EndpointResolver.setActionUrlForApi(action, mApi);
        }
        // The URL is set on the action before posting; the event's handler is passed through so
        // the event's creator gets progress and results for this call.
        rpcManager.Instance().postAction(action, true, null, handler);
    }

    public Directive.Api getApi() {
        return mApi;
    }

    /**
     * Changes the endpoint only for actions sent afterwards, and only for the fallback branch of
     * `sendPaymentAction`.
     */
    public void setApi(Directive.Api api) {
        mApi = api;
    }
}
