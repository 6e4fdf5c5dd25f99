package com.fenvevo.merchant.ui.Activities;

import android.os.Bundle;

/**
 * The app's main screen, where the merchant's verification is started.
 */
public class MainActivity extends SumUpBaseActivity {

    /**
     * Empty: this screen adds no setup of its own on creation.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
