package com.fenvevo.merchant.Models;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * A mobile payment method offered to the customer: its icon and its name.
 */
public class MobilePaymentOption {

    @DrawableRes
    private final int mIcon;
    @StringRes
    private final int mText;

    /**
     * Both arguments are resource ids, not loaded resources. The annotations let lint flag swapped
     * or wrong-typed ids. Resolve them through a Context.
     */
    public MobilePaymentOption(@DrawableRes int icon, @StringRes int text) {
        mIcon = icon;
        mText = text;
    }

    @DrawableRes
    public int getIcon() {
        return mIcon;
    }

    @StringRes
    public int getText() {
        return mText;
    }
}
