package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

/**
 * Sending a message to the customer by SMS.
 */
public class SendSmsActivity extends SumUpBaseActivity {

    /**
     * Empty: this screen adds no setup of its own on creation.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
