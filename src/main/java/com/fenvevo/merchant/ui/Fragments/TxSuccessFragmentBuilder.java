package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Written by hand in the shape that the FragmentArgs 3.0.2 annotation processor generates for the
 * {@code @Arg} fields of {@link TxSuccessFragment}: that processor does not accept androidx
 * fragments, so it cannot generate this builder here.
 */
public final class TxSuccessFragmentBuilder {

    private final Bundle mArguments = new Bundle();

    /**
     * The code is stored even when null. The key is then present, so injectArguments passes its
     * check and sets the field to null.
     */
    public TxSuccessFragmentBuilder(String transactionCode) {
        mArguments.putString("transactionCode", transactionCode);
    }

    public TxSuccessFragmentBuilder screenData(Screen screenData) {
        if (screenData != null) {
            mArguments.putSerializable("screenData", screenData);
        }
        return this;
    }

    /**
     * screenData is optional and an absent one leaves the field as it is. Throws
     * IllegalStateException when there are no arguments or no transactionCode key.
     */
    public static final void injectArguments(TxSuccessFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        }

        if (args.containsKey("screenData")) {
            fragment.mScreenData = (Screen) args.getSerializable("screenData");
        }

        if (!args.containsKey("transactionCode")) {
            throw new IllegalStateException("required argument transactionCode is not set");
        }
        fragment.mTransactionCode = args.getString("transactionCode");
    }

    public TxSuccessFragment build() {
        TxSuccessFragment fragment = new TxSuccessFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
