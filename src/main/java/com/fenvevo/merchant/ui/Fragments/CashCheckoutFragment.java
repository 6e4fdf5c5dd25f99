package com.fenvevo.merchant.ui.Fragments;

/**
 * The cash payment page, a static screen that the backend can open by its ref.
 */
public class CashCheckoutFragment extends CheckoutFragment {

    @Override
    public String getTitle() {
        // This page supplies no title of its own.
        return null;
    }
}
