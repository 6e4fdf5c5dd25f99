package com.fenvevo.merchant.ui.Interfaces;

import android.widget.TextView;

/**
 * Implemented by the activity hosting the checkout screens, which shows their title and summary.
 */
public interface CheckoutScreenTitleChangeListener {

    void onScreenTitleChange(String title);

    void setSummaryViewColor(int color);

    /**
     * Hands out the title view itself, for changes beyond the text set through
     * onScreenTitleChange.
     */
    TextView getTitleTextView();
}
