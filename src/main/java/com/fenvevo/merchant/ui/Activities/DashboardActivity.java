/*
 * Opens the merchant dashboard for a result and copies any extras the caller supplies onto its
 * intent. The screen's own creation step is empty, so all setup comes from the base activity.
 */
package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The merchant's dashboard.
 */
public class DashboardActivity extends SumUpBaseActivity {

    private static final int REQUEST_DASHBOARD = 1200;

    /**
     * A null bundle is allowed and simply sends no extras. The result returns to the caller's
     * onActivityResult with request code REQUEST_DASHBOARD (1200).
     */
    public static void openForResult(Activity activity, Bundle params) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        if (params != null) {
            intent.putExtras(params);
        }
        activity.startActivityForResult(intent, REQUEST_DASHBOARD);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
    }
}
