package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Written by hand in the shape that the FragmentArgs 3.0.2 annotation processor generates for the
 * {@code @Arg} fields of {@link ReadCardFragment}: that processor does not accept androidx
 * fragments, so it cannot generate this builder here.
 */
public final class ReadCardFragmentBuilder {

    /**
     * This bundle becomes the fragment's arguments in build().
     */
    private final Bundle mArguments = new Bundle();

    public ReadCardFragmentBuilder(FlowState flowState, Screen screenData) {
        // These key names must match the ones injectArguments reads; renaming only one side breaks
        // the fragment.
        mArguments.putSerializable("flowState", flowState);
        mArguments.putSerializable("screenData", screenData);
    }

    public static ReadCardFragment newReadCardFragment(FlowState flowState, Screen screenData) {
        return new ReadCardFragmentBuilder(flowState, screenData).build();
    }

    /**
     * Must run before the fragment uses mFlowState or mScreenData; it throws if the arguments or
     * either key is missing.
     */
    public static final void injectArguments(ReadCardFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        }

        // containsKey only checks that the key is present, so a key stored with a null value
        // passes and the field stays null.
        if (!args.containsKey("flowState")) {
            throw new IllegalStateException("required argument flowState is not set");
        }
        // FlowState and Screen travel through the bundle, so they must be Serializable.
        fragment.mFlowState = (FlowState) args.getSerializable("flowState");

        if (!args.containsKey("screenData")) {
            throw new IllegalStateException("required argument screenData is not set");
        }
        fragment.mScreenData = (Screen) args.getSerializable("screenData");
    }

    public ReadCardFragment build() {
        ReadCardFragment fragment = new ReadCardFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
