/*
 * Event that names one user action in an EMV transaction. Params, a directive and a progress
 * dialog can be attached through setters that return the same instance, so the calls chain. Only
 * the action is fixed at construction; the other fields stay null unless set.
 */
package com.fenvevo.merchant.events;

import android.app.Dialog;

import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * A cardholder's or merchant's step during an EMV transaction (application chosen, signature given,
 * cancel), handed to the EMV controller.
 */
public class EmvUserActionEvent {

    public enum UserAction {
        CANCEL,
        SELECTION,
        SIGNATURE
    }

    private final UserAction mUserAction;
    private Params mParams;
    private Directive mDirective;
    /**
     * Gives the handler the dialog that was showing; toString leaves this and the params out.
     */
    private Dialog mProgressDialog;

    public EmvUserActionEvent(final UserAction userAction) {
        mUserAction = userAction;
    }

    public UserAction getUserAction() {
        return mUserAction;
    }

    public Params getParams() {
        return mParams;
    }

    /**
     * Returns this, so calls chain, e.g. new
     * EmvUserActionEvent(UserAction.SIGNATURE).setParams(p).setProgressDialog(d).
     */
    public EmvUserActionEvent setParams(final Params params) {
        mParams = params;
        return this;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public EmvUserActionEvent setDirective(final Directive directive) {
        mDirective = directive;
        return this;
    }

    public Dialog getProgressDialog() {
        return mProgressDialog;
    }

    public EmvUserActionEvent setProgressDialog(final Dialog progressDialog) {
        mProgressDialog = progressDialog;
        return this;
    }

    @Override
    public String toString() {
        return "EmvUserActionEvent{" +
                "mUserAction=" + mUserAction +
                ", mDirective=" + mDirective +
                '}';
    }
}
