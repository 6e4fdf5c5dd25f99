package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Written by hand in the shape that the FragmentArgs 3.0.2 annotation processor generates for the
 * {@code @Arg} fields of {@link ApplicationSelectionFragment}: that processor does not accept androidx
 * fragments, so it cannot generate this builder here.
 */
public final class ApplicationSelectionFragmentBuilder {

    /**
     * Every fragment built by this builder receives this same bundle instance.
     */
    private final Bundle mArguments = new Bundle();

    public ApplicationSelectionFragmentBuilder(Screen screenData) {
        // This key must match the one injectArguments checks and reads.
        mArguments.putSerializable("screenData", screenData);
    }

    public static ApplicationSelectionFragment newApplicationSelectionFragment(Screen screenData) {
        return new ApplicationSelectionFragmentBuilder(screenData).build();
    }

    /**
     * Call this before mScreenData is used. It throws IllegalStateException when no arguments were
     * set or screenData is missing.
     */
    public static final void injectArguments(ApplicationSelectionFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        }

        // Only the key is checked, so a null Screen passes and leaves mScreenData null.
        if (!args.containsKey("screenData")) {
            throw new IllegalStateException("required argument screenData is not set");
        }
        fragment.mScreenData = (Screen) args.getSerializable("screenData");
    }

    public ApplicationSelectionFragment build() {
        ApplicationSelectionFragment fragment = new ApplicationSelectionFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
