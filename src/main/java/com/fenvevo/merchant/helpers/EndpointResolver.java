package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Points an action at the server that serves a {@link Directive.Api}: the classic API keeps the
 * action's own target under the API base URL; every transaction gateway API is one JSON-RPC endpoint
 * under the gateway URL. This is the one place that names those endpoints.
 */
public class EndpointResolver {

    private static final String ENDPOINT_ECOM_READER = "/api/payment/ecom-reader/v0";
    private static final String ENDPOINT_PINPLUS_READER = "/api/payment/pinplus/v0";
    private static final String ENDPOINT_MANUAL_ENTRY = "/api/payment/manual-entry/v0";
    private static final String ENDPOINT_READER_FIRMWARE = "/api/reader/firmware/v0";

    public static void setActionUrlForApi(final rpcAction action, final Directive.Api api) {
        // A null api counts as the classic API. Only the base URL changes, and the action keeps
        // its own target.
        if (api == null || api == Directive.Api.TRIANGLE) {
            action.setBaseUrl(CoreState.getApiBaseUrl());
            return;
        }
        // Base URL and target are set together, so a gateway call never carries the action's own
        // target.
        action.setBaseUrl(CoreState.getApiTransactionGatewayUrl());
        action.setTargetApi(getTransactionGatewayEndpoint(api));
    }

    /**
     * Every gateway value needs a case here. An unmapped one, including TRIANGLE if it ever got
     * here, throws.
     */
    private static String getTransactionGatewayEndpoint(final Directive.Api api) {
        switch (api) {
            case TXGW:
                return Directive.SEND_TXGW_CHECKOUT.getEndpoint();
            case TXGW_STONE_PAYMENT:
                return Directive.SEND_TXGW_STONE_PAYMENT.getEndpoint();
            case TXGW_ECOM_READER:
                return ENDPOINT_ECOM_READER;
            case TXGW_PINPLUS_READER:
                return ENDPOINT_PINPLUS_READER;
            case TXGW_MANUAL_ENTRY:
                return ENDPOINT_MANUAL_ENTRY;
            case TXGW_READER_FW:
                return ENDPOINT_READER_FIRMWARE;
            default:
                throw new IllegalArgumentException("No transaction gateway endpoint for " + api);
        }
    }
}
