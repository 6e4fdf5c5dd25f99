package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

/**
 * The state of a transaction, shown over the app.
 */
public class TransactionStateActivity extends SumUpBaseActivity {

    /**
     * Empty: this screen adds no setup of its own on creation.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
