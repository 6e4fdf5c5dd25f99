/*
 * Directive is the serializable instruction run when the user acts on a screen element: an action,
 * and for API calls the target API, method, endpoint and parameters. Static factories build
 * API-call directives, and three preset instances are created when the class loads.
 * getParamsAsBundle turns the parameter map into an Android Bundle for passing between components.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Directive implements Serializable {

    /**
     * Each constant is one shared instance built by a private factory when the class initializes.
     * Any change made through the package-level setters is seen by every user of that constant.
     */
    public static final Directive SEND_ECOM_TXGW_REQUEST = createEcomTxGwDirective();
    public static final Directive SEND_TXGW_CHECKOUT = createTxGwCheckoutDirective();
    public static final Directive SEND_TXGW_STONE_PAYMENT = createStoneTxGwDirective();

    private Api mApi;
    private Map<String, Object> mParams;
    private Action mAction;
    private Method mMethod;
    private String mEndpoint;
    private String mScreenRef;
    private Map<String, Object> mPassThroughParams;

    /**
     * Same as the three-argument form with a null endpoint.
     */
    public static Directive createForApiCall(final Api api, final Method method) {
        return createForApiCall(api, method, null);
    }

    public static Directive createForApiCall(final Api api, final Method method, final String endpoint) {
        final Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setEndpoint(endpoint);
        directive.setMethod(method);
        directive.setApi(api);
        return directive;
    }

    public Api getApi() {
        return mApi;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    /**
     * Returns null, not an empty Bundle, when there are no params. Each value is cast to
     * Serializable, so a non-serializable value throws ClassCastException; null values pass the
     * cast and are stored as null.
     */
    public Bundle getParamsAsBundle() {
        if (mParams == null) {
            return null;
        }

        Bundle bundle = new Bundle();

        for(Map.Entry<String, Object> entry : mParams.entrySet()) {
            bundle.putSerializable(entry.getKey(), (Serializable)entry.getValue());
        }

        return bundle;
    }

    public Action getAction() {
        return mAction;
    }

    public String getScreenRef() {
        return mScreenRef;
    }

    public Method getMethod() {
        return mMethod;
    }

    public Map<String, Object> getPassThroughParams() {
        return mPassThroughParams;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    protected void setEndpoint(final String endpoint) {
        mEndpoint = endpoint;
    }

    protected void setAction(final Action action) {
        mAction = action;
    }

    protected void setMethod(final Method method) {
        mMethod = method;
    }

    protected void setParams(final Map<String, Object> mParams) {
        this.mParams = mParams;
    }

    protected void setScreenRef(final String screenRef) {
        this.mScreenRef = screenRef;
    }

    protected void setApi(final Api api) {
        mApi = api;
    }

    /**
     * The only preset that sets a method (CHECKOUT) together with an endpoint.
     */
    private static Directive createTxGwCheckoutDirective() {
        final Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setMethod(Method.CHECKOUT);
        directive.setEndpoint("/api/checkout/v0");
        return directive;
    }

    /**
     * Sets the TXGW API and an endpoint but no method, so getMethod returns null for this preset.
     */
    private static Directive createStoneTxGwDirective() {
        final Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setEndpoint("/api/payment/pax-stone/v0");
        return directive;
    }

    /**
     * Sets only the action and the TXGW_ECOM_READER API; the endpoint and method stay null.
     */
    private static Directive createEcomTxGwDirective() {
        final Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW_ECOM_READER);
        return directive;
    }

    /**
     * Shows only the action and the screen ref; the API, method, endpoint and params are not
     * printed.
     */
    @Override
    public String toString() {
        return new StringBuffer("Directive{")
                .append("action='").append(mAction).append('\'')
                .append(", screenRef='").append(mScreenRef).append('\'')
                .append('}')
                .toString();
    }

    public enum Api {
        TRIANGLE,
        TXGW,
        TXGW_ECOM_READER,
        TXGW_STONE_PAYMENT,
        TXGW_PINPLUS_READER,
        TXGW_MANUAL_ENTRY,
        TXGW_READER_FW
    }

    public enum Action {
        API_CALL,
        OPEN_SCREEN,
        OPEN_STATIC_SCREEN,
        DISMISS,
        EMV_USER_INPUT
    }

    public enum Method {
        MERCHANT_TUTORIAL_UPDATE,
        GET_TRANSACTION_STATUS,
        CHECKOUT,
        CANCEL_CHECKOUT,
        REQUEST_RECEIPT,
        SELECT_APP,
        MANUAL_ENTRY
    }

}
