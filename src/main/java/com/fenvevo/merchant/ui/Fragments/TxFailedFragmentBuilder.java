/*
 * Packs the arguments of a TxFailedFragment into a Bundle and copies them back onto the fragment's
 * fields. A caller passes the required type to the constructor, chains the optional setters, and
 * calls build() to attach the Bundle to a new fragment. Later, injectArguments copies each key
 * that is present onto the matching field. The key strings in the setters and in injectArguments
 * must stay identical, or values are silently lost.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Written by hand in the shape that the FragmentArgs 3.0.2 annotation processor generates for the
 * {@code @Arg} fields of {@link TxFailedFragment}: that processor does not accept androidx
 * fragments, so it cannot generate this builder here.
 */
public final class TxFailedFragmentBuilder {

    /**
     * Holds every argument set so far. build() passes it to the fragment as its arguments.
     */
    private final Bundle mArguments = new Bundle();

    public TxFailedFragmentBuilder(TxFailedFragment.ScreenType type) {
        mArguments.putSerializable("type", type);
    }

    public TxFailedFragmentBuilder errorCode(int errorCode) {
        mArguments.putInt("errorCode", errorCode);
        return this;
    }

    public TxFailedFragmentBuilder errorMessage(String errorMessage) {
        // A null message is not stored, so the key stays absent and injectArguments leaves
        // mErrorMessage as it was.
        if (errorMessage != null) {
            mArguments.putString("errorMessage", errorMessage);
        }
        return this;
    }

    public TxFailedFragmentBuilder firstErrorMessageRes(int firstErrorMessageRes) {
        mArguments.putInt("firstErrorMessageRes", firstErrorMessageRes);
        return this;
    }

    public TxFailedFragmentBuilder screenData(Screen screenData) {
        // As with the message, a null screen leaves the key absent instead of storing null.
        if (screenData != null) {
            mArguments.putSerializable("screenData", screenData);
        }
        return this;
    }

    public TxFailedFragmentBuilder screenTitleRes(int screenTitleRes) {
        mArguments.putInt("screenTitleRes", screenTitleRes);
        return this;
    }

    public TxFailedFragmentBuilder secondErrorMessageRes(int secondErrorMessageRes) {
        mArguments.putInt("secondErrorMessageRes", secondErrorMessageRes);
        return this;
    }

    public static final void injectArguments(TxFailedFragment fragment) {
        Bundle args = fragment.getArguments();
        // A fragment created without this builder has no arguments and fails here at once.
        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you set up this Fragment with the corresponding FragmentArgs Builder? ");
        }

        // Optional values are copied only when their key is present, so an unset errorCode keeps
        // the field's own value instead of becoming 0.
        if (args.containsKey("errorCode")) {
            fragment.mErrorCode = args.getInt("errorCode");
        }

        if (args.containsKey("errorMessage")) {
            fragment.mErrorMessage = args.getString("errorMessage");
        }

        if (args.containsKey("firstErrorMessageRes")) {
            fragment.mFirstErrorMessageRes = args.getInt("firstErrorMessageRes");
        }

        if (args.containsKey("screenData")) {
            fragment.mScreenData = (Screen) args.getSerializable("screenData");
        }

        if (args.containsKey("screenTitleRes")) {
            fragment.mScreenTitleRes = args.getInt("screenTitleRes");
        }

        if (args.containsKey("secondErrorMessageRes")) {
            fragment.mSecondErrorMessageRes = args.getInt("secondErrorMessageRes");
        }

        // The required type is checked last, so the optional fields above are already copied when
        // this throws.
        if (!args.containsKey("type")) {
            throw new IllegalStateException("required argument type is not set");
        }
        fragment.mType = (TxFailedFragment.ScreenType) args.getSerializable("type");
    }

    public TxFailedFragment build() {
        TxFailedFragment fragment = new TxFailedFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
