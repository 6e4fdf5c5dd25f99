package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

/**
 * The merchant's payment settings (the checkout preference).
 */
public class PaymentSettingsActivity extends SumUpBaseActivity {

    /**
     * Empty: this screen adds no setup of its own on creation.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
