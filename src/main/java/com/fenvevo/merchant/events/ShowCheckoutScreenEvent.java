package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Asks the checkout to follow a directive (open a screen, call the API, dismiss).
 */
public class ShowCheckoutScreenEvent {

    private final Directive mDirective;

    /**
     * The directive is passed on unchanged; its receiver decides whether it opens a screen, calls
     * the API or dismisses.
     */
    public ShowCheckoutScreenEvent(final Directive directive) {
        mDirective = directive;
    }

    public Directive getDirective() {
        return mDirective;
    }

    @Override
    public String toString() {
        return "ShowCheckoutScreenEvent{" +
                "mDirective=" + mDirective +
                '}';
    }
}
